/*
 * Signs a user in by phone and password, verifying the device by a code when the server asks, then
 * stores the session and returns to MainActivity. A click checks the fields, shows progress and
 * calls registerDevice, which initializes OneSignal and, once its ids arrive, calls requestToken
 * without a code. A token response leads to fetchCurrentUser, then saveSession, then
 * fetchGateMates, whose success shows the finished state and restarts MainActivity on a new task.
 * Failures go through handleServerError, whose result chooses between the code dialog (which calls
 * requestToken again with the entered code), a new verification request, or showRetry. The steps
 * share state through fields such as phone, password, accessToken and playerId, each set before
 * the request that reads it.
 */
package com.evvovel.gatemate.SignUpSignIn;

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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.onesignal.OneSignal;
import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.util.CryptoUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogIn extends LockingActivity{
    String verificationUrl = apiUrl + "/user/new_verification";
    Button nextButton;
    EditText phoneEdit;
    EditText passwordEdit;

    /**
     * Type named in the code dialog's title; set from a server error answer in handleServerError.
     */
    String verificationType="";

    /**
     * Shown in the code dialog's message as where the code was sent; set from verification_type
     * when a success body cannot be read as expected.
     */
    String verificationTarget;
    /**
     * Stays "-1" until new_verification or /user returns an id; saved as user id.
     */
    String userId = "-1";
    String userName;
    /**
     * Holds the typed number at first, then the phone the server returns in fetchCurrentUser
     * before it is saved.
     */
    String phone;
    /**
     * Sent with token and verification requests; only its hash is written to preferences.
     */
    String password;
    /**
     * Token fields from /access_token kept for the session save; accessToken also authorizes /user
     * and /user/gatemates.
     */
    String refreshToken;
    String accessToken;
    int expiresIn;

    /**
     * OneSignal player id sent as device_player_id; set in registerDevice before the first token
     * request.
     */
    String playerId;
    // the field checks fail before the progress dialog exists; only a shown one is dismissed
    boolean progressShown = false;


    /**
     * Puts a red-tinted error icon at the end of the field and re-enables the form through
     * showRetry, since showLoading had disabled it.
     */
    private void markFieldError(EditText field) {
        Drawable icon = getApplication().getResources().
                getDrawable(android.R.drawable.stat_notify_error);
        icon.setColorFilter(getApplication().getResources().getColor(R.color.candy_red),
                PorterDuff.Mode.MULTIPLY);
        field.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
        field.setPadding(0,0,16,0);
        showRetry();
    }

    /**
     * Tapping outside can't dismiss the dialog; OK submits whatever was typed, even nothing, as a
     * new token request, and Cancel leaves the form ready to retry.
     */
    private void showCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LogIn.this);
        builder.setTitle("Type "+verificationType);
        builder.setMessage(" , i send "+verificationType+" to your '"+verificationTarget+"' \nplease enter the code");
        final EditText input = new EditText(LogIn.this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        builder.setView(input);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String enteredCode = input.getText().toString();
                        LogIn.this.requestToken(enteredCode);
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        showRetry();
                    }
                });
        builder.show();
    }

    /**
     * Removes error icons and padding from both fields; the null check covers only phoneEdit, as
     * both are bound together in initViews.
     */
    private void clearFieldErrors() {
        if (phoneEdit!=null) {
            phoneEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            phoneEdit.setPadding(0, 0, 0, 0);
            passwordEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            passwordEdit.setPadding(0, 0, 0, 0);
        } else {
            Log.e("gateLogNew","the edit text is NULLLLLLLLLLLLLLLLL!!!!");
        }
    }

    /**
     * Turns the button into a green "finished" label; after 1800 ms MainActivity starts as a new
     * task with the old one cleared, and this screen finishes.
     */
    private void showSuccess() {
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getApplication().getResources().getColor(R.color.green),
                PorterDuff.Mode.MULTIPLY);
        nextButton.setText("finished");
        nextButton.setTypeface(null, Typeface.BOLD);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent nextIntent = new Intent(LogIn.this, MainActivity.class);
                Toast.makeText(LogIn.this, "you are login :)", Toast.LENGTH_SHORT).show();
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(nextIntent);
                finish();
            }
        }, 1800);
    }

    /**
     * Disables both fields and the button so a request already in flight cannot be started twice.
     */
    private void showLoading() {
        clearFieldErrors();
        phoneEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        nextButton.setEnabled(false);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getApplication().getResources().getColor(R.color.light_blue),
                PorterDuff.Mode.MULTIPLY);
        nextButton.setText("wait ...");
        nextButton.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Starting look of the button before any attempt.
     */
    private void resetButton() {
        nextButton.getBackground().setColorFilter(Color.argb(250, 0, 208, 186), PorterDuff.Mode.MULTIPLY);
        nextButton.setText("Sign In");
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Returns the form to an editable state with the try-again label; the progress dialog is
     * closed only if one was shown.
     */
    private void showRetry() {
        if (progressShown) dismissProgress();
        phoneEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getApplication().getResources().getColor(R.color.original_yellow),
                PorterDuff.Mode.MULTIPLY);
        nextButton.setText(getResources().getString(R.string.try_again));
        nextButton.setTypeface(null, Typeface.BOLD);
    }

    // returns 1 to ask for the code, 2 when verified on another device,
    // 3 to request a new verification, 0 otherwise
    public int handleServerError(VolleyError error) {
        // Only errors with a response body are examined; every path that returns 0 first calls
        // showRetry, while 1, 2 and 3 leave the form disabled for the caller's next step.
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            String json = new String(error.networkResponse.data);
            Log.e("gateLogNew", "error of send user is:"+json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("user_message")) {
                    Log.e("gateLogNew", " the error of backend is :" + jsonObject.getString("user_message"));
                    if (jsonObject.getString("user_message").contains("Device is not verified")) {
                        // A verification_validity of 0 goes straight to the code dialog without a
                        // toast.
                        if (jsonObject.has("verification_validity") && jsonObject.getInt("verification_validity")==0 ) {
                            return 1;
                        } else if (jsonObject.has("verification_type")) {
                            Toast.makeText(this, "verify by :" + jsonObject.getString("verification_type"), Toast.LENGTH_LONG).show();
                            // Stored so the dialog opened after the new verification names the
                            // right type.
                            verificationType = jsonObject.getString("verification_type");
                            return 3;
                        } else {
                            Toast.makeText(this, "please wait i try to verify", Toast.LENGTH_LONG).show();
                            return 1;
                        }
                    } else if (jsonObject.getString("user_message").contains("verified previously")) {
                        Toast.makeText(this, "send code to another device", Toast.LENGTH_LONG).show();
                        return 2 ;
                    } else {
                        // Any other message is shown as is and falls through to return 0.
                        Toast.makeText(this, jsonObject.getString("user_message"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Throwable tx) {
                // A body that is not JSON or lacks the keys read above is logged and also ends in
                // showRetry.
                Log.e("gateLogNew", "error of backend but dont have user_message is:\n" + tx.getMessage());
            }
        }
        showRetry();
        return 0;
    }

    /**
     * Posts the credentials and device details to /access_token; verificationCode is null on the
     * first attempt and holds the user's entered code after the dialog.
     */
    void requestToken(final String verificationCode) {
        String url = apiUrl + "/access_token";
        Log.d("gateLogNew", "Get Token is Started");
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);

                    // A missing access_token, expires_in or refresh_token throws into the catch
                    // below instead of moving on to fetchCurrentUser.
                    accessToken = responseJson.getString("access_token");
                    expiresIn = responseJson.getInt("expires_in");
                    refreshToken = responseJson.getString("refresh_token");
                    Log.i("gateLogNew", "finished and get token:)::::):):):):))::)");
                    fetchCurrentUser();

                } catch (Throwable tx) {
                    // If the body carries verification_type, the code dialog opens, but the form
                    // is also reset by showRetry below.
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        verificationTarget = jsonObject.getString("verification_type");
                        showCodeDialog();

                    } catch (Throwable ignored) {

                    }

                    Log.e("gateLogNew", "Could not read the token response (" + tx.getMessage() + "): \"" + response + "\"");
                    showRetry();
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
             // Results 1 and 2 open the code dialog and 3 asks for a fresh verification; 0 has
             // already reset the form inside handleServerError.
             int errorKind =LogIn.this.handleServerError(error);
                // 2: the code went to the device verified before
                if (errorKind==1 || errorKind==2) {
                    showCodeDialog();
                } else if (errorKind==3) {
                    requestVerification();
                }
            }
        })
        {
            // No token exists yet, so only Accept is sent.
            @Override public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", phone);
                params.put("password", password);
                // Device fields come from android.os.Build: device_name is Build.MODEL and
                // device_model is Build.MANUFACTURER; the app version is a fixed string.
                params.put("device_name", Build.MODEL);
                params.put("device_serial", Build.SERIAL);
                params.put("device_os", "android");
                params.put("device_os_version", "" + Build.VERSION.SDK_INT);
                params.put("device_model", "" + Build.MANUFACTURER);
                params.put("device_player_id", playerId);
                params.put("device_app_version", "1.0.20");
                // The code field is left out entirely until a code has been entered.
                if (verificationCode != null) {
                    params.put("device_verification_code", verificationCode);
                }
                return params;
            }
        };
        requestQueue().add(jsonRequest);
    }

    /**
     * Binds the views and styles the button before wiring the listeners that use them.
     */
    void initViews() {
        nextButton = findViewById(R.id.next_button);
        phoneEdit = findViewById(R.id.phone_edit);
        passwordEdit = findViewById(R.id.password_edit);
        resetButton();

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The form is locked before validation; a failed check unlocks it through
                // markFieldError.
                LogIn.this.showLoading();
                phone = phoneEdit.getText().toString();
                password = passwordEdit.getText().toString();
                Log.d("gateLogNew", "i send this: " + phone);

                // a leading zero after the +98 country code is rejected
                if (phone.contains("+980")) {
                    // For example a number starting "+98912" passes while "+980912" is marked; the
                    // test matches anywhere in the text.
                    markFieldError(phoneEdit);
                    return ;
                } else if (password.length()<6) {
                    Toast.makeText(LogIn.this,"the password is very short :(",Toast.LENGTH_SHORT).show();
                    markFieldError(passwordEdit);
                    return ;
                }
                // progressShown is set only here, after the checks pass, so showRetry knows a
                // dialog exists to close.
                showProgress(LogIn.this, "Login", "get your account from server ...");
                progressShown = true;
                registerDevice();
            }
        });

        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus: an empty field gets a leading "+", and
                // the cursor always moves to the end.
                if(phoneEdit.getText().length() == 0)
                {
                    phoneEdit.setText("+");
                    phoneEdit.setSelection(1);
                }
                Log.d("gateLogNew", "the edit text clicked:)");
                phoneEdit.setSelection(phoneEdit.getText().length());

            }
        });
    }

    /**
     * OneSignal is initialized on every sign-in attempt, and the token request waits for its ids
     * callback so device_player_id is filled.
     */
    void registerDevice() {
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.d("gateLogNew", "User:" + userId);
                if (registrationId != null)
                    Log.d("gateLogNew", "registrationId:" + registrationId);
                // The callback's userId is the OneSignal id and shadows the field; it becomes
                // playerId, not the account id.
                playerId = userId;
                requestToken(null);
            }
        });

    }

    /**
     * Asks the server to send a new verification code for the typed credentials.
     */
    void requestVerification() {
        String url = apiUrl + "/user/new_verification";
        RequestQueue queue = requestQueue();
        Log.d("gateLogNew", "new verification request");
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    Log.d("My App", responseJson.toString());
                    // The returned id is kept as userId; a body without id counts as unparsable
                    // and resets the form.
                    userId = responseJson.getString("id");


                    showCodeDialog();


                } catch (Throwable tx) {
                    Log.e("gateLogNew", "Could not parse malformed JSON: \"" + response + "\"");
                    showRetry();
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // 1 and 2 still open the code dialog; 3 resets the form here because
                // handleServerError does not for that result.
                int errorKind=LogIn.this.handleServerError(error);
                if (errorKind==2 || errorKind==1) {

                    Log.d("gateLogNew","show alert dialog :)");
                    LogIn.this.showCodeDialog();
                } else if (errorKind==3) {
                    showRetry();
                }
            }
        })
        {
            @Override public Map<String, String> getHeaders()
            {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", phone);
                params.put("password", password);

                return params;
            }
        };
        queue.add(jsonRequest);


    }

    /**
     * Loads the signed-in account with the new bearer token and hands its name, phone and id on to
     * saveSession.
     */
    void fetchCurrentUser() {
        String url = apiUrl + "/user";
        Log.d("gateLogNew", "Get Current user");
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    Log.d("GateLogNew", responseJson.toString());
                    userName = responseJson.getString("name");
                    // The server's phone overwrites the typed one, so the saved session holds the
                    // server's form of the number.
                    phone = responseJson.getString("phone");
                    if (responseJson.has("id")) userId = responseJson.getString("id");


                    Log.i("gateLogNew", "Log in:)::::):):):):))::)");
                    saveSession();

                } catch (Throwable tx) {

                    // Same fallback as in requestToken: a verification_type opens the code dialog
                    // while the form is still reset.
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        verificationTarget = jsonObject.getString("verification_type");
                        showCodeDialog();

                    } catch (Throwable t) {

                    }
                    Log.e("gateLogNew", "Could not parse malformed JSON: \"" + response + "\"");
                    showRetry();
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // Errors only toast or reset through handleServerError; no code dialog is opened
                // from here.
                LogIn.this.handleServerError(error);
            }
        })
        {
            @Override public Map<String, String> getHeaders()
            {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");

                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        requestQueue().add(jsonRequest);


    }

    /**
     * Writes the session to the private preferences file setting_of_man, then continues with
     * fetchGateMates.
     */
    void saveSession() {
        SharedPreferences setting = getSharedPreferences("setting_of_man", MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("phone", phone);

        editor.putString("user name", userName);
        editor.putString("access_token", accessToken);
        editor.putInt("expires_in", expiresIn);
        editor.putString("refresh_token", refreshToken);
        // Stored as Arrays.toString of the bytes from CryptoUtils.sha256, a bracketed list such as
        // "[12, -5, ...]", not as hex.
        editor.putString("password", Arrays.toString(CryptoUtils.sha256(password.getBytes())));
        editor.putBoolean("login or sign up", true);
        editor.putString("user id",userId);
        // apply writes in the background, so the next request does not wait for the disk.
        editor.apply();
        fetchGateMates();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        initViews();
    }

    /**
     * Final step: a JSON array, even an empty one, counts as success and leads to the finished
     * state; anything else resets the form.
     */
    void fetchGateMates() {
        String url = apiUrl + "/user/gatemates";
        Log.d("gateLogNew", "Get My Gate Mate:)");
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {
                try {


                    JSONArray responseJson = new JSONArray(response);
                    // Entries are only logged; none are stored.
                    for (int i=0;i<responseJson.length();i++) {
                        Log.d("GateLogNew", responseJson.getJSONObject(i).toString());
                        Log.i("gateLogNew", "Log Get My Gate Mate:)::::):):):):))::)");
                    }

                    // Closes the progress dialog before the finished button and the delayed
                    // navigation.
                    dismissProgress();
                    showSuccess();


                } catch (Throwable tx) {
                    Log.e("gateLogNew", "Could not parse malformed JSON: \"" + response + "\"");
                    showRetry();
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                LogIn.this.handleServerError(error);
            }
        })
        {
            @Override public Map<String, String> getHeaders()
            {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");

                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };
        requestQueue().add(jsonRequest);


    }
}
