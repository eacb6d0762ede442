/*
 * Drives the older GateMateActivity: holding its circle view should open the gate through a bound
 * service. The service's start is run by StandInGate.runStartedServices inside the polling loop.
 * Each test installs a StandInGate for ADDRESS with KEY, stores an owner gate with some pin, and
 * reads the outcome from which of the success or error views becomes visible.
 */
package com.evvovel.gatemate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.StandInGate;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** GateMateActivity opens a gate through the bound BlinkyService and its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class GateMateActivityTest {
    static final String ADDRESS = "C0:FF:EE:00:00:03";
    static final byte[] KEY = "0123456789abcdef".getBytes();

    @Before
    public void setUp() {
        Gate.gates.clear();
        // Gives every MediaPlayer source empty media info, so a sound the screen plays does not
        // throw under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Service starts counted by the last holdCircle call; it is reset at the start of each call,
     * so it reflects one press only.
     */
    static int starts;

    /**
     * Stores an owner gate with the given pin, opens the screen for it and presses the circle with
     * a single ACTION_DOWN and no release. It then polls up to 100 times with 100 ms of looper
     * time each (10 s), running started services on every pass. It returns R.id.success,
     * R.id.error, or 0 if neither view showed.
     */
    static int holdCircle(byte[] pin) {
        starts = 0;
        Gate gate = new Gate();
        gate.setUid(ADDRESS);
        gate.setName("Back gate");
        gate.setRole("owner");
        gate.setPin(pin);
        Gate.gates.put(ADDRESS, gate);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GateMateActivity.class).putExtra("gateMateUid", ADDRESS);
        GateMateActivity screen = Robolectric.buildActivity(GateMateActivity.class, intent).setup().get();
        long t = SystemClock.uptimeMillis();
        screen.findViewById(R.id.circle).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        View success = screen.findViewById(R.id.success), error = screen.findViewById(R.id.error);
        for (int i = 0; i < 100 && success.getVisibility() != View.VISIBLE && error.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            starts += StandInGate.runStartedServices();
        }
        return success.getVisibility() == View.VISIBLE ? R.id.success : error.getVisibility() == View.VISIBLE ? R.id.error : 0;
    }

    @Test
    public void holdingTheCircleOpensTheGateThroughTheService() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        assertEquals(R.id.success, holdCircle(KEY));
        assertEquals(1, standIn.opened());
        // Exactly one service start and one connection, so the press did not start the service
        // twice.
        assertEquals(1, starts);
        assertEquals(1, standIn.connections());
    }

    @Test
    public void aWrongKeyShowsTheError() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        assertEquals(R.id.error, holdCircle("fedcba9876543210".getBytes()));
        assertEquals(0, standIn.opened());
        // The pin does not match the gate's key, so nothing opens and the retry toast shows.
        assertTrue(ShadowToast.showedToast("Please try Again  :("));
    }

    @Test
    public void withBluetoothOffHoldingTheCircleAsksToTurnItOn() {
        StandInGate standIn = StandInGate.install(ADDRESS, "GateMate", KEY);
        BluetoothAdapter.getDefaultAdapter().disable();
        // With the adapter off, the press fails before any connection and the latest toast asks to
        // turn Bluetooth on.
        assertEquals(R.id.error, holdCircle(KEY));
        assertEquals("Please Turn On Bluetooth ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, standIn.connections());
    }
}
