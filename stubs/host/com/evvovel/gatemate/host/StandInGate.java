/*
 * Stands in for a GateMate gate (Bluetooth LE hardware, which can't be had here), on Robolectric's
 * Bluetooth shadows. Host side only: set up by tests or the start program, never by app code.
 *
 * Usage (Robolectric test, main looper paused as usual):
 *   StandInGate gate = StandInGate.install("C0:FF:EE:00:00:01", "GateMate", key16);  // Bluetooth on
 *   gate.info("Evvovel", "Gate Mate", "GM200012", "1.0")   // 2A29, 2A24, 2A25, 2A26 (these are defaults)
 *       .beacon(100, 7, -55)                              // iBeacon major, minor and the scan rssi
 *       .guest(guestPin16, serverKey)                     // also accept a guest's answer (see below)
 *       .blocks(b0, b1, b2, b3);                          // Pro key blocks (default: 16 x (i+1))
 *   StandInGate.absent("C0:FF:EE:00:00:09");  // a gate that is not there: no name, and a connection
 *                                             // attempt ends after 3 s in status 133, disconnected
 *   StandInGate.runStartedServices();  // onStartCommand once for each startService the app made
 *                                      // since; as on a phone, one instance per service class,
 *                                      // created on its first start or bind (ShadowServiceStarts)
 *   gate.opened()       // answers accepted so far;  gate.lastCommand() last byte of the last one
 *   gate.connections()  // connections made to the gate
 *
 * install also drops receivers that earlier tests left in the process-wide LocalBroadcastManager.
 * Install before a scan starts: Robolectric's scanner reports known devices when a scan starts.
 * To scans the gate shows a scan record with the service UUIDs 0x1804 and
 * 00001523-1212-efde-1523-785feabcd123, its name and an iBeacon frame (Apple 0x004C, 02 15,
 * uuid ce9a7365-6d1d-41fa-b973-9079737c160e, major, minor, tx -59).
 *
 * GATT, one fresh table and a fresh 16-byte challenge per connection:
 *   main 00002530-1212-EFDE-1523-785FEF13D123:
 *     ...15 result  (notify, indicate)  results: "Successful" or "Wrong key"
 *     ...13 answer  (write)             the 17-byte answer
 *     ...12 nonce   (read, notify)      subscribing to notifications sends the challenge
 *     ...17 counter (write, indicate)   a frame {i, 0...} (i = 2..5) sends key block i-2
 *   device information 0x180A: 2A29, 2A24, 2A25, 2A26 (read, notify; subscribing sends the text)
 * A connection's events and the gate's answers arrive through the main looper.
 * The gate accepts an answer whose first 16 bytes are d[i+8] ^ d[(i+24)%32] with
 * d = SHA-256(AES-ECB(key, challenge)); with guest(pin, serverKey) also with
 * d = SHA-256(AES-ECB(pin, ApiServer.accessAnswer(serverKey, challenge))). The 17th byte is the
 * command (kept as lastCommand).
 */
package com.evvovel.gatemate.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fakes one gate per Bluetooth address on Robolectric's shadows. install names the device,
 * publishes a scan result and sets a connection interceptor, so each connectGatt runs accept,
 * which builds a Link. The Link takes the place of the app's GattCallback, passes every event on
 * to it, and answers descriptor and characteristic writes by posting replies to the main looper;
 * replies are dropped once the gatt is closed. The static running and starts tables serve
 * ShadowServiceStarts and are emptied whenever Robolectric hands out a new application.
 */
