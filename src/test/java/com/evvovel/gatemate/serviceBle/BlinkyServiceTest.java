package com.evvovel.gatemate.serviceBle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.evvovel.gatemate.GateMateActivity;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.StandInGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlinkyServiceTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    static final byte[] KEY = "0123456789abcdef".getBytes();

    /** Holds the circle and waits up to 5 s for the given status view to show. */
    static boolean holdUntilShown(GateMateActivity activity, int statusId) {
        View circle = activity.findViewById(R.id.circle);
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StandInGate.runStartedServices();
            if (activity.findViewById(statusId).getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    @Test
    public void holdingTheCircleOpensTheGateAndAWrongKeyShowsTheError() {
        StandInGate gate = StandInGate.install(ADDRESS, "GateMate", KEY);
        Gate stored = new Gate();
        stored.setUid(ADDRESS);
        stored.setName("Front");
        stored.setPin(KEY);
        Gate.gates.put(ADDRESS, stored);
        StandInGate.serve(BlinkyService.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GateMateActivity.class).putExtra("gateMateUid", ADDRESS);
        ActivityController<GateMateActivity> screen = Robolectric.buildActivity(GateMateActivity.class, intent).setup();
        GateMateActivity activity = screen.get();

        assertTrue(holdUntilShown(activity, R.id.success));
        assertEquals(1, gate.opened());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        stored.setPin("fedcba9876543210".getBytes());
        assertTrue(holdUntilShown(activity, R.id.error));
        assertEquals(1, gate.opened());
        screen.pause().stop().destroy();
    }
}
