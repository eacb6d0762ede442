/*
 * Per-gate settings screen for the gate whose key arrives as the "getMac" extra and is looked up
 * in the shared Gate.gates map. The four change handlers pass that same key to the editing
 * screens. With a connected network, the delete button asks the server to remove the user's role
 * on the gate. Offline, it removes a non-Pro gate whose sharedBy is "local" directly. Successful
 * deletes run through returnToMain, and server replies of "Not Found" or "Unauthenticated" repeat
 * its steps. Those steps drop the gate from the map, save it, and restart MainActivity as a fresh
 * task.
 */
package com.evvovel.gatemate.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.setting.settingGatemate.SettingGatemateColor;
import com.evvovel.gatemate.setting.settingGatemate.SettingGatemateIcon;
import com.evvovel.gatemate.setting.settingGatemate.SettingGatemateName;
import com.evvovel.gatemate.setting.settingGatemate.SettingGatemateType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingGatemate extends LockingActivity{

    /**
     * Set in onCreate: mac from the intent, and the token and phone from "setting_of_man", both
     * defaulting to empty.
     */
    String mac,accessToken,phone;
    /**
     * Looked up once in onCreate by mac.
     */
    Gate gateMate;
    AppCompatButton deleteButton;

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("appLog","deleteing");
            // Without a key there is no gate entry to remove or send.
            if(mac==null){
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // A device without a mobile radio (or without Wi-Fi) has no info of that type.
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A connected mobile or Wi-Fi link counts as online. This checks link state only, not
            // whether the server can be reached.
            if((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                    (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
                Toast.makeText(SettingGatemate.this, "please wait...", Toast.LENGTH_SHORT).show();
                deleteGateMate();
            }
            else if(gateMate.getModel().contains("Pro")||!"local".equals(gateMate.getSharedBy())){
                Toast.makeText(SettingGatemate.this, "you do not have access internet :(", Toast.LENGTH_SHORT).show();
            }
            else {
                // offline: a local gate can be removed without the server
                returnToMain();
            }
        }
    };

    /**
     * Reads a failed delete's JSON body. A "user_message" containing "Not Found" means the server
     * has no such role, so the gate is removed locally, the app returns to MainActivity and "ok"
     * is toasted. Otherwise, if an "error" field exists, only "Unauthenticated" leads to that same
     * removal, and any other error returns with no toast. With no "error" field, the user_message
     * itself is toasted. Bodies without "user_message" show nothing.
     */
    public void handleError(VolleyError error){
        if(error == null || error.networkResponse == null || error.networkResponse.data == null)
            return;
        String badResponse = new String(error.networkResponse.data);
        Log.e("appLogNew","error of send user is:"+badResponse);
        try {
            JSONObject badResponseObj = new JSONObject(badResponse);
            if(badResponseObj.has("user_message")){
                String toastText;
                if(badResponseObj.getString("user_message").contains("Not Found")){
                    Gate.gates.remove(mac);
                    Gate.saveGates(getApplicationContext());
                    Intent back = new Intent(SettingGatemate.this, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TASK only takes effect with NEW_TASK. Together they
                    // empty the current task so MainActivity becomes its root and the settings
                    // screens are dropped from the back stack.
                    back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(back);
                    finish();
                    toastText = "ok";
                }
                else if(badResponseObj.has("error")){
                    if(!badResponseObj.getString("error").contains("Unauthenticated")){
                        return;
                    }
                    Gate.gates.remove(mac);
                    Gate.saveGates(getApplicationContext());
                    Intent back = new Intent(SettingGatemate.this, MainActivity.class);
                    back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(back);
                    finish();
                    toastText = "ok";
                }
                else {
                    toastText = badResponseObj.getString("user_message");
                }
                Toast.makeText(SettingGatemate.this, toastText, Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Saves the map after removing the gate under mac, so the removal is written before this
     * screen finishes and MainActivity starts.
     */
    void returnToMain(){
        Gate.gates.remove(mac);
        Gate.saveGates(getApplicationContext());
        Intent back = new Intent(SettingGatemate.this, MainActivity.class);
        back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(back);
        finish();
    }

    /**
     * POSTs to apiUrl + "/roles" with X-HTTP-Method-Override set to DELETE and a Bearer token. It
     * sends the gate serial and the stored phone as form fields "gatemate_serial" and "username".
     * A JSON success body toasts and calls returnToMain. A body that is not JSON is only logged,
     * and the gate stays.
     */
    void deleteGateMate() {
        String url = apiUrl + "/roles";
        Log.d("appLogNew", "DELETE Gate mate");
        Log.e("appLogNew","first the serial and phone is"+gateMate.getSerial()+" phone:"+phone);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            Log.d("AppLogNew", " the responce of vahed" + new JSONObject(response).toString());
                            Toast.makeText(SettingGatemate.this,"the role is deleted",Toast.LENGTH_SHORT).show();
                            returnToMain();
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
                // POST tunnelled as DELETE
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-HTTP-Method-Override", "DELETE");
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + accessToken);
                // Declares the form encoding that Volley uses for the getParams body.
                headers.put("Content-Type","application/x-www-form-urlencoded");
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Log.e("appLogNew","the serial and phone is");
                Map<String, String> params = new HashMap<String, String>();
                params.put("gatemate_serial", gateMate.getSerial());
                params.put("username", phone);
                Log.e("appLogNew","the serial and phone is"+gateMate.getSerial()+" phone:"+phone);
                return params;
            }

        };
        Volley.newRequestQueue(getApplicationContext()).add(request);
    }

    /**
     * Each change handler opens its editing screen with the same "getMac" key, so that screen
     * edits this gate.
     */
    public void onClickChangeColor(View view) {
        Intent change = new Intent(this, SettingGatemateColor.class);
        change.putExtra("getMac",mac);
        startActivity(change);
    }

    public void onClickChangeIcon(View view) {
        Intent change = new Intent(this, SettingGatemateIcon.class);
        change.putExtra("getMac",mac);
        startActivity(change);
    }

    public void onClickChangeName(View view) {
        Intent change = new Intent(this, SettingGatemateName.class);
        change.putExtra("getMac",mac);
        startActivity(change);
    }

    public void onClickDoorType(View view) {
        Intent change = new Intent(this, SettingGatemateType.class);
        change.putExtra("getMac",mac);
        startActivity(change);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_gatemate);

        // A missing extra leaves mac null, and the delete listener then does nothing.
        mac = getIntent().getStringExtra("getMac");
        gateMate = Gate.gates.get(mac);
        deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(deleteListener);

        // The token and phone are read once here, so a login change made elsewhere is not seen
        // until this screen is recreated.
        SharedPreferences prefs = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        accessToken = prefs.getString("access_token","");
        phone = prefs.getString("phone","");
    }
}
