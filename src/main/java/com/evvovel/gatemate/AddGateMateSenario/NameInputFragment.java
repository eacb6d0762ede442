/*
 * Collects a name for the device being added and passes it to the controller through onNameEntered
 * when the next button is tapped. The button starts hidden behind the step image. Typing at least
 * one character or pressing the keyboard's Done action reveals it, and tapping the field hides it
 * again.
 */
package com.evvovel.gatemate.AddGateMateSenario;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovel.gatemate.R;

public class NameInputFragment extends BaseAddGateFragment {

    private EditText nameEditText;

    private AppCompatButton nextButton;
    private ImageView stepImageView;

    /**
     * Hides the keyboard from whichever view has focus, if any, before revealing the button; the
     * Done action uses this path.
     */
    private void showNextButton(){
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }

        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        stepImageView.setVisibility(View.INVISIBLE);
    }
    private void hideNextButton(){
        nextButton.setEnabled(false);
        nextButton.setVisibility(View.INVISIBLE);
        stepImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_name, container, false);
        nameEditText = (EditText) view.findViewById(R.id.edit_text_name);
        nextButton = (AppCompatButton) view.findViewById(R.id.next_button);
        stepImageView = (ImageView) view.findViewById(R.id.step_image_view);

        hideNextButton();

        // Tapping the field hides the button again, so the user confirms the name once more before
        // continuing.
        nameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NameInputFragment.this.hideNextButton();
            }
        });
        // Returning false leaves the Done key's default handling in place. Done reveals the button
        // even when the field is empty.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    NameInputFragment.this.showNextButton();
                }
                return false;
            }
        });
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only reveals the button; deleting the text back to empty does not hide it again.
                if (s != null && s.length() >= 1){
                    NameInputFragment.this.nextButton.setEnabled(true);
                    NameInputFragment.this.nextButton.setVisibility(View.VISIBLE);
                    NameInputFragment.this.stepImageView.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw text as typed, without trimming.
                NameInputFragment.this.controller.onNameEntered(nameEditText.getText().toString());
            }
        });
        Typeface light = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/ROBOTO-LIGHT2.TTF");
        Typeface bold = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/ROBOTO-BOLD.TTF");
        nameEditText.setTypeface(light);
        nextButton.setTypeface(bold);
        return view;
    }
}
