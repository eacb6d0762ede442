/*
 * Runs a challenge-response unlock over BLE with a gate device, on top of BleManager's connection
 * and request handling. When services are discovered, the GATT callback looks up the gate's
 * service and its read, write and notify characteristics, then queues one read of the read
 * characteristic. onNonceReceived stores a nonce and then enables notifications. Each challenge
 * notified after that is answered in respondToChallenge: it encrypts the stored nonce with the
 * challenge, hashes the result and writes a 17-byte answer. Status notifications and the device's
 * text result are passed on to the GateCallback listener.
 */
package com.evvovel.gatemate.serviceBle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.evvovel.gatemate.ble2.BleManager;
import com.evvovel.gatemate.config.DebugFlags;
import com.evvovel.gatemate.util.CryptoUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class GateBleService extends BleManager<GateCallback> {
    /**
     * These are set by prepareService from the discovered service. Both the challenge answer and
     * the request queue depend on them.
     */
    BluetoothGattCharacteristic readCharacteristic, writeCharacteristic, notifyCharacteristic;
    /**
     * Must be stored through onNonceReceived before a challenge is answered, because
     * computeEncryptedKey reads it.
     */
    byte[] nonce;
    final static UUID serviceUuid = UUID.fromString("00002530-1212-EFDE-1523-785FEF13D123");
    final static UUID readUuid = UUID.fromString("00000015-1212-EFDE-1523-785FEF13D123");
    final static UUID writeUuid = UUID.fromString("00000013-1212-EFDE-1523-785FEF13D123");
    final static UUID notifyUuid = UUID.fromString("00000012-1212-EFDE-1523-785FEF13D123");

    public GateBleService(final Context context) {
        super(context);
    }

    /**
     * Parses two hex digits per byte, high nibble first, so "1f" gives 0x1F. An odd length makes
     * the last charAt(i + 1) go out of range. A non-hex character gives -1 from Character.digit
     * and a wrong byte rather than an error.
     */
    public static byte[] hexToBytes(final String hexString) {
        final int len = hexString.length();
        final byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i = i + 2) {
            data[i / 2] = (byte)
                    ((Character.digit(hexString.charAt (i), 16) << 4)
                            + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

    @Override
    protected GattCallback getCallback() {
        return callback;
    }

    private final GattCallback callback = new GattCallback() {

        @Override
        protected void respondToChallenge(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] givenValue = characteristic.getValue();

            if (DebugFlags.getDebug()){
                Log.d("gatelog","I try to write in gate in output char");
                Log.d("gatelog2",""+ Arrays.toString(givenValue));
            }

            // The notified value is the challenge. The answer goes to the write characteristic
            // that prepareService looked up.
            byte[] answer = computeEncryptedKey(givenValue);
            writeCharacteristic.setValue(answer);
            writeTo(writeCharacteristic);
        }

        @Override
        public boolean prepareService(BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(serviceUuid);

                // A missing service leaves the characteristics as they were and does not notify
                // the listener. The return value below then decides whether the connection is
                // usable.
                if (service != null) {
                    readCharacteristic = service.getCharacteristic(readUuid);
                    writeCharacteristic = service.getCharacteristic(writeUuid);
                    notifyCharacteristic = service.getCharacteristic(notifyUuid);

                    if (DebugFlags.getDebug()){
                        Log.d("gatelog","i inisials all the service of GateMate");
                    }
                    listener.onServicesDiscovered();
                }

            boolean writeRequest = false;

            if (writeCharacteristic != null) {
                final int rxProperties = writeCharacteristic.getProperties();
                // Only write-with-response counts. A characteristic that supports only
                // write-without-response makes this method return false.
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            }

            return readCharacteristic != null && writeCharacteristic != null && writeRequest;
        }

        /**
         * Resets the internal variables on disconnection.
         */
        @Override
        protected void onDisconnected() {
            if (DebugFlags.getDebug()) {
                Log.d("gatelog", "callback of GATE is disconnecting");
            }

            readCharacteristic = null;
            writeCharacteristic = null;
        }

        @Override
        public void onNotifyStatus(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Reads the first byte as unsigned. Only 1 maps to true, and any other value maps to
            // false.
            Integer statusValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0 );

            boolean gateStatus = (statusValue == 1);

            listener.onStatusChange(gateStatus);
        }

        @Override
        protected Queue<GattRequest> buildRequestQueue(BluetoothGatt gatt) {
            final LinkedList<GattRequest> requests = new LinkedList<>();
            // The queue holds a single request. push on the empty list puts it at the head.
            requests.push(GattRequest.of(readCharacteristic));

            return requests;
        }

        @Override
        public void onResultReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String result = characteristic.getStringValue(0);
            if (DebugFlags.getDebug()){
                Log.e("gatelog",result);
            }
            // Any response text that contains "Successful" counts as success. Every other text,
            // including an empty one, reports failure.
            if (result.contains("Successful")) {
                listener.onResult(true);
            }
            else{
                listener.onResult(false);
            }
        }
    };

    public void onNonceReceived(byte[] nonce_challenge){
        nonce = nonce_challenge;
        if (DebugFlags.getDebug()){
            Log.d("gatelog", "i read characteristic of Nounce");
        }
        // Notifications are enabled only after the nonce is stored, so a challenge arriving by
        // notification can be answered with it.
        enableNotify(notifyCharacteristic);
    }

    public byte[] computeEncryptedKey(byte[] key){
        if (DebugFlags.getDebug()) {
            Log.d("gatelog", "in the encript i see key : " + Arrays.toString(nonce));
        }

        // The 17-byte answer ends in 0x0F. For a 32-byte digest, byte i is digest[i+8] ^ digest[(i+24)
        // % 32], e.g. i=0 uses 8 and 24, i=15 uses 23 and 7. With a digest of 16 bytes or fewer,
        // bytes 0..15 stay zero.
        byte[] answer = new byte[17];
        // A key still locked by its share's password (17 bytes) can't be encrypted: its answer
        // stays zero, and the gate refuses it.
        byte[] encrypted = CryptoUtils.encrypt(nonce, key);
        // If encryption returns null, the digest is empty. That skips the loop below and leaves
        // bytes 0 to 15 as zero.
        byte[] digest = encrypted == null ? new byte[0] : CryptoUtils.sha256(encrypted);

        if (digest.length > 16){
            for (int i=0; i < 16; i++)
                answer[i] = (byte) (digest[(i + 8) % digest.length] ^ digest[(i + 16 + 8) % digest.length]);
        }
        answer[answer.length-1] = 0xF;
        return answer;
    }

}
