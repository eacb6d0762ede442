/*
 * Runs one GATT session with the gate device on top of BleManager, with the int state choosing
 * what it does. prepareService looks up the characteristics for that state and buildRequestQueue
 * queues the first requests. respondToChallenge, onNotifyStatus and onResultReceived answer the
 * values that come back and report to the listener. States 0 and 1 answer a read challenge, state
 * 2 reads four info strings one by one, and state 3 answers a challenge and then collects numbered
 * counter frames as blocks. setState must come before the session starts, and responses are hashed
 * with whatever nonce onNonceReceived last stored.
 */
package com.evvovel.gatemate.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.evvovel.gatemate.ble2.BleManager;
import com.evvovel.gatemate.SharingPro.SharingActivity;
import com.evvovel.gatemate.config.DebugFlags;
import com.evvovel.gatemate.util.CryptoUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.log.LogContract;

public class GateMateConnection extends BleManager<GateMateCallback>{

    /**
     * Service holding the read, write, nonce and counter characteristics that states 0, 1 and 3
     * look up.
     */
    public static final UUID MAIN_SERVICE_UUID = UUID.fromString("00002530-1212-EFDE-1523-785FEF13D123");

    static final UUID READ_CHAR_UUID = UUID.fromString("00000015-1212-EFDE-1523-785FEF13D123");
    static final UUID WRITE_CHAR_UUID = UUID.fromString("00000013-1212-EFDE-1523-785FEF13D123");
    static final UUID NONCE_CHAR_UUID = UUID.fromString("00000012-1212-EFDE-1523-785FEF13D123");

    /**
     * Service holding the four info characteristics read in state 2, with 16-bit codes expanded by
     * makeUuid.
     */
    public static final UUID INFO_SERVICE_UUID = makeUuid(0x180A);
    static final UUID INFO_CHAR0_UUID = makeUuid(0x2A29);
    static final UUID INFO_CHAR1_UUID = makeUuid(0x2A24);
    static final UUID INFO_CHAR2_UUID = makeUuid(0x2A25);
    static final UUID INFO_CHAR3_UUID = makeUuid(0x2A26);

    static final UUID COUNTER_CHAR_UUID = UUID.fromString("00000017-1212-EFDE-1523-785FEF13D123");


    // Builds a full UUID from a 16-bit code on the Bluetooth base UUID
    public static UUID makeUuid(int uuidCode) {
        // The mask stops a negative int from sign-extending, and the shift puts the code into bits
        // 32 to 63. OR-ing 0x1000 then gives, for example, 0x1234 becoming
        // 00001234-0000-1000-8000-00805f9b34fb.
        long uuid = (uuidCode & 0xFFFFFFFFL) << 32;
        uuid |= 0x1000;
        return new UUID(uuid, 0x800000805f9b34fbL);
    }

    BluetoothGattCharacteristic readCharacteristic;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic nonceCharacteristic;
    BluetoothGattCharacteristic infoCharacteristic0;
    BluetoothGattCharacteristic infoCharacteristic1;
    BluetoothGattCharacteristic infoCharacteristic2;
    BluetoothGattCharacteristic infoCharacteristic3;
    BluetoothGattCharacteristic counterCharacteristic;

    /**
     * Stored by reference in onNonceReceived and hashed with the payload by both response
     * builders.
     */
    private byte[] nonce;

    /**
     * 5 matches no branch, so until setState is called buildRequestQueue returns null and
     * prepareService returns false. Any value up to 1, negatives included, takes the challenge
     * path, and 0 and 1 differ only in respondToChallenge.
     */
    int state = 5;
    /**
     * Last byte of each response, except in state 3, which overwrites it with 0. setNonceSuffix
     * replaces it with idGate % 16.
     */
    byte nonceSuffix=0xF;

    /**
     * Filled by slot in state 2. selectInfoCharacteristic sets infoIndex before enabling each
     * characteristic, so the arriving value lands in its slot.
     */
    String[] infoStrings = new String[4];
    int infoIndex = 0;

    /**
     * Replies to counter frames in state 3. sequence is the frame last requested, and 1 means the
     * next reply is the init result rather than a block.
     */
    List<byte[]> encryptedBlocks = new ArrayList<>();
    int sequence = 1;

    public GateMateConnection(Context context) {
        super(context);
    }

