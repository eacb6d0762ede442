/*
 * Asks the user for a password and returns it to the activity that started this one. initViews
 * shows the text passed in the "expalin" extra, when it is present and non-empty, in place of the
 * layout's own text. The next button sends the typed text back under "PASSWORD" with RESULT_OK.
 * Leaving by back returns the default RESULT_CANCELED with no data.
 */
package com.evvovel.gatemate.SharingPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.app.LockingActivity;

/**
 * in this activity user send Password
 */
public class GetPassword extends LockingActivity {
    AppCompatButton nextButton;
    EditText passwordInput;
    TextView explainView;


    void initViews() {
        explainView = findViewById(R.id.textView7);
        String explanation = getIntent().getStringExtra("expalin");
        if (explanation != null && !explanation.isEmpty())
            explainView.setText(explanation);
        passwordInput = findViewById(R.id.editText);
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //returns the entered password to the calling activity
                Intent returnIntent = new Intent();
                // The text is returned as typed, including an empty string.
                returnIntent.putExtra("PASSWORD", passwordInput.getText().toString());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                // finish only schedules the close, so this log line still runs.
                Log.d("safajonNew", "the activity of get passsword is finished ");

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_view);
        initViews();
    }
}
