/*
 * Tests GateMateActivity2, which opens one stored gate: holding its circle sends a command to the
 * StandInGate for the gate's address, and the outcome shows as the success or error view. It also
 * covers password-locked pins (answered through GetPassword), opening from a notice's intent,
 * finding a uid-only gate by its beacon, access logs, the setting and share buttons, and separate
 * open/close doors. Helpers store the gate in static Gate.gates, open the screen and drive touches
 * and the main looper; every wait is bounded, so a stuck screen shows as a null result.
 */
package com.evvovel.gatemate.OpenTheDoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evvovel.gatemate.OpenTheDoor.log.LogStore;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.SharingPro.GetPassword;
import com.evvovel.gatemate.SharingPro.ListOfAccont;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.StandInGate;
import com.evvovel.gatemate.setting.SettingGatemate;
import com.evvovel.gatemate.util.CryptoUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenGateTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    static final byte[] KEY = "0123456789abcdef".getBytes();

    @Before
    public void setUp() {
        Gate.gates.clear();
        // Gives every MediaPlayer source empty media info so sounds load under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Stores a complete gate under uid and returns it, so a test can change its door type, beacon
     * ids or keys afterwards. Calling it again for the same uid replaces the earlier gate.
     */
    static Gate storeGate(String uid, byte[] pin, String model, String role) {
        Gate gate = new Gate();
        gate.setUid(uid);
        gate.setName("Front gate");
        gate.setColor(0xFF2E7D32);
        gate.setIconId(1);
        gate.setRole(role);
        gate.setPin(pin);
        gate.setModel(model);
        gate.setSerial("GM200012");
        gate.setVerificationCode(new byte[]{1, 2, 3, 4});
        Gate.gates.put(uid, gate);
        return gate;
    }

    /** The key as a share protected by the password stores it: encrypted, then a 0xFF marker. */
    public static byte[] locked(byte[] key, String password) {
        // The password's SHA-256 is cut to its first 16 bytes and used as the key for
        // CryptoUtils.encrypt. Arrays.copyOf to 17 keeps the first 16 bytes of the result and
        // leaves one slot, which is then set to -1, the 0xFF marker.
        byte[] locked = Arrays.copyOf(CryptoUtils.encrypt(Arrays.copyOf(CryptoUtils.sha256(password.getBytes()), 16), key), 17);
        locked[16] = -1;
        return locked;
    }

    /** Touches the circle of a gate whose pin needs a password and answers the prompt with it. */
    public static void typePassword(Activity screen, String password) {
        // The first tap on a locked gate must start GetPassword for a result instead of opening;
        // the reply is delivered as if the user typed the password and confirmed.
        tap(screen, R.id.circle);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GetPassword.class.getName(), asked.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("PASSWORD", password));
    }

    /** Holds the circle like a finger (down, then a small move) and lets the screen run until a result shows (10 s at most). */
    static View holdCircle(Activity screen) {
        View circle = screen.findViewById(R.id.circle);
        long t = SystemClock.uptimeMillis();
        // A down followed 20 ms later by a one-pixel move, with no up, keeps the circle held;
        // result then waits for the outcome.
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 11, 10, 0));
        return result(screen);
    }

    static View result(Activity screen) {
        View success = screen.findViewById(R.id.success), error = screen.findViewById(R.id.error);
        // Up to 100 passes of 100 ms main-looper time; the loop ends as soon as either view is
        // visible.
        for (int i = 0; i < 100 && success.getVisibility() != View.VISIBLE && error.getVisibility() != View.VISIBLE; i++)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Null means neither view showed within the 10 s, which some tests expect, for example
        // when a password is asked first.
        return success.getVisibility() == View.VISIBLE ? success : error.getVisibility() == View.VISIBLE ? error : null;
    }

    /** A finger's tap on the middle of a view (a view that is not clickable ignores it). */
    public static void tap(Activity screen, int id) {
        View v = screen.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Down and up at the view's centre, 50 ms apart, make a click; idling the main looper
        // afterwards runs whatever the click posted.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
    }

    static GateMateActivity2 open(String uid) {
        // Shortcut for the plain case: an intent carrying only gateMateUid, with the screen taken
        // through setup (create, start, resume).
        return open(new Intent(RuntimeEnvironment.getApplication(), GateMateActivity2.class).putExtra("gateMateUid", uid));
    }

    static GateMateActivity2 open(Intent intent) {
        return Robolectric.buildActivity(GateMateActivity2.class, intent).setup().get();
    }

    @Test
    public void holdingTheCircleOpensAProGateAndStoresALog() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        storeGate(ADDRESS, KEY, "Gate Mate Pro", "owner");
        GateMateActivity2 screen = open(ADDRESS);

        assertEquals(R.id.success, holdCircle(screen).getId());
        assertEquals(1, standIn.opened());
        // Command 3 is what the StandInGate received last; the first press on a separate
        // open/close door below receives the same value.
        assertEquals(3, standIn.lastCommand());
        // The door type was never set, so the screen stores the default "Open/Close".
        assertEquals("Open/Close", Gate.gates.get(ADDRESS).getDoorType());
        assertEquals(1, new LogStore(screen).loadLogs().length());
    }

    @Test
    public void aPasswordProtectedPinAsksThePasswordThenOpens() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        // The same locking as locked(), written out.
        byte[] locked = Arrays.copyOf(CryptoUtils.encrypt(Arrays.copyOf(CryptoUtils.sha256("secret".getBytes()), 16), KEY), 17);
        locked[16] = -1;
        storeGate(ADDRESS, locked, "Gate Mate", "owner");
        GateMateActivity2 screen = open(ADDRESS);

        // A locked pin cannot open yet, so holding the circle shows neither view; instead a
        // GetPassword request with code 214 is waiting.
        assertEquals(null, holdCircle(screen));
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GetPassword.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(214, asked.requestCode);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("PASSWORD", "secret"));

        // Once the right password arrives, the decrypted key replaces the locked pin in the gate,
        // so the next press uses KEY directly.
        assertArrayEquals(KEY, Gate.gates.get(ADDRESS).getPin());
        assertEquals(R.id.success, holdCircle(screen).getId());
        assertEquals(1, standIn.opened());
    }

    @Test
    public void theAccessLogKeepsThePhonesNote() throws Exception {
        StandInGate.install(ADDRESS, "GateMate", KEY);
        storeGate(ADDRESS, KEY, "Gate Mate Pro", "owner");
        // The phone number saved in settings must reach the log's description after a successful
        // open.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting_of_man", 0).edit().putString("phone", "+15550001").commit();
        GateMateActivity2 screen = open(ADDRESS);
        assertEquals(R.id.success, holdCircle(screen).getId());
        assertTrue(new LogStore(screen).loadLogs().getJSONObject(0).getString("description").contains("Phone : +15550001"));
    }

    @Test
    public void aWrongPasswordKeepsTheEncryptedPinForTheRightOne() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        byte[] locked = locked(KEY, "secret");
        Gate gate = storeGate(ADDRESS, locked, "Gate Mate", "shared_member");
        gate.setAdminGuestKey(locked); // a shared gate's keys, as the gate list stores them
        gate.setGuestKey("null".getBytes());
        gate.setServerKey("null".getBytes());
        // Built through a controller so this first screen can be paused, stopped and destroyed
        // before a second one opens.
        ActivityController<GateMateActivity2> first = Robolectric.buildActivity(GateMateActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), GateMateActivity2.class).putExtra("gateMateUid", ADDRESS)).setup();
        typePassword(first.get(), "wrong");
        // With the wrong password, the press ends in the error view.
        assertEquals(R.id.error, holdCircle(first.get()).getId());
        Gate.gates.clear();
        // Reloading from storage checks what was saved: the pin is still the locked bytes, not a
        // key made from the wrong password, so the right password can still unlock it.
        Gate.loadGates(first.get());
        assertArrayEquals(locked, Gate.gates.get(ADDRESS).getPin());
        first.pause().stop().destroy();

        GateMateActivity2 screen = open(ADDRESS);
        typePassword(screen, "secret");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the user presses a moment later
        assertEquals(R.id.success, holdCircle(screen).getId());
        assertEquals(1, standIn.opened());
    }

    @Test
    public void aSecondPressThatFailsShowsItsOwnError() {
        StandInGate.install(ADDRESS, "GateMate", KEY);
        storeGate(ADDRESS, KEY, "Gate Mate", "owner");
        GateMateActivity2 screen = open(ADDRESS);
        assertEquals(R.id.success, holdCircle(screen).getId());
        // Lets the first result clear, so the circle takes presses again.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        StandInGate.install(ADDRESS, "GateMate", "fedcba9876543210".getBytes()); // the gate was given another key
        // The stored pin is still KEY while the StandInGate now expects another key, so this
        // second press must fail and show the error view again.
        assertEquals(R.id.error, holdCircle(screen).getId());
    }

    @Test
    public void leavingBeforeTheBeaconIsFoundEndsTheBeaconSearch() {
        StandInGate.install(ADDRESS, "GateMate", KEY).beacon(100, 8, -55); // another gate's beacon
        Gate gate = storeGate("UN:KN:OW:N%1", KEY, "Gate Mate", "shared_admin");
        gate.setIbeaconMajor("100");
        gate.setIbeaconMinor("7");
        ActivityController<GateMateActivity2> screen = Robolectric.buildActivity(GateMateActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), GateMateActivity2.class).putExtra("gateMateUid", "UN:KN:OW:N%1")).setup();
        // The heard beacon does not match the gate's major 100 and minor 7, so the gate is never
        // found and no result shows.
        assertNull(holdCircle(screen.get()));
        screen.pause().stop().destroy();
        // Destroying the screen must leave no scan callback on the LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aNoticesTapOpensAtOnce() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        storeGate(ADDRESS, KEY, "Gate Mate", "owner");
        // "open or not" set to true is the extra a notice's tap carries; the screen then opens
        // without a touch, so result is read directly.
        GateMateActivity2 screen = open(new Intent(RuntimeEnvironment.getApplication(), GateMateActivity2.class)
                .putExtra("gateMateUid", ADDRESS).putExtra("open or not", true));
        assertEquals(R.id.success, result(screen).getId());
        assertEquals(1, standIn.opened());
    }

    @Test
    public void aNoticesTapOnAPasswordGateAsksThePasswordThenOpens() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        storeGate(ADDRESS, locked(KEY, "secret"), "Gate Mate", "owner");
        GateMateActivity2 screen = open(new Intent(RuntimeEnvironment.getApplication(), GateMateActivity2.class)
                .putExtra("gateMateUid", ADDRESS).putExtra("open or not", true));
        // Even when opened from a notice, a locked pin first asks for the password.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GetPassword.class.getName(), asked.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("PASSWORD", "secret"));
        assertEquals(R.id.success, result(screen).getId());
        assertEquals(1, standIn.opened());
    }

    @Test
    public void aWrongKeyShowsTheError() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        storeGate(ADDRESS, "fedcba9876543210".getBytes(), "Gate Mate", "owner");
        GateMateActivity2 screen = open(ADDRESS);

        assertEquals(R.id.error, holdCircle(screen).getId());
        assertEquals(0, standIn.opened());
        assertEquals("The key is Wrong!!!\n please add again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGateSharedWithoutAddressIsFoundByItsBeaconRenamedAndOpened() {
        // The gate stored below has no address, only a uid containing "%", plus beacon ids 100 and
        // 7, which match the first two values passed to this StandInGate's beacon.
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY).beacon(100, 7, -55);
        Gate gate = storeGate("UN:KN:OW:N%1", KEY, "Gate Mate", "shared_admin");
        gate.setIbeaconMajor("100");
        gate.setIbeaconMinor("7");
        GateMateActivity2 screen = open("UN:KN:OW:N%1");

        assertEquals(R.id.success, holdCircle(screen).getId());
        assertEquals(1, standIn.opened());
        // After the open, the gate is stored under the address found through the beacon, and the
        // uid key is gone.
        assertTrue(Gate.gates.containsKey(ADDRESS));
        assertTrue(!Gate.gates.containsKey("UN:KN:OW:N%1"));
    }

    @Test
    public void anUnknownGateClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GateMateActivity2.class).putExtra("gateMateUid", "AA:BB:CC:DD:EE:FF");
        // finish() in onCreate: Android skips the rest of the lifecycle, so only create is driven
        GateMateActivity2 screen = Robolectric.buildActivity(GateMateActivity2.class, intent).create().get();
        assertTrue(screen.isFinishing());
        // The unknown uid is reported in a toast while the screen finishes.
        assertEquals("gate not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingOpensTheGatesSettingsShareNeedsSignInAndIsGreyForAMember() {
        storeGate(ADDRESS, KEY, "Gate Mate", "owner");
        GateMateActivity2 screen = open(ADDRESS);
        // The setting button passes the gate's uid to SettingGatemate as the getMac extra.
        tap(screen, R.id.float_button_setting);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingGatemate.class.getName(), next.getComponent().getClassName());
        assertEquals(ADDRESS, next.getStringExtra("getMac"));

        tap(screen, R.id.float_button_share);
        // Without an access token and the login flag, share only shows a toast and starts nothing.
        assertEquals("please go to setting app and Login", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        RuntimeEnvironment.getApplication().getSharedPreferences("setting_of_man", 0).edit()
                .putString("access_token", "tok-ann").putBoolean("login or sign up", true).commit();
        tap(screen, R.id.float_button_share);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListOfAccont.class.getName(), next.getComponent().getClassName());
        assertEquals(ADDRESS, next.getStringExtra("getMac"));

        // Replaces the stored gate with a shared_member copy and opens a fresh screen for it.
        storeGate(ADDRESS, KEY, "Gate Mate", "shared_member");
        screen = open(ADDRESS);
        // A member's share button is tinted grey with 0xFF888888, and tapping it then starts
        // nothing.
        assertEquals(0xFF888888, screen.findViewById(R.id.float_button_share).getBackgroundTintList().getDefaultColor());
        tap(screen, R.id.float_button_share);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aSeparateOpenCloseDoorTogglesBetweenOpenAndClose() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        storeGate(ADDRESS, KEY, "Gate Mate", "owner").setDoorType("Sep. Open Close");
        GateMateActivity2 screen = open(ADDRESS);
        assertEquals(R.id.success, holdCircle(screen).getId());
        // The first press on this door type sends command 3, the same as the default type.
        assertEquals(3, standIn.lastCommand());

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the result shows 2 s, then the circle is ready again
        assertEquals(R.id.success, holdCircle(screen).getId());
        assertEquals(2, standIn.opened());
        // The second press also opened but sent 12, so consecutive presses on this door type send
        // different commands.
        assertEquals(12, standIn.lastCommand());
    }
}