    // Folds the digest into 16 bytes, followed by the suffix byte
    private byte[] encryptPayload(byte[] payload) {
        byte[] returnPayload = null;

        returnPayload = new byte[17];
        byte[] keyArray = CryptoUtils.sha256(CryptoUtils.encrypt(nonce, payload));

        // A 32-byte SHA-256 digest passes the guard. Traced: i=0 XORs bytes 8 and 24, i=7 XORs
        // bytes 15 and 31, i=8 wraps to bytes 16 and 0, and i=15 XORs bytes 23 and 7. With 16
        // bytes or fewer, the first 16 output bytes stay zero.
        if (keyArray.length > 16) {
            for (int i = 0; i < 16; i++) {
                returnPayload[i] = (byte)(keyArray[(i+8)%keyArray.length] ^ keyArray[(i+16+8)%keyArray.length] );
            }
        }

        returnPayload[returnPayload.length-1] = nonceSuffix; //idGate

        return returnPayload;
    }

    /**
     * Builds the frame for sendEncrypted the same way encryptPayload builds challenge responses:
     * 16 folded digest bytes, then nonceSuffix.
     */
    private byte[] encryptForWrite(byte[] payload) {
        byte[] returnPayload = null;

        returnPayload = new byte[17];
        byte[] keyArray = CryptoUtils.sha256(CryptoUtils.encrypt(nonce, payload));

        if (keyArray.length > 16) {
            for (int i = 0; i < 16; i++) {
                returnPayload[i] = (byte)(keyArray[(i+8)%keyArray.length] ^ keyArray[(i+16+8)%keyArray.length] );
            }
        }

        returnPayload[returnPayload.length-1] = nonceSuffix; //idGate

        return returnPayload;
    }

    /**
     * Every handler branches on state, so changing state during a session changes how the next
     * reply is treated.
     */
    private final GattCallback gattCallback = new GattCallback() {

        @Override
        protected Deque<GattRequest> buildRequestQueue(BluetoothGatt gatt) {
            Deque<GattRequest> operations = null;
            if (state<=1) {
                operations = new LinkedList<>();
                // push adds to the front of the deque, so the head is the read request, then
                // notifying nonce, then notifying write.
                operations.push(GattRequest.notifying(writeCharacteristic));
                operations.push(GattRequest.notifying(nonceCharacteristic));
                operations.push(GattRequest.of(readCharacteristic));
            } else if (state==2){
                operations = new LinkedList<>();
                // Pushed in reverse, so the head is info 0, followed by 1, 2 and 3.
                operations.push(GattRequest.notifying(infoCharacteristic3));
                operations.push(GattRequest.notifying(infoCharacteristic2));
                operations.push(GattRequest.notifying(infoCharacteristic1));
                operations.push(GattRequest.notifying(infoCharacteristic0));
            } else if(state==3){
                operations = new LinkedList<>();
                operations.push(GattRequest.notifying(writeCharacteristic));
                operations.push(GattRequest.notifying(nonceCharacteristic));
                operations.push(GattRequest.of(readCharacteristic));
                // Pushed last, so the counter read heads the queue, ahead of the main read and the
                // two notifications.
                operations.push(GattRequest.of(counterCharacteristic));
            } else {
                // Any other state, including the initial 5, queues nothing.
                return null;
            }
            Log.d("gatelogNew","init of gat is compilit");
            return operations;
        }

        @Override
        protected void onDisconnected() {
            // Cleared so that handles from a closed session are not reused; prepareService must
            // fetch them again on the next connection.
            readCharacteristic = null;
            writeCharacteristic = null;
            nonceCharacteristic = null;
            infoCharacteristic0 = null;
            infoCharacteristic1 = null;
            infoCharacteristic2 = null;
            infoCharacteristic3 = null;
            counterCharacteristic=null;
        }

        @Override
        protected void respondToChallenge(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] readData = characteristic.getValue();
            String readVal = characteristic.getStringValue(0);

            if(DebugFlags.getDebug()){
                Log.d("gatelog2", "CharacteristicRead is:" + Arrays.toString(readData));
                Log.d("gatelog2", "CharacteristicRead Convert to string :" + characteristic.getStringValue(0));
            }

            // Both states compute the hash, but state 0 passes the raw read bytes to the listener
            // as a one-element list.
            if (state<=1) {
                byte[] encryptedData = encryptPayload(readData);
                if(state==0){
                    //just Guest Role Return raw data
                    Log.d("gatelogNew","the role is guest ");
                    List<byte[]> blockList = new ArrayList<>();
                    blockList.add(readData);
                    listener.onBlocksReceived(blockList);
                }else {
                    // State 1 sends the 17-byte response, and the device's verdict is then handled
                    // in onResultReceived.
                    writeCharacteristic.setValue(encryptedData);
                    GateMateConnection.this.writeTo(writeCharacteristic);
                }
            }else if(state==2){
                //read info
                infoStrings[infoIndex] = readVal;
                Log.e("gatelogNew", "the info of " + infoIndex + " the String is :" + readVal+" or allinfo[]:");
                // Stores the value at the slot selectInfoCharacteristic set, then moves to the
                // next; after slot 3, index 4 hands the array to the listener.
                selectInfoCharacteristic(infoIndex + 1);
            } else if (state == 3) {
                byte[] encryptedData = encryptPayload(readData);
                // State 3 sends 0 as the last byte instead of nonceSuffix.
                encryptedData[encryptedData.length-1]=0;
                writeCharacteristic.setValue(encryptedData);
                GateMateConnection.this.writeTo(writeCharacteristic);
            }


        }

