/*
 * Page where the user picks one of eight building icons for the gate. Each tappable image has a
 * numeric string tag, which is parsed into the chosen index, and the tapped image gets a highlight
 * ring while the others lose theirs. The next button stays hidden until the first tap and then
 * passes the index to the controller, which moves to the color page.
 */
package com.evvovel.gatemate.AddGateMateSenario;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovel.gatemate.R;

public class IconPickerFragment extends BaseAddGateFragment {

    private AppCompatButton nextButton;
    /**
     * Defaults to 0 before any tap, but the next button is hidden until a tap sets it.
     */
    private int selectedIconIndex;
    private ImageView stepImage;
    /**
     * All eight slots must be filled before a tap, since the click handler clears the background
     * of each one.
     */
    private View[] buildingViews = new View[8];

    private void showNextButton() {
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        stepImage.setVisibility(View.INVISIBLE);
    }

    private void hideNextButton() {
        nextButton.setEnabled(false);
        nextButton.setVisibility(View.INVISIBLE);
        stepImage.setVisibility(View.VISIBLE);

    }

    private void setupBuildingViews(View rootView) {

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag comes from the layout and must be a numeric string, or parseInt throws
                // NumberFormatException.
                selectedIconIndex = Integer.parseInt((String) v.getTag());

                // Every highlight is cleared before the tapped view gets its ring, so only one
                // icon shows as selected.
                for (int i = 0; i < buildingViews.length; i++) {
                    buildingViews[i].setBackground(null);
                }
                v.setBackground(getResources().getDrawable(R.drawable.ellipse_bg2));
                showNextButton();
            }
        };

        ImageView building1Image = (ImageView) rootView.findViewById(R.id.building1_image);
        building1Image.setOnClickListener(clickListener);
        buildingViews[0] = building1Image;

        ImageView building2Image = (ImageView) rootView.findViewById(R.id.building2_image);
        building2Image.setOnClickListener(clickListener);
        buildingViews[1] = building2Image;

        ImageView companyImage = (ImageView) rootView.findViewById(R.id.company_image);
        companyImage.setOnClickListener(clickListener);
        buildingViews[2] = companyImage;

        ImageView homeImage = (ImageView) rootView.findViewById(R.id.home_image);
        homeImage.setOnClickListener(clickListener);
        buildingViews[3] = homeImage;

        ImageView keyImage = (ImageView) rootView.findViewById(R.id.key_image);
        keyImage.setOnClickListener(clickListener);
        buildingViews[4] = keyImage;

        ImageView poolImage = (ImageView) rootView.findViewById(R.id.pool_image);
        poolImage.setOnClickListener(clickListener);
        buildingViews[5] = poolImage;

        ImageView storeImage = (ImageView) rootView.findViewById(R.id.store_image);
        storeImage.setOnClickListener(clickListener);
        buildingViews[6] = storeImage;

        ImageView villaImage = (ImageView) rootView.findViewById(R.id.villa_image);
        villaImage.setOnClickListener(clickListener);
        buildingViews[7] = villaImage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_icon, container, false);
        nextButton = (AppCompatButton) rv.findViewById(R.id.next_button);
        stepImage = (ImageView) rv.findViewById(R.id.step_image_view);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onIconSelected(selectedIconIndex);
            }
        });
        // Hidden before the listeners exist, so the index cannot be sent before a choice.
        hideNextButton();
        setupBuildingViews(rv);

        Typeface typeface = android.graphics.Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/ROBOTO-LIGHT2.TTF");
        Typeface boldTypeface = android.graphics.Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/ROBOTO-BOLD.TTF");
        ((TextView) rv.findViewById(R.id.text_tip)).setTypeface(typeface);
        nextButton.setTypeface(boldTypeface);
        return rv;
    }


}
