/*
 * Tests the BLE layer under Robolectric against gates set up with StandInGate.install, and idle()
 * advances the paused main looper so that queued callbacks run. Events turns GateMateCallback
 * calls into short strings, and each test checks that list or the gate's counters. The first test
 * scans, reads the info through AddGateMateViewModel, then opens with the right key and with a
 * wrong one; the second reuses one GateMateConnection for two key collections; the third connects
 * where no gate answers.
 */
package com.evvovel.gatemate.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.evvovel.gatemate.AddGateMateSenario.connection.AddGateMateViewModel;
import com.evvovel.gatemate.bluetooth.ScannedDevice;
import com.evvovel.gatemate.host.StandInGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GateMateConnectionTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    static final byte[] KEY = "0123456789abcdef".getBytes();

    /** Records what a connection reports. */
    static class Events implements GateMateCallback {
        /**
         * Only the callbacks the tests assert on add entries, so a whole-list comparison covers
         * connect, finish, blocks, info, disconnect, loss and errors and nothing else.
         */
        final List<String> seen = new ArrayList<>();
        public void onBlocksReceived(List<byte[]> blocks) { seen.add("blocks " + blocks.size()); }
        public void onFinished(boolean successful) { seen.add("finished " + successful); }
        public void onInfoReceived(String[] info) { seen.add("info"); }
        public void onLedChanged(boolean ledState) { }
        public void onDeviceConnecting(BluetoothDevice device) { }
        public void onDeviceConnected(BluetoothDevice device) { seen.add("connected"); }
        public void onDeviceDisconnected(BluetoothDevice device) { seen.add("disconnected"); }
        public void onConnectionLost(BluetoothDevice device) { seen.add("lost"); }
        public void onError(BluetoothDevice device, String message, int errorCode) { seen.add("error " + errorCode); }
        public void onDeviceTimeout(BluetoothDevice device) { }
        public void onServicesDiscovered(BluetoothDevice device) { }
        public void onDeviceReady(BluetoothDevice device) { }
        public void onDeviceRemoved(BluetoothDevice device) { }
        public void onBondingStarted(BluetoothDevice device) { }
        public boolean shouldAutoConnect(BluetoothDevice device) { return false; }
        public void onInitializing(BluetoothDevice device, boolean retry) { }
        public void onRssiRead(BluetoothDevice device, int rssi) { }
    }

    /**
     * Moves the Robolectric main-looper clock forward by this many milliseconds and runs what
     * falls due, so delayed work such as scan stops or timeouts happens without real waiting.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the gate in state 1 with the given key; returns what the connection reported. */
    static List<String> open(BluetoothDevice device, byte[] key) {
        Events events = new Events();
        GateMateConnection connection = new GateMateConnection(RuntimeEnvironment.getApplication());
        connection.setListener(events);
        connection.setState(1);
        // The 3 set here is what the first test later reads back as gate.lastCommand().
        connection.setNonceSuffix(3);
        connection.onNonceReceived(key);
        connection.connect(device);
        idle(1000);
        // The list is returned live, so idling after open() returns can still add to it, as the
        // absent-gate test does.
        return events.seen;
    }

    @Test
    public void scanReadsInfoAndProvesTheKey() {
        StandInGate gate = StandInGate.install(ADDRESS, "GateMate", KEY)
                .info("Evvovel", "Gate Mate Pro", "GM200012", "2.1");
        // A second gate with another name and address must not be reported, so BleScanner keeps
        // only the address it was given.
        StandInGate.install("C0:FF:EE:00:00:02", "Other", KEY);
        Application app = RuntimeEnvironment.getApplication();

        List<ScannedDevice> found = new ArrayList<>();
        new BleScanner(app, ADDRESS, found::add).startScan();
        idle(500);
        assertEquals(1, found.size());
        assertEquals(ADDRESS, found.get(0).getAddress());
        // Within the half second the scanner has also removed its own scan callback.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        AddGateMateViewModel model = new AddGateMateViewModel(app);
        model.writeCommand(2);
        model.connectGateMate(found.get(0));
        idle(1000);
        assertArrayEquals(new String[]{"Evvovel", "Gate Mate Pro", "GM200012", "2.1"}, model.characteristics);

        // The right key finishes true and opens once; the wrong key finishes false and the open
        // count stays 1, so a failed proof must not reach the gate.
        assertTrue(open(found.get(0).getDevice(), KEY).contains("finished true"));
        assertEquals(1, gate.opened());
        assertEquals(3, gate.lastCommand());
        assertTrue(open(found.get(0).getDevice(), "fedcba9876543210".getBytes()).contains("finished false"));
        assertEquals(1, gate.opened());
    }

    @Test
    public void aSecondKeyCollectionOnOneConnectionGetsOnlyItsOwnFourBlocks() {
        StandInGate gate = StandInGate.install(ADDRESS, "GateMate", KEY);
        Events events = new Events();
        GateMateConnection connection = new GateMateConnection(RuntimeEnvironment.getApplication());
        connection.setListener(events);
        // Both runs use the same GateMateConnection, and the expected list has "blocks 4" each
        // time, not 8 the second time, so blocks from one run must not carry into the next.
        for (int run = 0; run < 2; run++) {
            connection.setState(3);
            connection.onNonceReceived(KEY);
            connection.connect(gate.device());
            idle(1000);
            connection.sendCounterFrame(2);
            idle(1000);
            connection.disconnect();
            idle(1000);
        }
        assertEquals("[connected, finished true, blocks 4, disconnected, connected, finished true, blocks 4, disconnected]",
                events.seen.toString());
    }

    @Test
    public void missingGateEndsInErrorAndDisconnect() {
        StandInGate.absent(ADDRESS);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        List<String> seen = open(device, KEY);
        // The extra five simulated seconds let the error and the disconnect arrive; the list must
        // hold nothing else, not even "connected".
        idle(5000);
        assertEquals("[error 133, disconnected]", seen.toString());
    }
}
