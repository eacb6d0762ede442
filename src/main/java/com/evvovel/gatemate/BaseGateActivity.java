/*
 * Pulls the user's gate list from the server, merges it with the gates already held in the shared
 * Gate.gates map, saves the result and redraws the list view. fetchGateMates sends an authorized
 * GET and turns each array entry into a Gate through parseGateMate and its hex, color and icon
 * helpers. Both sides are keyed by iBeacon minor while merging, then the merged set is rebuilt in
 * Gate.gates under each gate's uid, persisted, and handed to refreshGateList, which refills the
 * adapter's own item list in place. Subclasses must assign logoImage, gateList and noDoorText
 * before these methods run, since they are used without null checks.
 */
package com.evvovel.gatemate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evvovel.gatemate.OpenTheDoor.BaseOpenTheDoorActivity;
import com.evvovel.gatemate.OpenTheDoor.log.LogStore;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.view.GateItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for MainActivity that fetches the gates from the server and shows them in a list.
 */
public class BaseGateActivity extends LockingActivity {

    public ListView gateList;

    /**
     * After a refresh with an adapter present this is the adapter's own item list, so clearing or
     * filling it changes what the list view shows.
     */
    protected List<Gate> gates = new ArrayList<>(0);

    /**
     * Tinted at the start of every fetch, so it must already be assigned (MainActivity does this
     * when its logo animation starts) or fetchGateMates fails at its first line.
     */
    ImageView logoImage;

    /**
     * Working copy of Gate.gates keyed by iBeacon minor, rebuilt at the start of each response and
     * then merged with serverGates.
     */
    HashMap<String, Gate> localGates = new HashMap<>();

    /**
     * Gates parsed from the latest response, keyed by iBeacon minor, leaving out entries whose
     * shared_by contains "self".
     */
    HashMap<String, Gate> serverGates = new HashMap<>();

    protected GateItemAdapter gateAdapter;

    protected TextView noDoorText;

    /**
     * Stays false until the subclass's intro animation ends; while false, an empty gate map leaves
     * the list view untouched.
     */
    protected boolean introFinished;

