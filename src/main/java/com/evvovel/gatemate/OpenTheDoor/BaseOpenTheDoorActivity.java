/*
 * Base activity that uploads stored logs and interprets failed responses. sendLogs stores the
 * caller's context and posts the logs as JSON to apiUrl plus /logs with a bearer token. On success
 * it clears the LogStore; on failure it asks parseErrorMessage whether the response still counts
 * as delivered. parseErrorMessage toasts a user_message from a JSON error body, using the context
 * that sendLogs stored.
 */
package com.evvovel.gatemate.OpenTheDoor;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvovel.gatemate.OpenTheDoor.log.LogStore;
import com.evvovel.gatemate.app.LockingActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseOpenTheDoorActivity extends LockingActivity {
    Context context;
    final String fileName = "tomFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Returns "ok" only when JSON parsing or reading user_message throws and the body contains an
     * HTML doctype; in every other case, including a missing response or body, it returns "no".
     */
    public String parseErrorMessage(VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            String responseBody = new String(error.networkResponse.data);
            Log.e("tomNew", "error of send user is:" + responseBody);
            try {
                JSONObject data = new JSONObject(responseBody);
                if (data.has("user_message")) {
                    Toast.makeText(context, data.getString("user_message"), Toast.LENGTH_LONG).show();

                }
                // getString throws when user_message is absent, so a JSON body without it falls
                // into the catch below.
                Log.e("tomNew", " the error of vahed is :" + data.getString("user_message"));
            } catch (Throwable exception) {
                if (responseBody.contains("<!DOCTYPE html>")) {
                    return "ok";
                }

            }
        }
        return "no";
    }

    public void sendLogs(final String logs, Context context) {
        this.context = context;
        String url = apiUrl + "/logs";
        // Each call creates a new request queue from the context it was given.
        RequestQueue queue = Volley.newRequestQueue(context);

        Log.d("tomNew", "new Lg request to server");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("logs", logs);
            Log.d("tomNew", "LOG:" + logs);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("tomNew", "Succes Send Log" + response.toString());
                LogStore logStore = new LogStore(context);
                // Logs are cleared only after the server accepts them, so a failed upload keeps
                // them for a later call.
                logStore.clearLogs();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("tomNew", "i get error from server");
                String errRes = "no";
                // errRes stays "no" if parseErrorMessage throws, so the logs are kept.
                try {
                    errRes = parseErrorMessage(error);
                } catch (Throwable e) {
                    Log.e("tomNew", "error of find messege of vahed" + e.getMessage());
                }

                Log.e("tomNew", "in bala error hasta");
                // An HTML error page is treated as delivered and clears the logs; any other error
                // keeps them.
                if (errRes.equals("ok")) {
                    LogStore logStore = new LogStore(context);
                    logStore.clearLogs();
                }
            }


        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("logs", logs);
                Log.d("tomNew", "LOG:" + logs);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");

                // The token is read on each request from the same setting_of_man preferences that
                // serviceExam2 uses.
                params.put("Authorization", "Bearer " + context.getSharedPreferences("setting_of_man", Context.MODE_PRIVATE).getString("access_token", ""));
                return params;
            }
        };

        queue.add(request);
    }


}
