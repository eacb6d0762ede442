/*
 * Settings screen for the app as a whole: three preference switches, a link to the vendor site,
 * and an account area whose button starts sign-up or logs out. All state lives in the
 * "setting_of_man" SharedPreferences file. The "login or sign up" flag picks both the button's
 * action and the labels shown. That flag is cleared, and the labels reset to "...", after a
 * successful logout or when the server reports "Unauthenticated". onCreate must open prefs and
 * find signUpButton before initViews, because initViews reads both.
 */
package com.evvovel.gatemate.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.SignUpSignIn.Choose;
import com.evvovel.gatemate.app.LockingActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingApp extends LockingActivity implements View.OnClickListener {

    /**
     * Opened in onCreate before any other method runs; every handler reads or writes through it.
     */
    SharedPreferences prefs;
    Switch pincodeSwitch, tutorialSwitch, notificationSwitch;
    AppCompatButton signUpButton;
    TextView userNameView, phoneView;

    /**
     * Opens the vendor page in whatever app handles ACTION_VIEW for that URI.
     */
    View.OnClickListener visitSiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://vendor.example/"));
            startActivity(intent);
        }
    };

    /**
     * Plays the shaked_button animation on the given view, then refreshes its drawable state when
     * the animation ends so the view redraws.
     */
    void shakeView(View view) {
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shaked_button);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.refreshDrawableState();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(shake);
    }

    /**
     * Reads the body of a failed Volley request as JSON and returns quietly when there is no
     * network response body, as with a timeout or no connection. A "user_message" field is
     * toasted. An "error" containing "Unauthenticated" clears the login flag and resets the
     * labels, the same reset a successful logout does. A body that is not JSON ends in the empty
     * catch with no feedback.
     */
    public void handleError(VolleyError error){
        if(error == null || error.networkResponse == null || error.networkResponse.data == null)
            return;
        // new String(byte[]) decodes with the platform default charset.
        String badResponse = new String(error.networkResponse.data);
        Log.e("appLogNew","error of send user is:"+badResponse);
        try {
            JSONObject badResponseObj = new JSONObject(badResponse);
            if(badResponseObj.has("user_message")){
                Toast.makeText(SettingApp.this, badResponseObj.getString("user_message"), Toast.LENGTH_SHORT).show();
            }
            if(badResponseObj.has("error")&&badResponseObj.getString("error").contains("Unauthenticated")){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("login or sign up", false);
                editor.apply();
                // runOnUiThread runs the block at once when already on the main thread, and
                // otherwise posts it there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signUpButton.setText("Sign Up");
                        userNameView.setText("...");
                        phoneView.setText("...");
                    }
                });
            }

        } catch (Throwable t) {
        }
    }

    /**
     * Each switch's tag doubles as its preference key, and onClick uses it to save the new checked
     * state. A missing key shows the switch as off.
     */
    void initViews() {
        pincodeSwitch = findViewById(R.id.switch_Pincode);
        pincodeSwitch.setChecked(prefs.getBoolean("switch_pincode", false));
        pincodeSwitch.setTag("switch_pincode");
        tutorialSwitch = findViewById(R.id.switch_tutorial);
        tutorialSwitch.setChecked(prefs.getBoolean("switch_show_tutorial", false));
        tutorialSwitch.setTag("switch_show_tutorial");
        notificationSwitch = findViewById(R.id.notification_swt);
        notificationSwitch.setChecked(prefs.getBoolean("switch_show_notification", false));
        notificationSwitch.setTag("switch_show_notification");

        RelativeLayout visitSite = findViewById(R.id.visit_site);
        visitSite.setOnClickListener(visitSiteListener);

        userNameView = findViewById(R.id.user_name_txt);
        phoneView = findViewById(R.id.phone_number_txt);
        // signUpButton must already be assigned here, which onCreate does before calling this
        // method.
        if (prefs.getBoolean("login or sign up", false)) {
            signUpButton.setText("Log out");
            userNameView.setText(prefs.getString("user name", "..."));
            phoneView.setText(prefs.getString("phone", "..."));
        }
    }

    /**
     * POSTs to apiUrl + "/logout" with the stored access token as a Bearer header. Only a response
     * body that parses as JSON clears the login flag and resets the labels. Any other body is only
     * logged, and the screen still shows the user as logged in. Failures go to handleError.
     */
    void logout() {
        String url = apiUrl + "/logout";
        Log.d("appLogNew", "Get Log out");
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            Log.d("AppLogNew", new JSONObject(response).toString());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("login or sign up", false);
                            editor.apply();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    signUpButton.setText("Sign Up");
                                    userNameView.setText("...");
                                    phoneView.setText("...");
                                }
                            });
                        } catch (Throwable t) {
                            Log.e("appLogNew", "Could not parse malformed JSON: \"" + response + "\"");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + prefs.getString("access_token", ""));
                return headers;
            }

        };
        // A new request queue is created on each logout call.
        Volley.newRequestQueue(getApplicationContext()).add(request);
    }

    /**
     * For a tagged view whose tag contains "switch", the checked state is saved under that tag;
     * for example, tutorialSwitch stores isChecked under "switch_show_tutorial". The cast assumes
     * such a tag is only on a Switch. A tagged view without "switch" does nothing. Untagged views
     * shake and show a coming-soon toast.
     */
    @Override
    public void onClick(View v) {

        if (v.getTag() != null) {
            String info = v.getTag().toString();
            if (info.contains("switch")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(v.getTag().toString(), ((Switch) v).isChecked());
                editor.apply();
            }
        } else {
            shakeView(v);
            Toast.makeText(this, "Comming Soon", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_app);

        // This is the same preference file SettingGatemate reads its token and phone from.
        prefs = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        signUpButton = findViewById(R.id.setting_sign_up);

        initViews();

        // The action follows the stored flag at click time, not the button label: logged out opens
        // Choose, logged in calls logout.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!prefs.getBoolean("login or sign up", false)) {
                    Intent signUp = new Intent(SettingApp.this, Choose.class);
                    startActivity(signUp);
                } else {
                    logout();
                }
            }
        });

    }

}
