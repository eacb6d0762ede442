/*
 * Checks the background beacon notices. With notices switched on, leaving the app (or starting
 * serviceExam2 with extra test=1) starts a BLE scan, and a stored gate whose beacon is heard gets
 * one notification whose tap opens GateMateActivity2 for that gate. The tests run everything on
 * Robolectric's main looper through idle(). They count live scans through the shadow LE scanner
 * and read notices through the shadow NotificationManager. Gate.gates is static and shared, so
 * setUp clears it and stores the gate each test expects first, and tearDown stops scanning so no
 * scan carries into the next test.
 */
package com.evvovel.gatemate.BackGroundBLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;

import com.evvovel.gatemate.MyApplication;
import com.evvovel.gatemate.OpenTheDoor.GateMateActivity2;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.StandInGate;
import com.evvovel.gatemate.setting.SettingApp;

import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BeaconNoticeTest {
    static final String ADDRESS = "C0:FF:EE:00:00:13";
    static final String BACK = "C0:FF:EE:00:00:14";
    MyApplication app;
    NotificationManager manager;
    ShadowNotificationManager notices;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists every notification posted through this manager; the tests call
        // manager.cancelAll() between trips so that size() counts only new notices.
        notices = shadowOf(manager);
        Gate gate = new Gate();
        gate.setUid(ADDRESS);
        gate.setName("Front");
        // Gate.gates is static, so entries left by other test classes are cleared before the
        // single Front gate is stored.
        Gate.gates.clear();
        Gate.gates.put(ADDRESS, gate);
        // Both addresses get a beaconing StandInGate, but only ADDRESS is stored as a gate here;
        // BACK is stored later by storeBackGate, so its beacon can yield no notice until then.
        StandInGate.install(ADDRESS, "GateMate", new byte[16]).beacon(100, 13, -55);
        StandInGate.install(BACK, "GateMate", new byte[16]).beacon(100, 14, -50);
    }

    /** A second gate, stored after the first notice. */
    private static void storeBackGate() {
        Gate gate = new Gate();
        gate.setUid(BACK);
        gate.setName("Back");
        Gate.gates.put(BACK, gate);
    }

    @After
    public void tearDown() {
        app.stopScanning();
    }

    /**
     * Advances the main looper clock by 3 s, running every task posted in that span; scan results
     * and notices are expected to land within it.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /**
     * Number of scan callbacks registered with the default adapter's LE scanner: 0 means nothing
     * is ranging, 1 means one scan is live.
     */
    private int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    /**
     * Expects exactly one notice and checks its title. It then fires the notice's content intent
     * and checks the started activity: GateMateActivity2 for the given address, with "open or not"
     * true so the gate is opened at once.
     */
    private void assertNoticeOpensGate(String name, String address) throws Exception {
        assertEquals(1, notices.size());
        Notification notice = notices.getAllNotifications().get(0);
        assertEquals("I see this is in near of \" " + name + " \" Door", shadowOf(notice).getContentTitle().toString());
        notice.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(GateMateActivity2.class.getName(), open.getComponent().getClassName());
        assertEquals(address, open.getStringExtra("gateMateUid"));
        assertTrue(open.getBooleanExtra("open or not", false));
    }

    @Test
    public void leavingTheAppNearAStoredGatePostsOneNoticeIn300s() throws Exception {
        ActivityController<SettingApp> screen = Robolectric.buildActivity(SettingApp.class).setup();
        screen.get().findViewById(R.id.notification_swt).performClick();
        // TRIM_MEMORY_UI_HIDDEN is what Android sends when the app's UI leaves the screen; the
        // test uses it as the trigger for background ranging.
        screen.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        assertNoticeOpensGate("Front", ADDRESS);

        // back in the app, then away again within 300 s: the gate is seen again, no new notice
        manager.cancelAll();
        screen.pause().stop().restart().resume();
        // Coming back to the screen must stop the scan that the previous trip started.
        assertEquals(0, scans());
        screen.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        assertEquals(1, scans());
        // The Front gate was already noticed on the first trip, so seeing it again posts nothing
        // even though a scan is running.
        assertEquals(0, notices.size());

        // a gate not seen before gets its own notice, which opens that gate; the manager keeps
        // its three beacon layouts over the three trips
        storeBackGate();
        screen.pause().stop().restart().resume();
        screen.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        assertNoticeOpensGate("Back", BACK);
        assertEquals(3, BeaconManager.getInstanceForApplication(app).getBeaconParsers().size());
    }

    @Test
    public void switchOffRangesNothing() {
        ActivityController<SettingApp> screen = Robolectric.buildActivity(SettingApp.class).setup();
        // The notification switch was never clicked in this test, so hiding the UI must start no
        // scan and post no notice.
        screen.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        assertEquals(0, scans());
        assertEquals(0, notices.size());
    }

    @Test
    public void serviceTestOneRangesAndZeroStops() throws Exception {
        // Turns notices on directly in the preferences instead of through SettingApp's switch,
        // since only the service is driven here.
        app.getSharedPreferences("setting_of_man", 0).edit().putBoolean("switch_show_notification", true).commit();
        Intent start = new Intent(app, serviceExam2.class).putExtra("test", 1);
        // The extra test=1 makes the service range; startCommand's second argument is the start
        // id, which rises with each later start.
        ServiceController<serviceExam2> service = Robolectric.buildService(serviceExam2.class, start).create().startCommand(0, 1);
        idle();
        assertNoticeOpensGate("Front", ADDRESS);

        // The same service instance now receives test=0, which must stop its scan.
        service.withIntent(new Intent(app, serviceExam2.class).putExtra("test", 0)).startCommand(0, 2);
        idle();
        assertEquals(0, scans());

        // started again it ranges again; the list now holds only the back gate, whose notice opens it
        Gate.gates.remove(ADDRESS);
        storeBackGate();
        manager.cancelAll();
        service.withIntent(start).startCommand(0, 3);
        idle();
        assertEquals(1, scans());
        assertNoticeOpensGate("Back", BACK);
        service.destroy();
    }
}
