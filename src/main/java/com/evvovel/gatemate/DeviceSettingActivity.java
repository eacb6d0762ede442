/*
 * Edits the settings of one gate, found in Gate.gates by the uid passed in the launching intent.
 * onCreate looks the gate up, clears the default shared preferences and registers this activity as
 * their change listener. The fragment then shows the preference screen, and each edit arrives in
 * onSharedPreferenceChanged, which updates the gate object directly and marks it changed. Pressing
 * back saves every gate only if something changed. Deleting saves at once and returns to
 * MainActivity.
 */
package com.evvovel.gatemate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import com.evvovel.gatemate.data.Gate;

public class DeviceSettingActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The entry from Gate.gates, edited in place. It stays null when the uid is missing or
     * unknown.
     */
    private Gate gate = null;
    /**
     * Set only when an edit is accepted. It decides whether pressing back writes the gates out.
     */
    private boolean changed = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The listener is unregistered after saving, so later preference writes no longer reach
        // this gate.
        if(changed) {
            Gate.saveGates(getApplicationContext());
            gate = null;
            Log.v("BOZ", "NULL");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.unregisterOnSharedPreferenceChangeListener(this);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here covers exits that skip the back-press path, such as the delete branch
        // or an unknown gate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new DeviceSettingFragment()).commit();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);


        gate = null;
        // A missing extra or a uid with no entry in Gate.gates falls through to the toast and
        // finish below.
        String uid = getIntent().getStringExtra("gateMateUid");
        Log.v("BOZ", String.valueOf(uid));
        if(uid != null) {
            gate = Gate.gates.get(uid);
            if (gate != null) {
                // Default preferences are shared by every gate, so they are cleared before editing
                // this one, and only then is this screen told of changes. changed starts false so
                // nothing is saved until an edit is accepted.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.clear();
                editor.commit();
                preferences.registerOnSharedPreferenceChangeListener(this);
                changed = false;
                return;
            }
        }
        Toast.makeText(this, R.string.gate_not_found, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys containing "SW_" are stored as booleans and the rest as strings. Reading one with
        // the other getter would throw ClassCastException.
        Boolean switchValue = false;
        String value = "";
        if(key.contains("SW_")) {
            switchValue = sharedPreferences.getBoolean(key, false);
        } else {
            value = sharedPreferences.getString(key, "default");
        }

        // Keys not listed leave what at -1. Codes with no case in the second switch change
        // nothing.
        int what = -1;
        switch (key) {
            case "CH_NAME":
                what = 0;
                break;
            case "CH_ICON":
                what = 1;
                break;
            case "CH_COLOR":
                what = 2;
                break;
            case "SW_AUTO_OPEN":
                what = 3;
                break;
            case "SW_AUTO_CLOSE":
                what = 4;
                break;
            case "SW_NOTIF":
                what = 5;
                break;
            case "BTN_DEL":
                what = 6;
                break;
        }
        switch (what) {
            case 0: //Name change
                // An empty name is ignored, so the old name stays.
                if(value.length() > 0)
                {
                    gate.setName(value);
                    changed = true;
                }
                break;
            case 1: //Icon change
                // Only 2 through 9 are accepted, stored one lower. For example, "5" becomes icon
                // id 4.
                int newIconId = Integer.parseInt(value);
                if(newIconId > 1 && newIconId < 10)
                {
                    gate.setIconId(newIconId - 1);
                    changed = true;
                }
                break;
            case 2: //Colors change
                try {
                    int newColorId = Integer.parseInt(value);
                    // Only negative ints are accepted, which opaque ARGB colors are; for example,
                    // 0xFFFF0000 is -65536. Text that won't parse is caught and ignored.
                    if(newColorId < 0)
                    {
                        gate.setColor(newColorId);
                        changed = true;
                    }
                }
                catch (Exception e) {
                }
                break;
            case 5: //Notification change
                break;
            case 6: //Delete gate
                // The gate is removed by uid and saved immediately rather than on back.
                // MainActivity is then opened and this screen closes.
                Gate.gates.remove(gate.getUid());

                Gate.saveGates(getApplicationContext());
                startActivity(new Intent(this, MainActivity.class));
                finish();

                break;
        }
        Log.i("BOZ", key);
    }

    public static class DeviceSettingFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            Log.d("safajon", "I comming to setting Activity");
            super.onCreate(savedInstanceState);
            // The keys in this XML must match the strings handled in onSharedPreferenceChanged.
            addPreferencesFromResource(R.xml.device_setting);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            view.setBackground(getResources().getDrawable(R.drawable.bg));
            return view;
        }
    }


}
