/*
 * Last page of the add flow. Ten color swatches each carry their color in their tag, and tapping
 * one tints four preview circles with that color and shows the save button. Save passes the color
 * to the controller and then asks it to save the gate. The preview starts tinted light purple and
 * the save button hidden, and both reset whenever the view is recreated.
 */
package com.evvovel.gatemate.AddGateMateSenario;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovel.gatemate.R;

public class ColorPickerFragment extends BaseAddGateFragment {

    /**
     * Shares its spot with the save button: exactly one of the two is visible at a time.
     */
    private ImageView stepImage;
    private AppCompatButton saveButton;
    /**
     * 0 until a swatch is tapped, and the save button stays hidden until then.
     */
    private int selectedColor = 0;
    private ImageView circle1;
    private ImageView circle2;
    private ImageView circle3;
    private ImageView circle4;

    /**
     * MULTIPLY multiplies each circle's pixels by the chosen color, so white areas take on the
     * color and dark areas stay dark. Only circle1's alpha is set to full.
     */
    private void applySelectedColor() {
        circle1.clearColorFilter();
        circle2.clearColorFilter();
        circle3.clearColorFilter();
        circle4.clearColorFilter();
        circle1.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
        circle2.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
        circle3.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
        circle4.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
        circle1.setAlpha(1f);

    }

    /**
     * Initial preview before any choice, using the light purple resource on all four circles.
     */
    private void tintCircles() {
        circle1.clearColorFilter();
        circle2.clearColorFilter();
        circle3.clearColorFilter();
        circle4.clearColorFilter();
        circle1.setColorFilter(getActivity().getResources().getColor(R.color.light_purple), PorterDuff.Mode.MULTIPLY);
        circle2.setColorFilter(getActivity().getResources().getColor(R.color.light_purple), PorterDuff.Mode.MULTIPLY);
        circle3.setColorFilter(getActivity().getResources().getColor(R.color.light_purple), PorterDuff.Mode.MULTIPLY);
        circle4.setColorFilter(getActivity().getResources().getColor(R.color.light_purple), PorterDuff.Mode.MULTIPLY);
    }

    private void showSaveButton() {
        saveButton.setEnabled(true);
        saveButton.setVisibility(View.VISIBLE);
        stepImage.setVisibility(View.INVISIBLE);

    }

    private void hideSaveButton() {
        saveButton.setEnabled(false);
        saveButton.setVisibility(View.INVISIBLE);
        stepImage.setVisibility(View.VISIBLE);

    }

    /**
     * Each tag holds a color int resolved from resources, and the click listener unboxes it back
     * into selectedColor. All ten slots must be filled, since the loop below calls each one and a
     * null slot would throw.
     */
    private void setupColorCircles(View rootView) {
        ImageView[] colorViews = new ImageView[10];
        colorViews[0] = (ImageView) rootView.findViewById(R.id.green_circle);
        colorViews[0].setTag(getActivity().getResources().getColor(R.color.green));

        colorViews[1] = (ImageView) rootView.findViewById(R.id.yellow_circle);
        colorViews[1].setTag(getActivity().getResources().getColor(R.color.yellow));

        colorViews[2] = (ImageView) rootView.findViewById(R.id.brown_circle);
        colorViews[2].setTag(getActivity().getResources().getColor(R.color.brown));

        colorViews[3] = (ImageView) rootView.findViewById(R.id.light_blue_circle);
        colorViews[3].setTag(getActivity().getResources().getColor(R.color.light_blue));

        colorViews[4] = (ImageView) rootView.findViewById(R.id.dark_blue_circle);
        colorViews[4].setTag(getActivity().getResources().getColor(R.color.dark_blue));

        colorViews[5] = (ImageView) rootView.findViewById(R.id.purple_circle);
        colorViews[5].setTag(getActivity().getResources().getColor(R.color.purple));


        colorViews[6] = (ImageView) rootView.findViewById(R.id.dark_purple_circle);
        colorViews[6].setTag(getActivity().getResources().getColor(R.color.dark_purple));


        colorViews[7] = (ImageView) rootView.findViewById(R.id.azure_circle);
        colorViews[7].setTag(getActivity().getResources().getColor(R.color.azure));

        colorViews[8] = (ImageView) rootView.findViewById(R.id.orange_circle);
        colorViews[8].setTag(getActivity().getResources().getColor(R.color.orange));

        colorViews[9] = (ImageView) rootView.findViewById(R.id.candy_red_circle);
        colorViews[9].setTag(getActivity().getResources().getColor(R.color.candy_red));

        View.OnClickListener circleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was stored as an Integer, so this cast unboxes it, and a view without an
                // int tag would throw here.
                selectedColor = (int) v.getTag();
                applySelectedColor();
                showSaveButton();
            }
        };

        for (ImageView view : colorViews) {
            view.setOnClickListener(circleClickListener);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_color, container, false);

        circle1 = (ImageView) rv.findViewById(R.id.circle1);
        circle2 = (ImageView) rv.findViewById(R.id.circle2);
        circle3 = (ImageView) rv.findViewById(R.id.circle3);
        circle4 = (ImageView) rv.findViewById(R.id.circle4);
        saveButton = (AppCompatButton) rv.findViewById(R.id.save_button);
        stepImage = (ImageView) rv.findViewById(R.id.step_image_view);
        // Hidden before any tap, so save cannot run with the 0 color.
        hideSaveButton();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The color is stored before saveGate() runs, because saveGate() copies it into the gate and
                // finishes the activity.
                controller.setColor(selectedColor);
                controller.saveGate();
            }
        });

        // The tint is applied before listeners are wired, so the preview shows light purple until
        // the first tap.
        tintCircles();
        setupColorCircles(rv);
        // The fonts are loaded from app assets each time the view is created. The light face goes
        // on the tip text and the bold face on the button.
        Typeface typeface = android.graphics.Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/ROBOTO-LIGHT2.TTF");
        Typeface boldTypeface = android.graphics.Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/ROBOTO-BOLD.TTF");
        ((TextView) rv.findViewById(R.id.text_tip)).setTypeface(typeface);
        saveButton.setTypeface(boldTypeface);
        return rv;
    }
}
