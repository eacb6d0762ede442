/*
 * Entry screen with two buttons that each move on only when the device reports a connected mobile
 * or Wi-Fi network. The button with id signup_button opens SignIn and the one with id
 * signin_button opens LogIn; without a connection a short toast is shown and the screen stays.
 */
package com.evvovel.gatemate.SignUpSignIn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.app.LockingActivity;

public class Choose extends LockingActivity {
    String verificationUrl = apiUrl + "/user/new_verification";
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_or_in);
        final Button signupButton = findViewById(R.id.signup_button);
        // Both listeners repeat the same connectivity test before starting their screen.
        signupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // Each network type is looked up separately and may be null when the device lacks
                // it; the check fails only when neither is CONNECTED, so a connecting or suspended
                // network counts as offline.
                if ((mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED) &&
                        (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)) {
                    Toast.makeText(Choose.this, "you do not have access internet :(", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Launched on top of this screen without finishing it, so Back returns here.
                Intent nextIntent = new Intent(Choose.this, SignIn.class);
                startActivity(nextIntent);
            }
        });
        final Button signinButton = findViewById(R.id.signin_button);
        signinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if ((mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED) &&
                        (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)) {
                    Toast.makeText(Choose.this, "you do not have access internet :(", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same test as the other button, but opens LogIn; this screen stays on the back
                // stack.
                Intent nextIntent = new Intent(Choose.this, LogIn.class);
                startActivity(nextIntent);
            }
        });
    }
}
