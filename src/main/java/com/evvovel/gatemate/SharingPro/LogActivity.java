/*
 * Fetches up to 100 log entries for one gate from the server and shows them through logAdapter.
 * fetchLogs posts a form request carrying the gate serial and a bearer token. On success the JSON
 * array replaces the adapter's items, each object turned into a ContactInfo by addLogEntry, then
 * the list is sorted and redrawn. Server errors go to showServerError, which toasts the server's
 * user_message when one is present.
 */
package com.evvovel.gatemate.SharingPro;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.data.Gate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogActivity extends LockingActivity {



    AccountRoleAdapter logAdapter;
    Gate gate;
    ListView logList;
    TextView emptyView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showServerError(VolleyError error){
        String json = null;
        // Errors with no response body, such as a timeout or lost connection, are dropped without
        // any message.
        if(error==null || error.networkResponse==null ||error.networkResponse.data==null){
            return;
        }
        json = new String(error.networkResponse.data);
        Log.e("devTagNew", "error of send user is:" + json);
        JSONObject data = null;
        try {
            data = new JSONObject(json);
            if(data.has("user_message")){
                Toast.makeText(this.getApplicationContext(),
                        data.getString("user_message"), Toast.LENGTH_LONG).show();

            }
            // When user_message is absent getString throws here and the empty catch swallows it,
            // so only the raw body is logged.
            Log.e("devTagNew", " the error of vahed is :" + data.getString("user_message"));
        } catch (Throwable t) {
        }
    }

    /**
     * Posts a form-encoded request authorised by the given bearer token. logAdapter, emptyView and
     * gate must already be set.
     */
    void fetchLogs(final String token){
        String url = apiUrl + "/get_logs";
        Log.d("devTagNew", "get log from server Gate mate is start");

        // apiUrl and requestQueue() are inherited from LockingActivity; the request is queued and
        // this method returns at once, with the listeners running later.
        requestQueue().add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONArray result = new JSONArray(response);
                    Log.d("DevTagNew", "vahed responce is" + result.toString());

                    // An empty array only changes the empty-view text; items already in the
                    // adapter stay visible.
                    if (result.length() > 0) {
                        emptyView.setVisibility(View.INVISIBLE);
                        // Clearing before the loop makes each successful fetch replace the list
                        // instead of appending to it.
                        logAdapter.items.clear();
                        for (int i = 0; i < result.length(); i++) {
                            // A non-object element throws ClassCastException, caught below, which
                            // stops the loop with some entries added and skips the sort and
                            // notify.
                            JSONObject jsonObject = (JSONObject) result.get(i);
                            addLogEntry(jsonObject);
                        }

                        // addLogEntry only appends, so ordering and the redraw happen once here
                        // after all entries are in.
                        logAdapter.sortItems();

                        logAdapter.notifyDataSetChanged();
                    } else {
                        emptyView.setText("This gatemate has no log!");
                    }
                } catch (Throwable t) {
                    Log.e("devTagNew", "error 1:" + t.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showServerError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("Authorization", "Bearer " + token);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();


                // The request window is fixed: 100 entries from offset 0, with -1 sent for both
                // datetime bounds and reporter_type phone.
                params.put("gatemate_serial", gate.getSerial());

                params.put("start_datetime", "-1");
                params.put("end_datetime", "-1");
                params.put("count", "100");
                params.put("skip", "0");
                params.put("reporter_type", "phone");
                return params;
            }


        });
    }

    public void addLogEntry(JSONObject jsonObject){


        String role = "";
        String name="";
        int timeInt=0;
        // Fields are read in order and the first missing key skips the rest, so a missing datetime
        // leaves timeInt 0, shown as the epoch, and name empty.
        try {
            role = jsonObject.getString("user_role");
            timeInt = jsonObject.getInt("datetime");
            name = jsonObject.getString("user_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The long cast happens before multiplying, so 1,700,000,000 seconds times 1000 fits a
        // long instead of overflowing int, whose maximum is 2,147,483,647.
        Date date = new Date(timeInt * (long) 1000);



        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        sdf.setTimeZone(TimeZone.getDefault());
        String formattedDate = sdf.format(date);


        // Phone "null" makes ContactInfo skip the contacts lookup, so the server's user_name is
        // what the row shows; the adapter is not notified here.
        ContactInfo member = new ContactInfo(role, "null", formattedDate, this, name);
        logAdapter.items.add(member);
    }

}