    /**
     * Builds a Gate from one server entry. A missing or mistyped field stops parsing there, and
     * the gate is returned with only the fields set so far. The adapter argument is not read.
     */
    Gate parseGateMate(JSONObject res, GateItemAdapter adapter) {
        Log.d("appdebugNew", "start to add to db");
        Gate gate = new Gate();
        try {
            // let's add the server or our configured value as gateMate variable
            gate.setSerial(res.getString("serial"));

            gate.setBatteryLevel(res.getInt("battery_level"));
            gate.setFirmwareVersion(res.getString("firmware_version"));
            gate.setModel(res.getString("model"));
            gate.setManufacturer(res.getString("manufacture_name"));
            gate.setRole(res.getString("role"));

            // The setting arrives as a JSON string, not a nested object, so it is parsed again
            // below; errors from here on hit the inner catch, which keeps the top-level fields
            // already read.
            String gateMate_setting = res.getString("gatemate_setting");
            Log.d("appdebugNew", "ta in ja oke shode 111");
            try {
                JSONObject gateMateSetting_json = new JSONObject(gateMate_setting);
                // Uid sources in order: macAddress, then uid, then Uid; only the first key present
                // is read, and the last two are used only when they already contain a colon.
                if (gateMateSetting_json.has("macAddress")) {
                    String uid = gateMateSetting_json.getString("macAddress");
                    if (uid.contains(":")) {
                        gate.setUid(uid);
                        Log.d("appdebugNew", "ta in ja oke shode 112");
                    } else {
                        // Inserts a colon after every second character except the last, e.g.
                        // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF" (i = 1, 3, 5, 7, 9 add
                        // colons; i = 11 is the last index and adds none).
                        String reformedUid = "";
                        for (int i = 0; i < uid.length(); i++) {
                            reformedUid += Character.toString(uid.charAt(i));
                            if (i % 2 == 1 && i != uid.length() - 1) {
                                reformedUid += ":";
                            }
                        }
                        gate.setUid(reformedUid);
                    }
                } else if (gateMateSetting_json.has("uid")) {
                    if (gateMateSetting_json.getString("uid").contains(":")) {
                        gate.setUid(gateMateSetting_json.getString("uid"));
                    }
                } else if (gateMateSetting_json.has("Uid")) {
                    if (gateMateSetting_json.getString("Uid").contains(":")) {
                        gate.setUid(gateMateSetting_json.getString("Uid"));
                    }
                }

                Log.d("appdebugNew", "ta in ja oke shode 222");
                // major and minor must be JSON integers; they are stored as decimal strings, and
                // minor later serves as the merge key in fetchGateMates.
                gate.setIbeaconMajor("" + gateMateSetting_json.getInt("major"));
                gate.setIbeaconMinor("" + gateMateSetting_json.getInt("minor"));

                // The key is spelled VerficationCode as the server sends it; when absent, this
                // value is replaced by the "null" bytes further down if parsing gets that far.
                if (gateMateSetting_json.has("VerficationCode"))
                    gate.setVerificationCode(hexStringToBytes(gateMateSetting_json.getString("VerficationCode")));
                else {
                    gate.setVerificationCode(hexStringToBytes(""));
                }

                // this is important from backend we can not sure that we always recive the guest key
                // so if i can not find it i will set to "null"
                byte[] determinedBytes;
                // A missing guest key is recorded as the ASCII bytes of the word "null", which
                // then also becomes the pin.
                if(gateMateSetting_json.has("guestKey")) {
                    gate.setGuestKey(hexStringToBytes(gateMateSetting_json.getString("guestKey")));
                    determinedBytes = hexStringToBytes(gateMateSetting_json.getString("guestKey"));
                }
                else {
                    gate.setGuestKey("null".getBytes());
                    gate.setAdminGuestKey("null".getBytes());
                    determinedBytes = "null".getBytes();
                }
                // This pin only lasts if a later field fails to parse; on success it is replaced
                // below.
                gate.setPin(determinedBytes);

                gate.setColor(toRgbColor(gateMateSetting_json.getInt("Color")));
                // Icon is space-separated text; only a three-part value yields an icon number,
                // anything else gives 1.
                gate.setIconId(parseThirdNumber(gateMateSetting_json.getString("Icon")));
                gate.setName(gateMateSetting_json.getString("Name"));


                // Every settings field is required; the first missing one ends parsing and leaves
                // the rest, including shared_by, unset.
                JSONObject settingJson = gateMateSetting_json.getJSONObject("setting");
                gate.setDoubleTapMode(settingJson.getBoolean("doubleTapMode"));
                gate.setAutoClose(settingJson.getBoolean("autoClose"));
                gate.setNeedTouchId(settingJson.getBoolean("needTouchID"));

                Log.d("appdebugNew", "ta in ja oke shode 333");
                gate.setAutoModeRange(settingJson.getInt("autoModeRange"));
                gate.setNeedPinCode(settingJson.getBoolean("needPinCode"));
                gate.setAutoOpen(settingJson.getBoolean("autoOpen"));
                gate.setPulseTime(settingJson.getInt("pulseTime"));
                gate.setDoorType(settingJson.getString("doorType"));
                gate.setCloseAfter(settingJson.getInt("closeAfter"));

                gate.setPushNotification(settingJson.getBoolean("pushNotification"));

                // some times server does not send me these two value, so if i can not find them i will set
                // default
                if(gateMateSetting_json.has("adminGuestKey"))
                {
                    gate.setAdminGuestKey(hexStringToBytes(gateMateSetting_json.getString("adminGuestKey")));
                    determinedBytes = hexStringToBytes(gateMateSetting_json.getString("adminGuestKey"));
                }
                else {
                    // Without an admin key the pin falls back to the guest key, which is itself
                    // the "null" bytes if no guestKey came either.
                    gate.setAdminGuestKey("null".getBytes());
                    determinedBytes = gate.getGuestKey();
                }
                gate.setPin(determinedBytes);
                Log.d("appdebugNew", "ta in ja oke shode 444");

                gate.setSharedBy(res.getString("shared_by"));

                gate.setSharedByUserPhone(res.getString("shared_by_user_phone"));

                if (!gateMateSetting_json.has("VerficationCode"))
                    gate.setVerificationCode("null".getBytes());
                // The server key is not read from the response; each gate that parses this far
                // gets the "null" bytes.
                gate.setServerKey("null".getBytes());



            } catch (Throwable t) {
                Log.e("appdebugNew", "i can not parse setting of this gate mate:(");
                Log.e("appdebugNew", "error is e2:" + t.getMessage());
            }


        } catch (Throwable t) {
            t.printStackTrace();
            Log.e("appdebugNew", "i can not parse setting of this gate mate:(2");
            Log.e("appdebugNew", "error is e:" + t.getMessage());
            return gate;
        }
        return gate;
    }


