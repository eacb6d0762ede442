/*
 * Registers a new account and signs the user in, driven by one button whose look and behaviour
 * follow the `state` field. A click validates the four inputs, then chains asynchronous steps:
 * OneSignal supplies a player id, a POST to the user endpoint returns the new user id, an SMS-code
 * dialog collects the code, a verify POST checks it, and an access-token POST returns tokens. The
 * tokens are saved to shared preferences before MainActivity is launched. Every failure path ends
 * in showRetryState, which unlocks the fields so the same button can start the whole chain again.
 */
package com.evvovel.gatemate.SignUpSignIn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.onesignal.OneSignal;
import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.util.CryptoUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Network access (apiUrl, requestQueue()) and the progress dialog (showProgress, dismissProgress)
 * come from LockingActivity; each step's response callback triggers the next step.
 */
public class SignIn extends LockingActivity {

    Button nextButton;
    EditText usernameEdit, phoneEdit, passwordEdit, repasswordEdit;
    /**
     * These values are filled in as the chain runs: the input fields on click, playerId from
     * OneSignal, userId from the create response, and the three token fields from the access-token
     * response. Later requests read them back from these fields.
     */
    String name, phone, password, passwordConfirmation, userId, accessToken, playerId, refreshToken;
    // 0 = idle, 1 = waiting for the server, 2 = finished, 3 = retry
    int state = 0, expiresIn;
    /**
     * True while the progress dialog opened on a valid click is showing, so a retry does not open
     * a second one and showRetryState knows whether there is one to dismiss.
     */
    boolean creatingAccount = false;

    /**
     * Marks the field with a tinted error icon at its end. It also moves the whole screen into the
     * retry state, so every validation failure re-enables input.
     */
    private void showFieldError(EditText field) {
        Drawable icon = getApplication().getResources().getDrawable(android.R.drawable.stat_notify_error);
        icon.setColorFilter(getApplication().getResources().getColor(R.color.candy_red), PorterDuff.Mode.MULTIPLY);
        field.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
        field.setPadding(0, 0, 16, 0);

        showRetryState();
    }

    /**
     * Undoes showFieldError's icon, but it resets all padding to zero rather than restoring the
     * layout's original padding.
     */
    private void clearFieldError(EditText field) {
        field.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        field.setPadding(0, 0, 0, 0);
    }

    /**
     * Shown only after the create-user request has returned a user id, which verifyCode needs to
     * build its URL.
     */
    private void showSmsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Type SMS");
        alertDialogBuilder.setMessage(name + " , i send sms to your phone \n" + "please enter the code");

        final EditText input = new EditText(this);
        // The number-password variation restricts the field to digits and masks them as they are
        // typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        alertDialogBuilder.setView(input);

