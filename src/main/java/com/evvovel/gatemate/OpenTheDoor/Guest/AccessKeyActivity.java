/*
 * Fetches an access key for the gate in currentGate from the server and hands it to a KeyListener.
 * onCreate fills the shared headers and form parameters once, including a timestamp in seconds
 * whose four bytes are kept. Each requestAccessKey call adds the device nonce as hex and POSTs the
 * form to the check_access endpoint. On success it unmasks the hex result with those timestamp
 * bytes before calling the listener. A failed request or a failed parse ends in showServerError,
 * which subclasses can override; currentGate must be set before onCreate, and the listener before
 * a response arrives.
 */
package com.evvovel.gatemate.OpenTheDoor.Guest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvovel.gatemate.SharingPro.SharingActivity;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.serviceBle.GateBleService;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**this class use for connect to Server  to get access-code
 */
public class AccessKeyActivity extends LockingActivity {
    /**
     * Must be non-null before onCreate runs, since initRequestParams reads its serial and
     * verification code there.
     */
    public Gate currentGate;
    /**
     * Form fields sent with every request; nonce is replaced on each call while the other fields
     * keep the values set in onCreate.
     */
    Map<String, String> formParams = new HashMap<String, String>();
    Map<String, String> headers = new HashMap<String, String>();
    KeyListener listener;


    /**
     * Seconds since the epoch, taken once in onCreate. Its big-endian bytes (ByteBuffer's default
     * order) mask the returned key, so the value sent as the timestamp field is the one that
     * unmasks it.
     */
    int timestamp = 0;
    byte[] timestampBytes;

    /**
     * Shows the server's user_message as a toast when the error carries a JSON body with that key;
     * a null error or an error without a body does nothing here. A body that is not JSON, or one
     * without user_message (getString then throws at the log line), is swallowed by the empty
     * catch.
     */
    public void showServerError(VolleyError volleyError) {
        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            String json = new String(volleyError.networkResponse.data);
            Log.e("safajonNew", "error of send user is:" + json);
            try {
                JSONObject errorJson = new JSONObject(json);
                if (errorJson.has("user_message")) {
                    Toast.makeText(getApplicationContext(), errorJson.getString("user_message"), Toast.LENGTH_LONG).show();
                }
                Log.e("safajonNew", " the error of vahed is :" + errorJson.getString("user_message"));
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The nonce goes into formParams as hex and the form is POSTed with the shared headers. Volley
     * delivers the response on the main thread, where it is unmasked and passed to listener.
     */
    public void requestAccessKey(byte[] returnedNonce) {
        formParams.put("nonce", SharingActivity.toHex(returnedNonce));
        String url = apiUrl + "/roles/check_access";
        Log.d("safajonNew", "send for get key of device from server is start");
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    Log.d("safajonNew", "check_access response received");
                    // The decoded result must hold at least 16 bytes; a shorter array throws in
                    // the loop below and, like a missing result key or an unset listener, lands in
                    // the catch.
                    byte[] bytes = GateBleService.hexToBytes(responseJson.getString("result"));
                    // the key comes masked with the reversed timestamp bytes
                    for (int i = 0; i < 4; i++) {
                        // Each 4-byte group is XORed with the timestamp bytes in reverse order:
                        // for timestamp 0x01020304, timestampBytes is {01,02,03,04}, so bytes 0..3
                        // are XORed with 04,03,02,01, and the same holds for bytes 4..7, 8..11 and
                        // 12..15; bytes past the sixteenth are left as sent.
                        bytes[(4 * i + 0)] ^= timestampBytes[3];
                        bytes[(4 * i + 1)] ^= timestampBytes[2];
                        bytes[(4 * i + 2)] ^= timestampBytes[1];
                        bytes[(4 * i + 3)] ^= timestampBytes[0];
                    }
                    Log.d("safajonNew", "bad az xor: " + bytes.length + " bytes");
                    Log.d("safajonNew", "bad az xor:" + SharingActivity.toHex(timestampBytes));

                    listener.onKeyReceived(bytes);
                } catch (Throwable t) {
                    Log.e("safajonNew", "Could not parse malformed JSON: \"" + response + "\"");
                    Log.e("safajonNew", "the error is: \"" + t.getMessage() + "\"");
                    // no usable key came: the attempt ends as on a server error
                    showServerError(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showServerError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body when the request is sent, so the
                // nonce put above is included.
                return formParams;
            }
        };
        // A new request queue is created for each call; the request runs asynchronously and this
        // method returns at once.
        Volley.newRequestQueue(getApplicationContext()).add(req);
    }

    void setKeyListener(KeyListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parameters are built once per activity instance, so every request from this screen
        // shares one timestamp and one mask.
        initRequestParams();
    }

    void initRequestParams() {
        SharedPreferences pref = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        headers.put("Accept", "application/json");
        // When no token was saved, the header is sent as a bare "Bearer ".
        headers.put("Authorization", "Bearer " + pref.getString("access_token", ""));
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        formParams.put("gatemate_serial", currentGate.getSerial());
        formParams.put("gatemate_code", SharingActivity.toHex(currentGate.getVerificationCode()));
        // System time in whole seconds, parsed as an int; parseInt throws if the value exceeds the
        // int range.
        timestamp = Integer.parseInt(System.currentTimeMillis() / 1000 + "");
        Log.d("safajonNew", "time stamp int now is :" + System.currentTimeMillis());
        ByteBuffer buffer = ByteBuffer.allocate(4);
        Log.d("safajonNew", "time stamp int is:" + timestamp);
        buffer.putInt(timestamp);
        timestampBytes = buffer.array();
        formParams.put("timestamp", timestamp + "");

    }
}