public final class StandInGate {
    public static final UUID BEACON_UUID = UUID.fromString("ce9a7365-6d1d-41fa-b973-9079737c160e");
    static final UUID MAIN = UUID.fromString("00002530-1212-EFDE-1523-785FEF13D123");
    static final UUID RESULT = UUID.fromString("00000015-1212-EFDE-1523-785FEF13D123");
    static final UUID ANSWER = UUID.fromString("00000013-1212-EFDE-1523-785FEF13D123");
    static final UUID NONCE = UUID.fromString("00000012-1212-EFDE-1523-785FEF13D123");
    static final UUID COUNTER = UUID.fromString("00000017-1212-EFDE-1523-785FEF13D123");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String name;
    private final byte[] key;
    private String[] info = {"Evvovel", "Gate Mate", "GM200012", "1.0"};
    private int major = 1, minor = 1, rssi = -60;
    private byte[] guestPin, serverKey;
    private byte[][] blocks = new byte[4][16];
    private int opened, connections;
    private byte lastCommand;
    private ScanResult advertised;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private StandInGate(String address, String name, byte[] key) {
        this.device = adapter().getRemoteDevice(address);
        this.name = name;
        this.key = key;
        for (int i = 0; i < 4; i++) Arrays.fill(blocks[i], (byte) (i + 1));
    }