        @Override
        public void onNotifyStatus(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if(state<=1) {
                // The first byte read as uint8 means on only when it equals 1, so 0 or 2 both
                // report off. State 2 reports nothing here.
                boolean blueLed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;
                GateMateConnection.this.log(LogContract.Log.Level.APPLICATION, "LED " + (blueLed ? "ON" : "OFF"));
                listener.onLedChanged(blueLed);
            }
            if (state==3){
                boolean initLed=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;
                GateMateConnection.this.log(LogContract.Log.Level.APPLICATION, "LED " + (initLed ? "ON" : "OFF"));
                listener.onLedChanged(initLed);
            }
        }

        @Override
        public boolean prepareService(BluetoothGatt gatt) {
            if (state<=1) {
                BluetoothGattService mainService =  gatt.getService(MAIN_SERVICE_UUID);
                if (mainService != null) {
                    readCharacteristic = mainService.getCharacteristic(READ_CHAR_UUID);
                    writeCharacteristic = mainService.getCharacteristic(WRITE_CHAR_UUID);
                    nonceCharacteristic = mainService.getCharacteristic(NONCE_CHAR_UUID);
                }
                // The write property must be present as well as the characteristic, since the
                // challenge response is written to it.
                boolean writable = writeCharacteristic != null && (writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                return (readCharacteristic != null && writeCharacteristic != null && nonceCharacteristic != null && writable);
            }else if (state == 2){
                Log.d("gatelogNew","start to register service");
                    BluetoothGattService infoService = gatt.getService(INFO_SERVICE_UUID);
                if(infoService!=null){
                    infoCharacteristic0=infoService.getCharacteristic(INFO_CHAR0_UUID);
                    Log.e("gatelogNew","check by callculate:"+INFO_CHAR0_UUID );
                    infoCharacteristic1=infoService.getCharacteristic(INFO_CHAR1_UUID);
                    infoCharacteristic2=infoService.getCharacteristic(INFO_CHAR2_UUID);
                    infoCharacteristic3=infoService.getCharacteristic(INFO_CHAR3_UUID);
                } else {
                    Log.d("gatelogNew","device is basic:)");
                    // Without the info service, the four strings become empty and index 4 delivers
                    // them to the listener at once. The return below then depends on what the four
                    // fields already hold, which is null after a disconnect.
                    infoStrings[0] = "";
                    infoStrings[1] = "";
                    infoStrings[2] = "";
                    infoStrings[3] = "";
                    selectInfoCharacteristic(4);
                }

                return (infoCharacteristic0 != null && infoCharacteristic1 != null && infoCharacteristic2 != null && infoCharacteristic3 != null);
            } else if (state == 3){
                BluetoothGattService mainService = gatt.getService(MAIN_SERVICE_UUID);
                if (mainService != null) {
                    readCharacteristic = mainService.getCharacteristic(READ_CHAR_UUID);
                    writeCharacteristic = mainService.getCharacteristic(WRITE_CHAR_UUID);
                    nonceCharacteristic = mainService.getCharacteristic(NONCE_CHAR_UUID);
                    counterCharacteristic=mainService.getCharacteristic(COUNTER_CHAR_UUID);
                }
                boolean writable = writeCharacteristic != null && (writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ;
                // State 3 also needs a writable counter characteristic, because sendCounterFrame
                // writes the frame number to it.
                boolean counterWritable=counterCharacteristic != null && ((counterCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE)>0);
                return (readCharacteristic != null && writeCharacteristic != null && nonceCharacteristic != null &&counterCharacteristic!=null&& writable&&counterWritable);
            }else {
                return false;
            }
        }

        @Override
        public void onResultReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String notifValue = characteristic.getStringValue(0);
            byte [] notifData = characteristic.getValue();
            Log.d("gatelogNew","Notification of this is :"+notifValue);
            if (state<=1) {
                // A substring test: any notification text containing Successful counts as success.
                // The connection is dropped before the listener hears the result.
                boolean successful = notifValue.contains("Successful");

                disconnectGatt(gatt);
                listener.onFinished(successful);
            }
            if(state==3){
                // With sequence 1 the reply is the init result. Otherwise, a run started with
                // sendCounterFrame(2) stores the reply to frame 2 and requests frame 3, and so on.
                // Once the reply to frame 5 is stored, sendCounterFrame(6) hands the four blocks,
                // indexes 0 to 3, to the listener.
                if(sequence==1){
                    boolean successInit = notifValue.contains("Successful");
                    listener.onFinished(successInit);
                } else {
                    encryptedBlocks.add(notifData);
                    sendCounterFrame(sequence+1);
                }

            }
        }
    };

