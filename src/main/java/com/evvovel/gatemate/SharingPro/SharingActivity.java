/*
 * Registers a gate with the server and grants, updates or removes a user's role on it, using
 * Volley requests sent through requestQueue() to paths under apiUrl. createGateMate looks up the
 * Gate in Gate.gates by gateMateId and posts its data. A success, or a server answer that the
 * gatemate already exists, continues into sendRoleRequest, which posts the shared headers and
 * params maps and repeats itself once as a PUT when the role already exists. A successful role
 * request closes the progress dialog and returns to MainActivity on a new task. deleteRole posts
 * the gate's serial and userPhone as an overridden DELETE and also returns to MainActivity on
 * success. Only userPhone is assigned here, so the other fields must be set before these methods
 * run.
 */
package com.evvovel.gatemate.SharingPro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.util.CryptoUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SharingActivity extends LockingActivity {
    /**
     * Form fields for the role request, passed unchanged to sendRoleRequest on both the POST and
     * the PUT retry; the createGateMate body is built separately and does not include this map.
     */
    Map<String, String> params;
    /**
     * Headers for the role requests, returned as is by their getHeaders; createGateMate and
     * deleteRole build their own headers from accessToken instead.
     */
    Map<String, String> headers;
    /**
     * Bearer token placed in the Authorization header of the gatemate create and role delete
     * requests.
     */
    String accessToken;
    /**
     * Key into Gate.gates for the gate being created or unshared; the entry must exist before
     * createGateMate or deleteRole is called.
     */
    String gateMateId;
    /**
     * Sent unchanged as gatemate_setting when the gatemate is created.
     */
    String gateMateSetting;
    /**
     * Sent as username when a role is deleted; empty until assigned.
     */
    String userPhone = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Posts the gate to /gatemates; the Gate is captured once here and read again in getParams
     * when Volley builds the request body.
     */
    protected void createGateMate() {
        final Gate gate = Gate.gates.get(gateMateId);
        String url = apiUrl + "/gatemates";
        Log.d("gateLogNew","Create Gate mate");
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // Creation succeeded, so the role for the shared headers and params is posted
                    // next; that request is the one that closes the progress dialog.
                    sendRoleRequest(headers,params,Request.Method.POST);
                    Log.d("GateLogNew", responseJson.toString());
                }catch (Throwable tx) {
                    // Reached when the body is not a JSON object or the role call throws; the body
                    // is parsed again only to log a verification_type, and if that lookup fails
                    // too the progress dialog is closed here.
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        Log.e("gateLogNew",jsonObject.getString("verification_type"));
                    } catch (Throwable t) {
                        try {
                            dismissProgress();
                        } catch (Throwable e) {
                            Log.e("gateLogNew",e.getMessage());
                        }


                    }
                    Log.e("gateLogNew", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // the gatemate already exists: its role is still sent, and that request closes the progress
                if (SharingActivity.this.handleServerError(error) == 1) {
                    sendRoleRequest(headers,params,Request.Method.POST);
                    return;
                }
                // Any other failure, including one with no network response, ends the flow here by
                // closing the progress dialog.
                try {
                    dismissProgress();
                } catch (Throwable e) {
                    Log.e("gateLogNew",e.getMessage());
                }
            }
        })
        {
            // Rebuilt on each call from accessToken rather than taken from the shared headers
            // field.
            @Override public Map<String, String> getHeaders()
            {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                // This local map shadows the params field, so the role fields are never mixed into
                // the gatemate body.
                Map<String, String> params = new HashMap<String, String>();


                // Models containing "Pro" send the verification code, server key and serial the
                // Gate already holds, each byte array as lowercase hex.
                if (gate.getModel().contains("Pro")) {
                    params.put("code", toHex(gate.getVerificationCode()));
                    params.put("server_key",toHex(gate.getServerKey()));
                    params.put("serial", gate.getSerial());
                } else {
                    // other models: the code is the first 16 bytes of the hash of the minor id
                    byte[] message = ("Ya Ali : " + gate.getIbeaconMinor()).getBytes();
                    // The loop copies at most 16 bytes and stops early if the digest is shorter,
                    // leaving the rest zero; 16 bytes become a 32-character hex code.
                    byte[] hash = CryptoUtils.sha256(message);
                    byte[] strippedHash = new byte[16];
                    for (int i = 0; i < 16 && i < hash.length; i++) {
                        strippedHash[i] = hash[i];
                    }
                    params.put("code",toHex(strippedHash));
                    // A fixed 32-character value takes the place of a per-gate server key for
                    // these models.
                    params.put("server_key", "11111111111111111111111111111111");
                    // serial is the minor id zero-padded to 5 digits
                    String serial = gate.getIbeaconMinor();
                    while (serial.length()<5) serial = "0"+serial;
                    // For example minor "42" is padded to "00042" and sent as "GM200042"; a minor
                    // of five or more digits is used unchanged.
                    params.put("serial", "GM2"+serial);
                }

                // Battery level is always reported as 100, and the one firmware version string
                // fills all four version fields.
                params.put("battery_level","100");
                params.put("firmware_version",gate.getFirmwareVersion());
                params.put("bootloader_version",gate.getFirmwareVersion());
                params.put("soft_device_version",gate.getFirmwareVersion());
                params.put("hardware_version",gate.getFirmwareVersion());
                params.put("gatemate_setting",gateMateSetting);
                params.put("gatemate_name", gate.getName());
                params.put("model", gate.getModel());
                params.put("manufacture_name", gate.getManufacturer());

                return params;
            }
        };
        // Queued without waiting; the outcome arrives later in one of the listeners above on the
        // main thread.
        requestQueue().add(jsonRequest);

    }

    /**
     * Formats each byte as two lowercase hex digits; %02x treats a negative byte as its unsigned
     * value, so {0x0a, (byte)0xff} gives "0aff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
    /**
     * Shows the server's user_message as a toast and returns 1 only when it contains "is exist",
     * which both callers treat as already created; any other message, a body that is not JSON, or
     * an error without a network response returns 0.
     */
    public int handleServerError(VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            String errorjson = new String(error.networkResponse.data);
            Log.e("gateLogNew", "error of send user is:"+errorjson);
            try {
                JSONObject jsonObject = new JSONObject(errorjson);
                if (jsonObject.has("user_message")) {
                    Toast.makeText(this, jsonObject.getString("user_message"), Toast.LENGTH_LONG).show();
                    Log.e("gateLogNew", " the error of backend is :" + jsonObject.getString("user_message"));

                    if (jsonObject.getString("user_message").contains("is exist")) {
                        Toast.makeText(this, "I starting to Update role", Toast.LENGTH_LONG).show();
                        return 1;
                    }
                }
            } catch (Throwable tx) {//error is not JSON data
            }
        }
        return 0;
    }

    /**
     * Sends one role request with the caller's headers and params; method is captured by the
     * listeners so the error path knows whether it may still retry as PUT.
     */
    protected void sendRoleRequest(Map<String, String> headers, Map<String, String> params,int method) {
        String url = apiUrl + "/roles";
        Log.d("gateLogNew", "sharing role is startng");

        StringRequest jsonRequest = new StringRequest(method, url, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    Log.d("GateLogNew", responseJson.toString());
                    // Closing is wrapped so a failure there still leads to the navigation below.
                    try {
                        dismissProgress();
                    } catch (Throwable tx) {
                        Log.e("gateLogNew",tx.getMessage());
                    }
                    // After 1800 ms MainActivity starts as a new task with the old one cleared,
                    // dropping this screen and its back stack, and this activity finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent nextIntent = new Intent(SharingActivity.this, MainActivity.class);
                            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(nextIntent);
                            finish();
                        }
                    }, 1800);


                } catch (Throwable tx) {
                    // An unparsable body ends the flow without navigating: the dialog is closed
                    // and the body logged, while the verification_type lookup only adds a log
                    // line.
                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        Log.e("gateLogNew",jsonObject.getString("verification_type"));
                    } catch (Throwable t) {

                    }
                    try {
                        dismissProgress();
                    } catch (Throwable tt) {
                        Log.e("gateLogNew",tt.getMessage());

                    }
                    Log.e("gateLogNew", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // Only a POST is retried as PUT; a failing PUT, or any other error, closes the
                // progress dialog, so at most two role requests are sent.
                int errorKind=SharingActivity.this.handleServerError(error);
                // the role already exists: send it again as an update
                if (errorKind==1&&method==Request.Method.POST) {
                    sendRoleRequest(headers,params,Request.Method.PUT);
                } else {
                    dismissProgress();
                }
            }
        })
        {

            @Override public Map<String, String> getHeaders()
            {
                // The caller's map is returned as is, so the PUT retry sends exactly the same
                // headers.
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                // Likewise the same params map is sent on the first POST and on the PUT retry.
                return params;
            }
        };
        requestQueue().add(jsonRequest);
    }

    /**
     * Removes userPhone's role on the gate with a POST whose override header asks the server to
     * treat it as DELETE.
     */
    protected void deleteRole() {

        final Gate gate = Gate.gates.get(gateMateId);
        String url = apiUrl + "/roles";
        Log.d("gateLogNew", "DELETE Gate mate");
        Log.e("gateLogNew", "first the serial and phone is" + gate.getSerial() + " phone:" + userPhone);

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    Log.d("GateLogNew", " the responce of backend" + responseJson.toString());
                    // A JSON body counts as success: the user is told and returned to MainActivity
                    // on a fresh task, while a non-JSON body is only logged.
                    Toast.makeText(SharingActivity.this, "the role is deleted", Toast.LENGTH_SHORT).show();
                    Intent nextIntent = new Intent(SharingActivity.this, MainActivity.class);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(nextIntent);
                    finish();
                } catch (Throwable tx) {

                    Log.e("gateLogNew", "Could not parse malformed JSON: \"" + response + "\"");
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // Errors only go to handleServerError, which toasts the server message; the screen
                // stays open.
                SharingActivity.this.handleServerError(error);
            }
        })
        {
            @Override public Map<String, String> getHeaders()
            {
                Map<String, String> params = new HashMap<>();


                // sent as POST, handled by the server as DELETE
                params.put("X-HTTP-Method-Override", "DELETE");
                params.put("Accept", "application/json");
                params.put("Authorization", "Bearer " + accessToken);

                // Form encoding is declared explicitly in the header map next to the override.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Log.e("gateLogNew", "the serial and phone is");
                Map<String, String> params = new HashMap<String, String>();

                // Serial rules match createGateMate so the role is looked up under the same
                // gatemate: Pro models use their stored serial, others GM2 plus the minor padded
                // to five digits.
                if (gate.getModel().contains("Pro")) {
                    params.put("gatemate_serial", gate.getSerial());
                } else {
                    String serial = gate.getIbeaconMinor();
                    while (serial.length()<5) serial = "0"+serial;
                    params.put("gatemate_serial", "GM2"+serial);
                }
                params.put("username",userPhone);
                Log.e("gateLogNew", "the serial and phone is" + gate.getSerial() + " phone:" + userPhone);
                return params;
            }
        };
        requestQueue().add(jsonRequest);

    }

}
