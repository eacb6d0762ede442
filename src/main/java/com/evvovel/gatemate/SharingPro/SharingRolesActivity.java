/*
 * Lists the sharing roles tied to one gate, identified by the MAC address passed in the intent
 * extra getMac. loadRoles sends a GET with the access_token stored in the setting_of_man
 * preferences. Each array entry whose gatemate_setting JSON has the same macAddress goes to
 * addRole, which builds a RoleItem with its display text and adds it to roleAdapter and
 * rolesByPhone. onCreate must run first, since it sets macAddress and prefs, and roleAdapter and
 * emptyText must be assigned before a response arrives.
 */
package com.evvovel.gatemate.SharingPro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingRolesActivity extends LockingActivity {

    /**
     * Maps each added role's phone to its RoleItem; a second role with the same phone replaces the
     * first here, but both stay in the adapter list.
     */
    HashMap<String, RoleItem> rolesByPhone = new HashMap<String, RoleItem>();
    String macAddress;


    ListView roleList;
    /**
     * The last parsed response array, stored before filtering, so it also holds roles of other
     * gates.
     */
    JSONArray rolesArray;
    TextView emptyText;
    SharedPreferences prefs;
    protected RoleAdapter roleAdapter;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showServerError(VolleyError error){
        String json = null;
        if(error==null || error.networkResponse==null ||error.networkResponse.data==null){
            return;
        }
        json = new String(error.networkResponse.data);
        Log.e("devTagNew", "error of send user is:" + json);
        JSONObject data = null;
        try {
            data = new JSONObject(json);
            if(data.has("user_message")){
                Toast.makeText(this,
                        data.getString("user_message"), Toast.LENGTH_LONG).show();

            }
            Log.e("devTagNew", " the error of vahed is :" + data.getString("user_message"));
        } catch (Throwable t) {
        }
    }


    void addRole(JSONObject jsonObject){
        String role = "";
        try {
            role = jsonObject.getString("role");
            String fromDateStr;
            String toDateStr;

            // Both dates are read as integers first; if either fails, both are reread as strings,
            // so a JSON null comes back as the text "null", which the check below looks for.
            try{
                fromDateStr = ""+jsonObject.getInt("from_date");
                toDateStr = ""+jsonObject.getInt("to_date");
            }catch (Throwable t){
                fromDateStr = jsonObject.getString("from_date");
                toDateStr = jsonObject.getString("to_date");
            }

            // These keys must be present even for shared roles; a missing one throws JSONException
            // and the whole entry is skipped.
            String remainStr = jsonObject.getString("remain_count");
            String countStr = jsonObject.getString("count");
            String phone = jsonObject.getString("user_phone");
            String name = jsonObject.getString("user_name");

            RoleItem item;
            // Three display cases: shared_member and shared_admin show only the mode; a role with
            // a from_date shows its to_date as a finish date; any other role shows remaining over
            // total uses, e.g. remain_count 3 and count 5 give "remain :3/5".
            if(role.equals("shared_member") || role.equals("shared_admin")){
                item = new RoleItem("mode :"+ role,phone , "mode:"+role, this, name, -1, "", "");

            }else {

                if (fromDateStr != null && !fromDateStr.contains("null")) {

                    // A non-numeric to_date makes formatTimestamp throw NumberFormatException,
                    // which passes this catch and reaches the per-entry catch in loadRoles.
                    item = new RoleItem("mode :"+role, phone, "finish at:"+formatTimestamp(toDateStr), this, name, -1,  fromDateStr, toDateStr);
                    Log.e("devTagNew", "the to date is"+ formatTimestamp(toDateStr));
                } else {
                    // A non-numeric count makes parseInt throw NumberFormatException, which goes
                    // the same way.
                    item = new RoleItem("mode :"+role, phone, "remain :"+remainStr+"/" + countStr, this, name, Integer.parseInt(countStr),  "...", "...");
                }
            }

            roleAdapter.roles.add(item);
            rolesByPhone.put(item.phone, item);
            if(emptyText.getVisibility()==View.VISIBLE){
                emptyText.setVisibility(View.INVISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    /**
     * Converts Unix seconds to a date in the device's default time zone, written year/month/day
     * without zero padding; 0 gives 1970/1/1 when that zone is UTC. Calendar months start at zero,
     * hence the +1.
     */
    String formatTimestamp(String timestamp) {
        Log.d("devTagNew", "the set time is :" + timestamp);
        long time = Long.parseLong(timestamp);
        Log.d("devTagNew", "the set time is :" + time);
        time *= 1000;
        Date netDate = new Date(time);
        String date = "error";

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        String value = ""+calendar.get(Calendar.YEAR);
        value += "/"+(calendar.get(Calendar.MONTH) + 1);
        value += "/"+calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.HOUR,   11);
        calendar.set(Calendar.MINUTE,   11);
        calendar.set(Calendar.SECOND,   11);
        calendar.set(Calendar.MILLISECOND,   11);
        Log.e("devTagNew", "the time is result :" + value);

        date = value;


        return date;
    }
    void loadRoles(){
        String url="";

        // Roles are appended to the adapter's list as they are found; the list is not cleared
        // here.
        url = apiUrl + "/user/sharing_roles";
        Log.d("devTagNew", "Get my all roles from server start");

        requestQueue().add(new StringRequest
                (Request.Method.GET, url, new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                Log.e("devTagNew", "the responce of vahed is"+response);
                JSONArray result = null;
                try {
                    result = new JSONArray(response);
                    rolesArray = result;

                    for(int i=0; i< result.length(); i++){
                        try {
                            Log.d("devTagNew", "i get this json from server"+result.get(i).toString());
                            Log.d("devTagNew", "the mac address of this activity is :"+macAddress);
                            JSONObject jsonObject = result.getJSONObject(i);
                            if(jsonObject.has("gatemate_setting")) {
                                // gatemate_setting is itself a JSON string, so it is parsed a
                                // second time before its macAddress is compared; entries without
                                // it are ignored.
                                JSONObject setting = new JSONObject(jsonObject.getString("gatemate_setting"));
                                if(setting.has("macAddress")){
                                    // With no getMac extra, macAddress is null and equals never
                                    // matches, so no role is added.
                                    if(setting.getString("macAddress").equals(macAddress)){
                                        addRole(jsonObject);
                                    }
                                }
                            }

                        } catch (Throwable t) {
                            Log.e("devTagNew", " i have error in "+i+ "jsonObject"+t.getMessage());
                        }
                    }

                    // A single redraw after the loop, since addRole changes the list without
                    // notifying.
                    roleAdapter.notifyDataSetChanged();

                } catch (Throwable t) {

                    // Reached when the response is not a JSON array, for example an object; the
                    // list keeps what it had.
                    emptyText.setText("please click the button for add an account");

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Log.e("devTagNew", jsonObject.getString("verification_type"));
                    } catch (Throwable tt) {
                    }
                    Log.e("devTagNew", "Could not parse malformed JSON: \"" + response + "\"");


                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SharingRolesActivity.this.showServerError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                // The token is read from prefs when Volley builds the headers, not when loadRoles
                // is called.
                params.put("Authorization", "Bearer " + prefs.getString("access_token", ""));
                return params;
            }




        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        macAddress = intent.getStringExtra("getMac");

        prefs = this.getSharedPreferences(
                "setting_of_man", Context.MODE_PRIVATE);

    }

}