    @Override
    protected GattCallback getCallback() {
        return gattCallback;
    }

    public void setState(int state) {
        // Resetting sequence makes the next state 3 notification count as the init result again,
        // and a new list keeps the blocks of an earlier collection out of the next one.
        this.state = state;
        sequence=1;
        encryptedBlocks = new ArrayList<>();
    }

    /**
     * Disconnects through the manager first, then on the gatt handle itself.
     */
    public void disconnectGatt(BluetoothGatt gatt){
        disconnect();
        gatt.disconnect();
    }

    public void setNonceSuffix(int idGate){
        // Java's % keeps the sign: idGate 21 gives 5, 16 gives 0, and -3 gives -3, stored as the
        // byte 0xFD.
        this.nonceSuffix = (byte) (idGate % 16);
    }

    public void onNonceReceived(byte[] nonceKey){
        // Later responses from respondToChallenge and sendEncrypted are hashed with this array.
        nonce = nonceKey;
        if (DebugFlags.getDebug()){Log.d("gatelog", "i read characteristic of Nounce");}
        enableNotify(nonceCharacteristic);
    }

    public void sendCounterFrame(int i){
        // Recorded before writing, so the reply that follows is matched to this frame in
        // onResultReceived.
        sequence=i;

        // Numbers below 6 are written to the counter characteristic, 6 ends the collection, and
        // larger numbers do nothing.
        if (i < 6) {
            byte[] frameIndex = new byte[16];
            byte[] indexBytes;
            indexBytes = ByteBuffer.allocate(4).putInt(i).array();
            for (int j = 0; j < 16; j++) {
                frameIndex[j] = 0X00;
            }
            // Only the low byte of i is used: putInt writes big-endian, so i=3 gives {0,0,0,3} and
            // the 16-byte frame starts with 3, then fifteen zeros.
            frameIndex[0] = indexBytes[indexBytes.length - 1];
            Log.d("gatelogNow", "makeArray i="+i+" is :" + Arrays.toString(frameIndex)+"\na is:" + Arrays.toString(indexBytes));
            counterCharacteristic.setValue(frameIndex);
            writeTo(counterCharacteristic);
        }else if(i==6){
            // Logs the first four blocks, which a run from frame 2 through 5 supplies.
            Log.e("gatelogNow",Arrays.toString(encryptedBlocks.get(0)) + "/n"
                    + Arrays.toString(encryptedBlocks.get(1))+"/n"
                    + Arrays.toString(encryptedBlocks.get(2))+"/n"
                    + Arrays.toString(encryptedBlocks.get(3))+"/n");
            listener.onBlocksReceived(encryptedBlocks);
        }
    }

    public void sendEncrypted(byte[] plainData){
        // Unlike the state 3 response, this frame keeps nonceSuffix as its last byte.
        byte[] encryptedFrame = encryptForWrite(plainData);
        Log.d("gatelogNew", "next of encrypt and send to gate mate:" + SharingActivity.toHex(encryptedFrame));
        writeCharacteristic.setValue(encryptedFrame);
        writeTo(writeCharacteristic);
    }

    public void selectInfoCharacteristic(int characteristicNumber){
        // Set first, even for numbers outside 0 to 3, so respondToChallenge stores the next value
        // in this slot.
        infoIndex=characteristicNumber;
        Log.e("gatelogNew","one class call to recive info:)");
        BluetoothGattCharacteristic infoCharacteristic;
        if(characteristicNumber==0) {
            infoCharacteristic=infoCharacteristic0;
        } else if(characteristicNumber==1) {
            infoCharacteristic=infoCharacteristic1;
        }else if(characteristicNumber==2) {
            infoCharacteristic=infoCharacteristic2;
        }else if(characteristicNumber==3) {
            infoCharacteristic=infoCharacteristic3;
        } else {
            // Any number outside 0 to 3, normally 4, ends the walk and passes the infoStrings
            // array itself to the listener.
            Log.e("gatelogNew", "i get all info and finished");
            listener.onInfoReceived(infoStrings);
            return;
        }
        enableNotify(infoCharacteristic);
    }

    @Override
    protected boolean shouldAutoConnect() {
        return super.shouldAutoConnect();
    }
}
