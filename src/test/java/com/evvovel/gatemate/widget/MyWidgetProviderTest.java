/*
 * Taps the widget of MyWidgetProvider under Robolectric and follows what it shows while the work
 * it starts runs. tapWidget stores a gate with the given pin, replaces the provider receiver with
 * a new one, creates a widget and clicks it. It then samples the status text every 100 ms of
 * simulated time for 12 s and keeps only the changes. Started services are run through
 * StandInGate.runStartedServices(), and the static fields carry the start count and widget to the
 * assertions.
 */
package com.evvovel.gatemate.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.StandInGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    static final byte[] KEY = "0123456789abcdef".getBytes();

    /**
     * Services that the tap started and that were run; a successful tap must start exactly one.
     */
    static int starts;
    static ShadowAppWidgetManager widgets;
    static int id;

    /** Adds the widget for a stored gate with this pin, taps it and returns the texts it showed over 12 s. */
    static List<String> tapWidget(byte[] pin) {
        starts = 0;
        Gate stored = new Gate();
        stored.setUid(ADDRESS);
        stored.setPin(pin);
        Gate.gates.put(ADDRESS, stored);
        // Robolectric made the manifest's provider at start, before the gate was stored; a device
        // makes one per broadcast.
        Application app = RuntimeEnvironment.getApplication();
        List<BroadcastReceiver> old = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof MyWidgetProvider) old.add(w.broadcastReceiver);
        // The receivers are collected first and only then unregistered, so the registered list is
        // not changed while it is being iterated.
        for (BroadcastReceiver receiver : old) app.unregisterReceiver(receiver);
        app.registerReceiver(new MyWidgetProvider(), new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        widgets.getViewFor(id).findViewById(R.id.imageView22).performClick();
        List<String> texts = new ArrayList<>();
        // 120 samples of 100 ms make the 12 simulated seconds.
        for (int i = 0; i < 120; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            starts += StandInGate.runStartedServices();
            String text = ((TextView) widgets.getViewFor(id).findViewById(R.id.textView22)).getText().toString();
            // A text that stays the same over many samples is recorded once, so the list is the
            // sequence of distinct messages.
            if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) texts.add(text);
        }
        return texts;
    }

    @Test
    public void tapNearAGateOpensIt() {
        StandInGate gate = StandInGate.install(ADDRESS, "GateMate", KEY);
        List<String> texts = tapWidget(KEY);
        assertTrue(texts.toString(), texts.contains("I See And start to Open!"));
        assertTrue(texts.toString(), texts.contains("Finished :)"));
        assertEquals(1, gate.opened());
        // One start and one connection show that a successful tap neither retries nor reconnects.
        assertEquals(1, starts);
        assertEquals(1, gate.connections());

        // the run is over: the provider no longer follows the service's broadcasts
        String shown = ((TextView) widgets.getViewFor(id).findViewById(R.id.textView22)).getText().toString();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_ERROR"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(shown, ((TextView) widgets.getViewFor(id).findViewById(R.id.textView22)).getText().toString());
    }

    @Test
    public void tapWithNoGateNearSaysSo() {
        List<String> texts = tapWidget(KEY);
        // No gate is installed at the address in this test, so the widget is expected to say it
        // sees nothing.
        assertTrue(texts.toString(), texts.contains("I Do not See!"));
    }

    @Test
    public void tapNearAGateWhosePinIsStillLockedByItsPasswordSaysRetry() {
        StandInGate gate = StandInGate.install(ADDRESS, "GateMate", KEY);
        // The pin is the gate's 16-byte key plus one extra byte of -1, 17 bytes in all; such a pin
        // must end in the retry message and no open.
        byte[] locked = Arrays.copyOf(KEY, 17);
        locked[16] = -1;
        List<String> texts = tapWidget(locked);
        assertTrue(texts.toString(), texts.contains("I have Problem Please Retry :("));
        assertEquals(0, gate.opened());
    }
}