    public static StandInGate install(String address, String name, byte[] key) {
        StandInGate gate = new StandInGate(address, name, key);
        forgetBroadcastReceivers();
        ShadowBluetoothDevice shadow = shadowOf(gate.device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(gate::accept);
        gate.advertise();
        return gate;
    }

    public static void absent(String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(null);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ShadowBluetoothGatt sg = shadowOf(gatt);
            if (!sg.isClosed() && sg.getGattCallback() != null)
                sg.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        }, 3000));
    }

    public StandInGate info(String manufacturer, String model, String serial, String firmware) {
        info = new String[]{manufacturer, model, serial, firmware};
        return this;
    }

    public StandInGate beacon(int major, int minor, int rssi) {
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        advertise();
        return this;
    }

    public StandInGate guest(byte[] guestPin, byte[] serverKey) {
        this.guestPin = guestPin;
        this.serverKey = serverKey;
        return this;
    }

    public StandInGate blocks(byte[]... blocks) {
        this.blocks = blocks;
        return this;
    }

    public BluetoothDevice device() { return device; }
    public int opened() { return opened; }
    public byte lastCommand() { return lastCommand; }
    public int connections() { return connections; }

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static final List<Intent> starts = new ArrayList<>();
    private static Application runningIn;

    /** The one running instance of the intent's service, created (its binder served) on first use. */
    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> running(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != runningIn) { // a new test's application: earlier tests' services are gone
            running.clear();
            starts.clear();
            runningIn = app;
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        intent, intent.getComponent(), controller.get().onBind(intent));
                running.put(type, controller);
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void started(Intent intent) {
        running(intent);
        starts.add(intent);
    }

    /** Calls onStartCommand once for each startService the app made since the last call. */
    public static int runStartedServices() {
        int n = 0;
        for (; !starts.isEmpty(); n++) {
            Intent intent = starts.remove(0);
            // Android runs onStartCommand by itself and numbers start ids per service over its
            // whole life. Here onStartCommand waits for this call, and start ids count 1, 2 and so
            // on afresh on each call, across all services together.
            running(intent).withIntent(intent).startCommand(0, n + 1);
        }
        return n;
    }

    /** The support library keeps one LocalBroadcastManager per process; drop earlier tests' receivers. */
    static void forgetBroadcastReceivers() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private void advertise() {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        r.write(new byte[]{3, 0x03, 0x04, 0x18}, 0, 4);
        byte[] uuid128 = reversed(bytes(UUID.fromString("00001523-1212-efde-1523-785feabcd123")));
        r.write(17);
        r.write(0x07);
        r.write(uuid128, 0, 16);
        byte[] beacon = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00)
                .put((byte) 0x02).put((byte) 0x15).put(bytes(BEACON_UUID))
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        r.write(beacon, 0, beacon.length);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        r.write(n.length + 1);
        r.write(0x09);
        r.write(n, 0, n.length);
        ScanRecord record = ScanRecord.parseFromBytes(r.toByteArray());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        if (advertised != null) {
            try { // the shadow only adds results; take the old advertisement back
                java.lang.reflect.Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
                results.setAccessible(true);
                ((Set<?>) results.get(scanner)).remove(advertised);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // A real scan reports a fresh rssi and timestamp each time. This result keeps the rssi
        // last set by beacon and the time of the last advertise.
        advertised = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
        scanner.addScanResult(advertised);
    }

    /** A new connection: a fresh GATT table and challenge, then "connected" through the looper. */
    private void accept(BluetoothGatt gatt) {
        connections++;
        new Link(gatt);
    }

    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final byte[] challenge = new byte[16];
        final Set<BluetoothGattCharacteristic> subscribed = new HashSet<>();
        final BluetoothGattCharacteristic result, nonce;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            new SecureRandom().nextBytes(challenge);
            BluetoothGattService main = new BluetoothGattService(MAIN, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            final int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY, indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
            result = add(main, RESULT, notify | indicate, new byte[0]);
            add(main, ANSWER, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
            nonce = add(main, NONCE, BluetoothGattCharacteristic.PROPERTY_READ | notify, challenge);
            add(main, COUNTER, BluetoothGattCharacteristic.PROPERTY_WRITE | indicate, new byte[0]);
            BluetoothGattService dis = new BluetoothGattService(uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int[] codes = {0x2A29, 0x2A24, 0x2A25, 0x2A26};
            for (int i = 0; i < 4; i++)
                add(dis, uuid16(codes[i]), BluetoothGattCharacteristic.PROPERTY_READ | notify, info[i].getBytes(StandardCharsets.UTF_8));
            shadow.addDiscoverableService(main);
            shadow.addDiscoverableService(dis);
            shadow.setGattCallback(this);
            later(() -> shadow.notifyConnection(device.getAddress()));
        }

        BluetoothGattCharacteristic add(BluetoothGattService s, UUID uuid, int properties, byte[] value) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue(value);
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(c);
            }
            s.addCharacteristic(c);
            return c;
        }

        /**
         * Android delivers GATT callbacks on a binder thread by default. Here every event and
         * reply waits on the main looper, so the app sees nothing until a test runs that looper.
         */
        void later(Runnable r) {
            handler.post(() -> { if (!shadow.isClosed()) r.run(); });
        }

        /** Sends a value to the app if it subscribed (notification or indication). */
        void send(BluetoothGattCharacteristic c, byte[] value) {
            later(() -> {
                if (!subscribed.contains(c) || !shadow.isConnected()) return;
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            });
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BluetoothGattCharacteristic c = d.getCharacteristic();
            boolean on = !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            boolean fresh = on && subscribed.add(c);
            if (!on) subscribed.remove(c);
            if (fresh && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    && (c == nonce || c.getService().getUuid().equals(uuid16(0x180A))))
                send(c, c.getValue());
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(ANSWER) && value.length == 17) {
                byte[] head = Arrays.copyOf(value, 16);
                boolean ok = Arrays.equals(head, fold(key, challenge))
                        || guestPin != null && Arrays.equals(head, fold(guestPin, ApiServer.accessAnswer(serverKey, challenge)));
                if (ok) {
                    opened++;
                    lastCommand = value[16];
                }
                send(result, (ok ? "Successful" : "Wrong key").getBytes(StandardCharsets.UTF_8));
            } else if (c.getUuid().equals(COUNTER) && value.length > 0 && value[0] >= 2 && value[0] <= 5) {
                send(c, blocks[value[0] - 2]);
            }
        }
    }

    /** The gate's check value: 16 bytes folded from SHA-256(AES-ECB(key, data)). */
    static byte[] fold(byte[] key, byte[] data) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] d = MessageDigest.getInstance("SHA-256").digest(aes.doFinal(data));
            byte[] out = new byte[16];
            for (int i = 0; i < 16; i++) out[i] = (byte) (d[i + 8] ^ d[(i + 24) % 32]);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    static UUID uuid16(int code) {
        return new UUID(((long) code << 32) | 0x1000, 0x800000805f9b34fbL);
    }

    static byte[] bytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    static byte[] reversed(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }
}
