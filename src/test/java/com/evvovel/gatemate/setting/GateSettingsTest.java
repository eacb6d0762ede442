/*
 * Builds SettingGatemate and the screens it opens under Robolectric, and checks every edit by
 * reloading the stored gates instead of reading the in-memory map. setUp empties Gate.gates, adds
 * one gate and saves it, so each test starts from the same single stored gate. gate() can add
 * more, but they reach storage only through Gate.saveGates. The delete tests set the network state
 * through the ConnectivityManager shadow and, when online, point the app at an ApiServer through
 * the gatemate.apiUrl system property.
 */
package com.evvovel.gatemate.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evvovel.gatemate.DeviceSettingActivity;
import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.ReadFile.ReadText;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.ApiServer;
import com.evvovel.gatemate.setting.settingGatemate.SettingGatemateColor;
import com.evvovel.gatemate.setting.settingGatemate.SettingGatemateIcon;
import com.evvovel.gatemate.setting.settingGatemate.SettingGatemateName;
import com.evvovel.gatemate.setting.settingGatemate.SettingGatemateType;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Gate settings: rename, icon, colour, door type, delete; the preference screen; the text screen. */
@RunWith(RobolectricTestRunner.class)
public class GateSettingsTest {

    private static final String UID = "C4:7C:8D:6A:11:01";
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Gate.gates.clear();
        gate(UID, "GM200012", "Gate Mate", "Ann");
        Gate.saveGates(app);
    }

    private static Gate gate(String uid, String serial, String model, String sharedBy) {
        Gate gate = new Gate();
        gate.setUid(uid);
        gate.setName("Back gate");
        gate.setColor(0xFF2E7D32);
        gate.setIconId(1);
        gate.setSerial(serial);
        gate.setModel(model);
        gate.setSharedBy(sharedBy);
        gate.setPin(new byte[16]);
        gate.setVerificationCode(new byte[16]);
        gate.setAdminGuestKey(new byte[16]);
        gate.setGuestKey(new byte[16]);
        gate.setServerKey(new byte[16]);
        Gate.gates.put(uid, gate);
        return gate;
    }

    /** The gate as read back from gates.dat. */
    private Gate stored(String uid) {
        // Clearing the map first makes the result come from storage alone, so a gate removed from
        // the file gives null even if memory still held it.
        Gate.gates.clear();
        Gate.loadGates(app);
        return Gate.gates.get(uid);
    }

    private static SettingGatemate settings(String uid) {
        // The gate is chosen by its uid in the "getMac" extra; setup() runs the activity through
        // create, start and resume.
        return Robolectric.buildActivity(SettingGatemate.class,
                new Intent().putExtra("getMac", uid)).setup().get();
    }

    /** Clicks the settings button showing this text and opens the screen it starts. */
    private static <T extends Activity> T open(SettingGatemate from, int text, Class<T> expected) {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its visible label and the first match is clicked; the intent it
        // started is then built into the next screen, so the child sees the same extras.
        from.getWindow().getDecorView().findViewsWithText(found, from.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void renameRefusesEmptyNameWithShakeThenStoresName() {
        SettingGatemateName screen = open(settings(UID), R.string.change_name, SettingGatemateName.class);
        TextView field = screen.findViewById(R.id.row);
        // The current name is only the hint, so clicking next with the field untouched submits an
        // empty name.
        assertEquals("Back gate", field.getHint().toString());
        screen.findViewById(R.id.next_button).performClick();
        assertEquals("name is empty", ShadowToast.getTextOfLatestToast());
        View error = screen.findViewById(R.id.next_button_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // A non-null animation on the error view is how the shake is seen, and the screen must
        // stay open.
        assertTrue(error.getAnimation() != null);
        assertFalse(screen.isFinishing());

        field.setText("Front door");
        screen.findViewById(R.id.next_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Front door", stored(UID).getName());
    }

    @Test
    public void iconChoiceIsStored() {
        SettingGatemateIcon screen = open(settings(UID), R.string.change_icon, SettingGatemateIcon.class);
        screen.findViewById(R.id.home_image).performClick();
        screen.findViewById(R.id.next_button).performClick();
        assertTrue(screen.isFinishing());
        // Clicking home_image selects icon id 4, and that id is what must reach storage.
        assertEquals(4, stored(UID).getIconId());
    }

    @Test
    public void colourChoiceIsStored() {
        SettingGatemateColor screen = open(settings(UID), R.string.change_color, SettingGatemateColor.class);
        // Save stays invisible until a colour is picked.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.save_button).getVisibility());
        screen.findViewById(R.id.orange_circle).performClick();
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(screen.isFinishing());
        // The stored value is the resolved colour of R.color.orange, not its resource id.
        assertEquals(app.getResources().getColor(R.color.orange), stored(UID).getColor());
    }

    @Test
    public void doorTypeIsStored() {
        SettingGatemateType screen = open(settings(UID), R.string.door_type, SettingGatemateType.class);
        screen.findViewById(R.id.radioButton2).performClick();
        screen.findViewById(R.id.next_button).performClick();
        assertTrue(screen.isFinishing());
        // radioButton2 must store the door type text "Sep. Open Close".
        assertEquals("Sep. Open Close", stored(UID).getDoorType());
    }

    @Test
    public void deleteRemovesRoleOnServerAndGateHere() throws Exception {
        // The server knows only the first gate, with its owner and a shared_member role for the
        // second user; the second gate is not in the seed.
        ApiServer api = ApiServer.start("{\"users\":[{\"name\":\"Ann\",\"phone\":\"+15550001\"},"
                + "{\"name\":\"Bob\",\"phone\":\"+15550002\",\"tokens\":[\"tok-bob\"]}],"
                + "\"gates\":[{\"serial\":\"GM200012\",\"owner\":\"+15550001\"}],"
                + "\"roles\":[{\"serial\":\"GM200012\",\"phone\":\"+15550002\",\"role\":\"shared_member\"}]}");
        try {
            System.setProperty("gatemate.apiUrl", api.url());
            // a Wi-Fi-only tablet: no mobile network info at all
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            // The token and phone stored here belong to the user holding the role, so the server
            // accepts that user's removal of the role.
            app.getSharedPreferences("setting_of_man", Context.MODE_PRIVATE).edit()
                    .putString("access_token", "tok-bob").putString("phone", "+15550002").commit();
            // a gate the server does not know ("Not Found") leaves the phone too
            gate("C4:7C:8D:6A:11:02", "GM999999", "Gate Mate", "Ann");
            Gate.saveGates(app);
            for (String uid : new String[] {UID, "C4:7C:8D:6A:11:02"}) {
                SettingGatemate screen = settings(uid);
                screen.findViewById(R.id.delete).performClick();
                // The answer comes over real local HTTP, so the loop alternates main-looper runs
                // with real 50 ms sleeps and gives up after about five seconds.
                for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(50);
                }
                assertEquals(MainActivity.class.getName(),
                        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                assertNull(stored(uid));
            }
            // Only the known gate had a role, and the server's state now lists none.
            assertEquals(0, new JSONObject(api.state()).getJSONArray("roles").length());
        } finally {
            // Stopping the server and clearing the property in finally keeps later tests from
            // using a closed URL.
            api.stop();
            System.clearProperty("gatemate.apiUrl");
        }
    }

    @Test
    public void deleteOfflineRemovesOnlyLocalNonProGate() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile reported as disconnected is what makes the app see no internet here.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        gate("C4:7C:8D:6A:11:03", "GM300001", "Gate Mate Pro", "local");
        gate("C4:7C:8D:6A:11:04", "GM300002", "Gate Mate", "local");
        Gate.saveGates(app);

        // The server-shared gate from setUp and the local Pro gate both need the network, so
        // offline their delete is refused with a toast and the screen stays.
        for (String uid : new String[] {UID, "C4:7C:8D:6A:11:03"}) {
            SettingGatemate screen = settings(uid);
            screen.findViewById(R.id.delete).performClick();
            assertEquals("you do not have access internet :(", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
        // A "local" gate whose model is plain "Gate Mate" is deleted without the network, and the
        // other gates stay.
        SettingGatemate screen = settings("C4:7C:8D:6A:11:04");
        screen.findViewById(R.id.delete).performClick();
        assertTrue(screen.isFinishing());
        assertNull(stored("C4:7C:8D:6A:11:04"));
        assertTrue(Gate.gates.containsKey(UID));
    }

    @Test
    public void preferenceScreenRenamesAndDeletesGate() {
        // clear() calls listeners with a null key here, as on Android 11+ for apps that target it
        DeviceSettingActivity prefs = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("gateMateUid", UID)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("CH_NAME")).setText("Front door");
        // Leaving with back must have written the edited name into the stored gate.
        prefs.onBackPressed();
        assertTrue(prefs.isFinishing());
        assertEquals("Front door", stored(UID).getName());

        // left without an edit: later preference writes no longer reach the gate
        ActivityController<DeviceSettingActivity> left = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("gateMateUid", UID)).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CH_NAME", "Stale").commit();
        assertEquals("Front door", Gate.gates.get(UID).getName());

        prefs = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("gateMateUid", UID)).setup().get();
        fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("BTN_DEL")).setValue("delete");
        assertNull(stored(UID));

        prefs = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("gateMateUid", "no-such-gate")).setup().get();
        // An unknown uid gives the gate_not_found toast and closes the screen.
        assertEquals(prefs.getString(R.string.gate_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void textScreenShowsAssetLines() {
        ReadText screen = Robolectric.buildActivity(ReadText.class).setup().get();
        String text = ((TextView) screen.findViewById(R.id.t)).getText().toString();
        // Each line shown ends with a newline, and only the start is checked, so the text may hold
        // more lines.
        assertTrue(text.startsWith("GateMate text test\nline two\n"));
    }
}