        // With cancelling off, back or an outside tap cannot close the dialog, so the flow always
        // goes through OK or Cancel.
        alertDialogBuilder.setCancelable(false);
        // on positive button
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String enteredCode = input.getText().toString();
                // The verify request is only queued here. Its result arrives later through its own
                // listener, after this dialog has already closed.
                verifyCode(enteredCode);
                dialog.cancel();
            }
        });

        //  Cancel button
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Leaving the dialog abandons this attempt. The next click starts again from
                // registerDevice and creates a fresh user.
                showRetryState();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * State 0: the initial "Sign Up" appearance, set once from initViews.
     */
    private void resetNextButton() {
        state = 0;
        nextButton.getBackground().setColorFilter(Color.argb(250, 0, 208, 186), PorterDuff.Mode.MULTIPLY);
        nextButton.setText("Sign Up");
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * State 1: locks the inputs while requests run. The click handler refuses new attempts in this
     * state, so only one chain of requests runs at a time.
     */
    private void setWaitingState() {
        state = 1;

        // Errors from a previous attempt are cleared first, so any icon that appears afterwards
        // belongs to this attempt's validation.
        clearFieldError(usernameEdit);
        clearFieldError(phoneEdit);
        clearFieldError(passwordEdit);
        clearFieldError(repasswordEdit);

        usernameEdit.setEnabled(false);
        phoneEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        repasswordEdit.setEnabled(false);

        nextButton.setEnabled(false);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getApplication().getResources().getColor(R.color.light_blue), PorterDuff.Mode.MULTIPLY);
        nextButton.setText("wait ...");
        nextButton.setTypeface(null, Typeface.BOLD);
    }

    /**
     * State 2: reached only after saveSession. The button turns green and, after a delay, the
     * screen is left for MainActivity.
     */
    private void finishSignIn() {
        state = 2;

        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getApplication().getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
        nextButton.setText("finished");
        nextButton.setTypeface(null, Typeface.BOLD);
        // The 700 ms delay leaves the green "finished" button on screen briefly before the
        // activity switch.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainActivity = new Intent(SignIn.this, MainActivity.class);
                Toast.makeText(SignIn.this, "you are signing :)", Toast.LENGTH_SHORT).show();
                // CLEAR_TASK together with NEW_TASK makes MainActivity the only activity in a new
                // task, so Back cannot return to this screen; finish() also closes this one.
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainActivity);
                finish();
            }
        }, 700);
    }

    /**
     * State 3: reached from validation errors, dialog cancel, parse failures and HTTP errors. A
     * click here runs the full validation and request chain again.
     */
    private void showRetryState() {
        // The progress dialog is dismissed only when one was opened, and the flag is cleared so
        // the next valid click opens a new one.
        if (creatingAccount) {
            dismissProgress();
            creatingAccount = false;
        }

        state = 3;

        usernameEdit.setEnabled(true);
        phoneEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        repasswordEdit.setEnabled(true);

        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getApplication().getResources().getColor(R.color.original_yellow), PorterDuff.Mode.MULTIPLY);
        nextButton.setText(getResources().getString(R.string.try_again));
        nextButton.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Shared error listener for all three requests. When the error carries a body that parses as
     * JSON with a "user_message" field, that text is shown as a toast. Otherwise the user only
     * sees the retry button.
     */
    public void onRequestError(VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            // The response bytes are decoded with the platform default charset. Parse errors are
            // ignored so that showRetryState still runs.
            String json = new String(error.networkResponse.data);
            Log.e("alexNew", "error of send user is:" + json);
            try {
                JSONObject obj = new JSONObject(json);

                if (obj.has("user_message")) {
                    Toast.makeText(SignIn.this, obj.getString("user_message"), Toast.LENGTH_SHORT).show();
                }

            } catch (Throwable t) {
                // OK
            }
        }
        showRetryState();
    }

    /**
     * POSTs the entered code as form field "verification_code" to apiUrl + "/user/" + userId +
     * "/verify"; for example, userId "42" gives ".../user/42/verify".
     */
    void verifyCode(final String code) {
        String url = apiUrl + "/user/" + userId + "/verify";

        requestQueue().add(new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);

                            Log.d("My App", jObject.toString());
                            Log.d("alexNew", "responce is recive is:" + response);

                            // Success is judged by a substring of the "message" text, not by a
                            // status field. A missing "message" key throws and is handled by the
                            // catch below as a parse failure.
                            if (jObject.getString("message").contains("The user is verified")) {
                                fetchAccessToken();
                            } else {
                                // A rejected code marks the phone field, because a wrong code
                                // sends the user back to re-enter their details.
                                showFieldError(phoneEdit);
                                showRetryState();
                            }
                        } catch (Throwable t) {
                            Log.e("alexNew", "Could not parse malformed JSON: \"" + response + "\"");
                            showRetryState();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onRequestError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("verification_code", code);
                return params;
            }
        });
    }

    /**
     * Binds the views and installs the button and phone-field listeners. It must run after
     * setContentView, because findViewById needs the inflated layout.
     */
    void initViews() {
        nextButton = findViewById(R.id.next_button);
        usernameEdit = findViewById(R.id.username_edit);
        phoneEdit = findViewById(R.id.phone_edit);
        passwordEdit = findViewById(R.id.password_edit);
        repasswordEdit = findViewById(R.id.repassword_edit);

        resetNextButton();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than 1 (idle, finished or retry) starts a new attempt. A click
                // while waiting only shows a toast.
                if (state != 1) {
                    setWaitingState();

                    name = usernameEdit.getText().toString();
                    phone = phoneEdit.getText().toString();
                    password = passwordEdit.getText().toString();
                    passwordConfirmation = repasswordEdit.getText().toString();
                    Log.d("alexNew", "i send this:" + name + " " + phone + " ");

                    // Checks run in order: the passwords must match, the phone must not contain
                    // "+980", the password must have at least 6 characters, and the name must not
                    // be empty. The first failing check marks its field and switches to retry; for
                    // example "abc"/"abc" passes the match check and then fails on length.
                    if (!passwordConfirmation.equals(password)) {
                        showFieldError(repasswordEdit);
                    } else {
                        if (phone.contains("+980")) {
                            showFieldError(phoneEdit);
                        } else {
                            // The length is checked only on the first password; the confirmation
                            // is already known to be equal to it.
                            if (password.length() >= 6) {
                                if (password.equals(passwordConfirmation)) {
                                    if (name.length() > 0) {
                                        if (!creatingAccount) {
                                            showProgress(SignIn.this, "signin", "create account in server ...");
                                            creatingAccount = true;
                                        }
                                        // Validation has passed here, and the chain of
                                        // asynchronous calls begins.
                                        registerDevice();
                                    } else {
                                        showFieldError(usernameEdit);
                                    }
                                }
                            } else {
                                Toast.makeText(SignIn.this, "the password is very short :(", Toast.LENGTH_SHORT).show();
                                showFieldError(passwordEdit);
                                showFieldError(repasswordEdit);
                            }
                        }
                    }
                } else {
                    Toast.makeText(SignIn.this, "please wait moment \n the speed of internet is LOW", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Whenever focus enters or leaves an empty phone field, it is pre-filled with "+" and the
        // cursor is placed after it. This prompts for an international number such as "+98912...".
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (phoneEdit.getText().length() == 0) {
                    phoneEdit.setText("+");
                    phoneEdit.setSelection(phoneEdit.length());
                }
            }
        });
    }

    /**
     * Initialises OneSignal on every attempt and waits for its ids callback. Account creation
     * starts only from that callback, because fetchAccessToken later sends the player id.
     */
    void registerDevice() {
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true).init();

        // The callback's userId parameter is OneSignal's player id; it shadows the userId field,
        // which is set later from the server response.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.d("alexNew", "User:" + userId);
                if (registrationId != null)
                    Log.d("alexNew", "registrationId:" + registrationId);

                // Stored in the field because the access-token request reads it later, long after
                // this callback has returned.
                playerId = userId;

                createUser();
            }
        });
    }

    /**
     * POSTs name, phone and both passwords to apiUrl + "/user". A reply without an "id" throws and
     * leads to the retry state.
     */
    void createUser() {
        String url = apiUrl + "/user";
        requestQueue().add(new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);

                            Log.d("My App", jObject.toString());
                            // The server-assigned id is kept in the field; verifyCode builds its
                            // URL from it.
                            userId = jObject.getString("id");
                            showSmsDialog();
                        } catch (Throwable t) {
                            Log.e("alexNew", "Could not parse malformed JSON: \"" + response + "\"");
                            showRetryState();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onRequestError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("phone", phone);
                params.put("password", password);
                params.put("password_confirmation", passwordConfirmation);
                return params;
            }
        });
    }

    /**
     * Logs in with the phone number as the username and the same password. It also sends details
     * of the device, the OneSignal player id and an app version string.
     */
    void fetchAccessToken() {
        String url = apiUrl + "/access_token";
        Log.d("alexNew", "Get Token is Started");
        requestQueue().add(new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);

                            Log.d("AlexNew", "access token response received");
                            // All three keys must be present; if one is missing an exception is
                            // thrown, nothing is saved, and the screen moves to the retry state.
                            accessToken = jObject.getString("access_token");
                            expiresIn = jObject.getInt("expires_in");
                            refreshToken = jObject.getString("refresh_token");
                            Log.i("alexNew", "finished and get token:)::::):):):):))::)");

                            // The session is written before navigation, so MainActivity starts
                            // with the tokens available in preferences.
                            saveSession();
                            finishSignIn();
                        } catch (Throwable t) {
                            Log.e("alexNew", "Could not parse malformed JSON: \"" + response + "\"");
                            showRetryState();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onRequestError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", phone);
                params.put("password", password);
                // Build.MODEL is sent as the device name, and Build.MANUFACTURER is sent further
                // down as the device model.
                params.put("device_name", Build.MODEL);
                params.put("device_serial", Build.SERIAL);
                params.put("device_os", "android");
                params.put("device_os_version", "" + Build.VERSION.SDK_INT);
                params.put("device_model", "" + Build.MANUFACTURER);
                params.put("device_player_id", playerId);
                params.put("device_app_version", "1.0.20");

                return params;
            }
        });
    }

    /**
     * Writes the session to the private "setting_of_man" preferences file. The boolean flag is set
     * to true here, at the end of a successful sign-up.
     */
    void saveSession() {
        SharedPreferences sharedPref = getSharedPreferences(
                "setting_of_man", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("phone", phone);
        editor.putString("access_token", accessToken);
        editor.putInt("expires_in", expiresIn);
        editor.putString("refresh_token", refreshToken);
        editor.putString("user name", name);
        editor.putString("user id", userId);
        // The password is not stored as plain text. The bytes returned by CryptoUtils.sha256 are
        // stored in Arrays.toString form, such as "[12, -5, ...]", so any code reading this value
        // back must use the same format.
        editor.putString("password", Arrays.toString(CryptoUtils.sha256(password.getBytes())));
        editor.putBoolean("login or sign up", true);
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so MainActivity can read the values at once.
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        initViews();
    }
}