    // this function can fetch the list of all vahed to me from server
    protected void fetchGateMates(TextView noDoorView) {
        // animate the image color in fetching gate mates
        logoImage.setColorFilter(
                Color.rgb(255, 255, 215),
                PorterDuff.Mode.MULTIPLY);
        // apiUrl is inherited; the response body is parsed as a JSON array with one object per
        // gate.
        String url = apiUrl + "/user/gatemates";
        Log.d("appdebugNew", "start to get all gatemate");

        // A new Volley queue is built for each call; the noDoorView argument is not read, the list
        // code uses the noDoorText field instead.
        Volley.newRequestQueue(getApplicationContext()).add(new StringRequest(
                Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("appdebugNew", "recive responce");
                        Log.d("appdebugNew", "the responce length is" + response.length());
                        // Snapshot of the stored gates keyed by minor, taken afresh for each
                        // response. When two gates share a minor, the later one wins.
                        localGates.clear();
                        if (Gate.gates != null) {
                            for (Gate g : Gate.gates.values()) {
                                localGates.put(g.getIbeaconMinor(), g);
                            }
                        }
                        try {
                            // everything is ok and we must stop the animation
                            logoImage.setColorFilter(
                                    Color.rgb(215, 255, 255),
                                    PorterDuff.Mode.MULTIPLY);
                            // Parsing the body before touching Gate.gates means a malformed
                            // response leaves the stored gates unchanged, while the list refresh
                            // and log upload below still run.
                            JSONArray resJarray = new JSONArray(response);
                            serverGates.clear();
                            Log.d("appdebugNew", "the responce convert to json array is finished" + resJarray.length());
                            for (int i = 0; i < resJarray.length(); i++) {
                                // Each entry has its own try, so one bad object is skipped and the
                                // rest are still merged.
                                try {
                                    JSONObject vahed = resJarray.getJSONObject(i);
                                    Log.d("appdebugNew", "one object of vahed:" + i);
                                    Gate serverGate = parseGateMate(vahed, gateAdapter);
                                    // Gates whose shared_by mentions "self" stay out of
                                    // serverGates, so a local gate with the same minor is dropped
                                    // in the pruning step unless its role is "local".
                                    if (!serverGate.getSharedBy().contains("self"))
                                        serverGates.put(serverGate.getIbeaconMinor(), serverGate);
                                } catch (Throwable t) {
                                    Log.e("appdebugNew", "i can not parese object:" + i);
                                }
                            }
                            Log.d("appdebugNew", "json ham tamom shod11111");
                            for(String x :localGates.keySet()){
                                Log.d("appdebugNew","chizaiee ke khodam to DB daram:"+x);
                            }
                            // Adds only server gates whose minor is not already known; an existing
                            // local gate with the same minor keeps its stored fields and is not
                            // refreshed from the server.
                            for (String id : serverGates.keySet()) {
                                Log.d("appdebugNew","chizaiee ke vahed gofte:"+id);

                                if (localGates.get(id) == null) {
                                    Log.d("appdebugNew","vahed gofte man nadaram+"+serverGates.get(id).getIbeaconMinor());
                                    // Gate.gates is keyed by uid, so server gates with this fixed
                                    // uid get "%" plus their minor appended, e.g. minor 7 gives
                                    // "UN:KN:OW:N%7", keeping several such gates apart.
                                    if(serverGates.get(id).getUid().equals("UN:KN:OW:N"))
                                    {
                                        Gate newGate=serverGates.get(id);
                                        newGate.setUid(newGate.getUid()+"%"+newGate.getIbeaconMinor());
                                        serverGates.put(id,newGate);
                                    }
                                    localGates.put(id, serverGates.get(id));
                                }
                            }

                            for(String x :localGates.keySet()){
                                Log.d("appdebugNew","chizaiee ke khodam to DB daram:"+x);
                            }

                            // drop gates the server no longer reports, unless they are local doors
                            Iterator<Gate> localIterator = localGates.values().iterator();
                            while (localIterator.hasNext()) {
                                Gate gate = localIterator.next();
                                // Removal goes through the iterator, since removing from the map
                                // inside a for-each would throw ConcurrentModificationException;
                                // e.g. a gate with minor 12 absent from serverGates is removed
                                // unless its role is "local".
                                if(serverGates.get(gate.getIbeaconMinor())==null&&!gate.getRole().equals("local")){
                                    localIterator.remove();
                                }
                            }
                            Set<String> keys = localGates.keySet();
                            // Gate.gates is rebuilt from scratch under each gate's uid; two merged
                            // gates with the same uid collapse to the one put last.
                            Gate.gates.clear();
                            for (String key : keys) {
                                Gate.gates.put(localGates.get(key).getUid(), localGates.get(key));
                                Gate.saveGates(getApplicationContext());

                            }
                            Log.d("appdebugNew", "json ham tamom shod3333");

                            // This save also runs when no gates remain, where the loop above saves
                            // nothing.
                            Gate.saveGates(getApplicationContext());
                            Log.d("appdebugNew", "json ham tamom shod4444");

                        } catch (Throwable t) {
                            Log.e("appdebugNew", "error of this is:" + t.getMessage());
                            Log.e("appdebugNew", "Could not parse malformed JSON");
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (gateAdapter != null) {
                                    gates = gateAdapter.getItems();
                                    gates.clear();
                                    gates.addAll(Gate.gates.values());
                                    gateAdapter.notifyDataSetChanged();
                                }
                                refreshGateList(Gate.gates);
                            }
                        });
                        // After every response, successful parse or not, the stored log entries
                        // are turned into a string and passed to sendLogs with the list view's
                        // context.
                        BaseOpenTheDoorActivity baseOpenTheDoorActivity=new BaseOpenTheDoorActivity();
                        LogStore logStore = new LogStore(getApplicationContext());
                        baseOpenTheDoorActivity.sendLogs(logStore.loadLogs().toString(),gateList.getContext());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures only report a server-supplied message; the gate map stays as it was and
                // the list is not redrawn.
                showRequestError(error);
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The token is read afresh for each request from the private setting_of_man
                // preferences.
                SharedPreferences settings = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
                headers.put("Authorization", "Bearer " + settings.getString("access_token", ""));
                return headers;
            }
        });
    }


    /**
     * Only an error carrying a response body is reported; failures without a networkResponse
     * produce no message.
     */
    public void showRequestError(VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            String responseBody = new String(error.networkResponse.data);
            Log.e("appdebugNew", "error of send user is:" + responseBody);
            try {
                JSONObject res = new JSONObject(responseBody);
                // A toast appears only when the body is a JSON object with user_message; a missing
                // key makes the log line below throw, and the empty catch ends the method quietly.
                if (res.has("user_message")) {
                    Toast.makeText(this, res.getString("user_message"), Toast.LENGTH_LONG).show();
                }
                Log.e("appdebugNew", " the error of vahed is :" + res.getString("user_message"));
            } catch (Throwable t) {
            }
        }
    }


    /**
     * Locks the map passed in, Gate.gates at each call site, while its values are copied into the
     * list.
     */
    protected void refreshGateList(Map<String, Gate> gates) {
        synchronized (gates) {
            if (gates.isEmpty()) {
                // Before the intro ends an empty map changes nothing here;
                // MainActivity.showBottomButtons shows the empty-state text itself at that point.
                if (introFinished) {

                    // Show the explanation text.
                    noDoorText.setVisibility(View.VISIBLE);
                    // Gives this.gates a fresh empty list and reattaches the adapter, which is
                    // still null if no gates were ever shown.
                    this.gates = new ArrayList<>(gates.size());
                    this.gates.addAll(gates.values());
                    Log.d("appdebugNew", "gates is empty:)");

                    gateList.setAdapter(gateAdapter);
                }

            } else {

                // We have at least one gate, so hide the explanation text.
                noDoorText.setVisibility(View.GONE);

                if (gateAdapter != null) {
                    Log.d("appdebugNew", "adapter is ok and start to clear:)" + gates.size());
                    // Reuses the adapter's item list so notifyDataSetChanged redraws the new
                    // contents; row order follows the map's iteration order.
                    this.gates = gateAdapter.getItems();
                    this.gates.clear();
                    this.gates.addAll(gates.values());
                    gateAdapter.notifyDataSetChanged();
                } else {
                    Log.d("appdebugNew", "adapter list is null");
                    this.gates = new ArrayList<>(gates.size());
                    this.gates.addAll(gates.values());
                    // The first non-empty refresh creates the adapter around this.gates, so later
                    // refreshes fill that same list in place.
                    gateAdapter = new GateItemAdapter(this, this.gates);

                    gateList.setAdapter(gateAdapter);
                }
            }
            Log.d("appdebugNew", "it start to get share" + Gate.gates.size());
        }
    }

    /**
     * Reads two hex digits per byte, high digit first, e.g. "1aFF" gives 0x1A and 0xFF (26 and -1
     * as signed bytes). Expects an even length; with an odd one, charAt(i + 1) throws on the last
     * pair and the caller's catch takes over.
     */
    byte[] hexStringToBytes(String s) {
        int len = s.length();
        String upperHex = s.toUpperCase();
        byte[] answer = new byte[len / 2];
        for (int i = 0; i < len; i = i + 2) {
            answer[i / 2] = (byte) ((Character.digit(upperHex.charAt(i), 16) * 16)
                    + Character.digit(upperHex.charAt(i + 1), 16));
        }
        return answer;
    }

    /**
     * Splits on single spaces and returns the third part as an int only when there are exactly
     * three parts, e.g. "a b 4" gives 4, while "a" or "a b c d" give 1; a non-numeric third part
     * throws NumberFormatException.
     */
    int parseThirdNumber(String iconId) {
        String[] iconParts = iconId.split(" ");
        if (iconParts.length == 3) {
            return Integer.parseInt(iconId.split(" ")[2]);
        }
        return 1;
    }

    /**
     * Splits a packed 0xRRGGBB value by division, e.g. 8421504 gives r = 128 (8421504 / 65536),
     * remainder 32896, g = 128, b = 128, a mid gray; Color.rgb adds a fully opaque alpha.
     */
    int toRgbColor(int intColor) {
        int r = intColor / 65536;
        intColor = intColor - (r * 65536);
        int g = intColor / 256;
        intColor = intColor - (g * 256);
        int b = intColor;
        return Color.rgb(r, g, b);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
