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
    MyApplication app;
    NotificationManager manager;
    ShadowNotificationManager notices;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notices = shadowOf(manager);
        Gate gate = new Gate();
        gate.setUid(ADDRESS);
        gate.setName("Front");
        Gate.gates.clear();
        Gate.gates.put(ADDRESS, gate);
        StandInGate.install(ADDRESS, "GateMate", new byte[16]).beacon(100, 13, -55);
    }

    @After
    public void tearDown() {
        app.stopScanning();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    private void assertNoticeOpensGate() throws Exception {
        assertEquals(1, notices.size());
        Notification notice = notices.getAllNotifications().get(0);
        assertEquals("I see this is in near of \" Front \" Door", shadowOf(notice).getContentTitle().toString());
        notice.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(GateMateActivity2.class.getName(), open.getComponent().getClassName());
        assertEquals(ADDRESS, open.getStringExtra("gateMateUid"));
        assertTrue(open.getBooleanExtra("open or not", false));
    }

    @Test
    public void leavingTheAppNearAStoredGatePostsOneNoticeIn300s() throws Exception {
        ActivityController<SettingApp> screen = Robolectric.buildActivity(SettingApp.class).setup();
        screen.get().findViewById(R.id.notification_swt).performClick();
        screen.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        assertNoticeOpensGate();

        // back in the app, then away again within 300 s: the gate is seen again, no new notice
        manager.cancelAll();
        screen.pause().stop().restart().resume();
        assertEquals(0, scans());
        screen.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        assertEquals(1, scans());
        assertEquals(0, notices.size());
    }

    @Test
    public void switchOffRangesNothing() {
        ActivityController<SettingApp> screen = Robolectric.buildActivity(SettingApp.class).setup();
        screen.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        assertEquals(0, scans());
        assertEquals(0, notices.size());
    }

    @Test
    public void serviceTestOneRangesAndZeroStops() throws Exception {
        app.getSharedPreferences("setting_of_man", 0).edit().putBoolean("switch_show_notification", true).commit();
        Intent start = new Intent(app, serviceExam2.class).putExtra("test", 1);
        ServiceController<serviceExam2> service = Robolectric.buildService(serviceExam2.class, start).create().startCommand(0, 1);
        idle();
        assertNoticeOpensGate();

        service.withIntent(new Intent(app, serviceExam2.class).putExtra("test", 0)).startCommand(0, 2);
        idle();
        assertEquals(0, scans());
        service.destroy();
    }
}
