/*
 * Checks that MainActivity merges the gates saved on the phone with the signed-in user's gates
 * from the ApiServer seeded with SEED. It also checks that stored access logs are uploaded and
 * that the server's error message is shown. setUp starts the server, points the app at it through
 * the gatemate.apiUrl system property and saves two local gates. Each test signs in by writing an
 * access token into the setting_of_man preferences, builds MainActivity and polls with waitFor,
 * because answers arrive from network threads. Gate.saveGates and loadGates move the static
 * Gate.gates to and from storage, which lets the tests check what was persisted.
 */
package com.evvovel.gatemate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.evvovel.gatemate.OpenTheDoor.log.LogEntry;
import com.evvovel.gatemate.OpenTheDoor.log.LogStore;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.ApiServer;

import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's gate list merged with the user's gates on the door-service API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GateListTest {

    /**
     * The gatemate_setting object shared by both seeded gates. It ends with a comma and no closing
     * brace because SEED appends macAddress or uid, minor and Name after it and then closes it.
     */
    private static final String SETTING = "{'major':4247,'Color':16711680,'Icon':'Door Icon 2','guestKey':'0011','VerficationCode':'a1b2',"
            + "'setting':{'doubleTapMode':false,'autoClose':false,'needTouchID':false,'autoModeRange':1,'needPinCode':false,"
            + "'autoOpen':false,'pulseTime':1,'doorType':'Open/Close','closeAfter':0,'pushNotification':false},";
    /**
     * Written with single quotes for readability and turned into JSON by the replace at the end.
     * The first user holds a token and is given GM1 as shared_member and GM2 as shared_admin,
     * while both gates belong to the second user. GM1 carries a macAddress and GM2 only a uid,
     * which is what the key checks in the first test rely on.
     */
    private static final String SEED = ("{'users':[{'name':'Ann','phone':'+15550001','password':'pw1','tokens':['tok-ann']},"
            + "{'name':'Bob','phone':'+15550002','password':'pw2'}],"
            + "'gates':[{'serial':'GM1','owner':'+15550002','gatemate_setting':" + SETTING + "'macAddress':'C47C8D6A2201','minor':21,'Name':'Office'}},"
            + "{'serial':'GM2','owner':'+15550002','gatemate_setting':" + SETTING + "'uid':'UN:KN:OW:N','minor':22,'Name':'Garden'}}],"
            + "'roles':[{'serial':'GM1','phone':'+15550001','role':'shared_member'},{'serial':'GM2','phone':'+15550001','role':'shared_admin'}]}")
            .replace('\'', '"');

    private MyApplication app;
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        api = ApiServer.start(SEED);
        System.setProperty("gatemate.apiUrl", api.url());
        Gate.gates.clear();
        // Front gate is a local gate and must survive the merge; Old shed is a shared gate the
        // server no longer lists, so it must be dropped.
        store("C4:7C:8D:6A:11:01", "Front gate", "local", "7");
        store("C4:7C:8D:6A:11:09", "Old shed", "shared_member", "99");
        // Saved so that the activity, and the loadGates calls in the tests, start from these two
        // gates.
        Gate.saveGates(app);
    }

    @After
    public void tearDown() {
        api.stop();
        // Cleared so that a later test class does not reach a stopped server.
        System.clearProperty("gatemate.apiUrl");
    }

    private static void store(String uid, String name, String role, String minor) {
        Gate gate = new Gate();
        gate.setUid(uid);
        gate.setName(name);
        gate.setRole(role);
        gate.setIbeaconMinor(minor);
        byte[] key = new byte[16];
        gate.setPin(key); gate.setVerificationCode(key); gate.setAdminGuestKey(key); gate.setGuestKey(key); gate.setServerKey(key);
        Gate.gates.put(uid, gate);
    }

    private void signIn(String token) {
        app.getSharedPreferences("setting_of_man", 0).edit().putString("access_token", token).commit();
    }

    /** Runs the main looper (the list's intro, then Volley's answers) until done, at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass runs 100 ms of main-looper time, then sleeps 50 ms of real time so the network
        // threads can answer. 200 passes give about 10 s of real sleep. The final assertTrue fails
        // the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static TreeSet<String> names(Iterable<Gate> gates) {
        TreeSet<String> names = new TreeSet<>();
        for (Gate g : gates) names.add(g.getName());
        return names;
    }

    @Test
    public void serverGatesJoinStoredOnesAndDroppedSharedGateGoes() throws Exception {
        signIn("tok-ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        // Three rows are expected: Front gate kept, Office and Garden added, Old shed removed.
        // Polling on the count avoids reading a half-filled list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ListAdapter adapter = list.getAdapter();
        TreeSet<String> shown = new TreeSet<>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(((Gate) adapter.getItem(i)).getName());
        assertEquals("[Front gate, Garden, Office]", shown.toString());
        // A gate with only a uid is keyed by that uid, a "%" and its minor: uid UN:KN:OW:N with
        // minor 22 becomes UN:KN:OW:N%22.
        assertTrue(Gate.gates.containsKey("UN:KN:OW:N%22"));
        // A gate with a macAddress is keyed by it in colon form, its twelve hex digits split into
        // pairs joined by colons.
        assertTrue(Gate.gates.containsKey("C4:7C:8D:6A:22:01"));
        // The seed's VerficationCode string is read as hex, so "a1b2" becomes the two bytes 0xa1,
        // 0xb2.
        assertArrayEquals(new byte[] {(byte) 0xa1, (byte) 0xb2}, Gate.gates.get("C4:7C:8D:6A:22:01").getVerificationCode());

        // Reloading from storage after clearing the map proves that the merged list was saved, not
        // just held in memory.
        Gate.gates.clear();
        Gate.loadGates(app);
        assertEquals("[Front gate, Garden, Office]", names(Gate.gates.values()).toString());
    }

    @Test
    public void backOnTheListARemovedLocalGateStaysGoneAndADeniedPromptIsNotRepeated() throws Exception {
        // a stored gate without a door type (as setUp saved them) keeps its role and gets the default
        Gate.gates.clear();
        Gate.loadGates(app);
        assertEquals("shared_member", Gate.gates.get("C4:7C:8D:6A:11:09").getRole());
        assertEquals("Open/Close", Gate.gates.get("C4:7C:8D:6A:11:09").getDoorType());

        signIn("tok-ann");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Takes the permission request the list made on start and answers it with request code
        // 214, denying both permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        screen.get().onRequestPermissionsResult(214, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // the local gate is deleted on another screen; back on the list, the gates are fetched again
        Gate.gates.remove("C4:7C:8D:6A:11:01");
        Gate.saveGates(app);
        // Pausing and resuming brings the user back to the list, which fetches the gates again.
        screen.pause().resume();
        ImageView logo = screen.get().findViewById(R.id.logo_image);
        // The test treats this tint on the logo as the sign that the second fetch has been
        // answered.
        PorterDuffColorFilter answered = new PorterDuffColorFilter(Color.rgb(215, 255, 255), PorterDuff.Mode.MULTIPLY);
        waitFor(() -> answered.equals(logo.getColorFilter()));
        // Only Office and Garden remain: the merge does not bring back the deleted local gate.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(Gate.gates.containsKey("C4:7C:8D:6A:11:01"));
        // The same request object means no new permission prompt followed the denial.
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void storedLogsAreClearedOnceTheServerTookThem() throws Exception {
        signIn("tok-ann");
        LogStore logs = new LogStore(app);
        // One stored log for GM1; opening MainActivity should send it and empty the store.
        logs.addLog(new LogEntry("GM1", "unknown", "1", 1700000000L, "0", "phone", "note", "+15550002", "shared_member"));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> logs.loadLogs().length() == 0);
        // The server's state must now hold the log under gatemate_serial, which shows the store
        // emptied because the upload went through.
        assertTrue(api.state().contains("\"gatemate_serial\":\"GM1\""));
    }

    @Test
    public void errorWithUserMessageShowsToast() throws Exception {
        // No seeded user has this token, so the server rejects it and the test expects the
        // server's message as a toast.
        signIn("expired-token");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unauthenticated: please sign in again", ShadowToast.getTextOfLatestToast());
    }
}
