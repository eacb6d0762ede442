/*
 * Turns callbacks from a GateMateConnection into LiveData values that a fragment observes, and
 * forwards that fragment's commands back to the connection. Outside code reads the status text,
 * the key check result and the keys-ready flag. A key check result arrives as the fixed string
 * "key is ok" or "key is wrong", or as "error " followed by a code. The expected order is
 * setupDevice, then writeKey once connected, then requestAllKeys after a good key result, ending
 * with onBlocksReceived.
 */
package com.evvovel.gatemate.AddGateMateSenario.readdata;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evvovel.gatemate.bluetooth.ScannedDevice;
import com.evvovel.gatemate.ble.GateMateCallback;
import com.evvovel.gatemate.ble.GateMateConnection;

import java.util.List;

public class ProDeviceConnector implements GateMateCallback {

    /**
     * Created in the constructor, with this object registered as its listener.
     */
    private GateMateConnection bleConnection;
    private final MutableLiveData<String> statusData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> connectedData = new MutableLiveData<>();
    private final MutableLiveData<Void> discoveredData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> writeStateData = new MutableLiveData<>();
    private final MutableLiveData<String> keyResultData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> keysReadyData = new MutableLiveData<>();
    Context context;
    /**
     * Blocks from the last onBlocksReceived; null until then.
     */
    List<byte[]> keys;

    public ProDeviceConnector(Context context) {
        this.context = context;
        if (bleConnection == null) {
            bleConnection = new GateMateConnection(context);
            bleConnection.setListener(this);
        }
    }

    void disconnect() {
        bleConnection.disconnect();
    }

    public LiveData<String> getStatus() {
        return statusData;
    }

    public void setState(int state) {
        bleConnection.setState(state);

    }

    @Override
    public void onDeviceConnecting(BluetoothDevice bluetoothDevice) {
        statusData.setValue("Device Connecting");
    }

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        connectedData.setValue(true);
        // "Device Connect" is the exact text ReadDataFragment waits for before writing the key.
        statusData.setValue("Device Connect");
    }

    @Override
    public void onConnectionLost(BluetoothDevice bluetoothDevice) {
        connectedData.setValue(false);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
        connectedData.setValue(false);
    }

    @Override
    public void onDeviceReady(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onDeviceRemoved(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onRssiRead(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onDeviceTimeout(BluetoothDevice bluetoothDevice) {
        connectedData.setValue(false);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice bluetoothDevice) {

        statusData.setValue("state_discovering_services_completed" + bluetoothDevice.getName());
        discoveredData.setValue(null);
    }

    @Override
    public void onBondingStarted(BluetoothDevice bluetoothDevice) {
    }

    /**
     * Hands the key to the connection as the reply to its nonce and marks a write as in progress.
     * postValue lets this be called from any thread.
     */
    public void writeKey(byte[] key) {
        bleConnection.onNonceReceived(key);
        writeStateData.postValue(true);
    }

    @Override
    public void onLedChanged(boolean ledState) {
        writeStateData.setValue(ledState);
    }

    public LiveData<String> getKeyResult() {
        return keyResultData;
    }

    @Override
    public void onError(BluetoothDevice bluetoothDevice, String message, int errorCode) {
        // Every error code is forwarded to observers, which show it as a connection error.
        keyResultData.setValue("error " + errorCode);
        Log.e("tomasNew", "i have error in ble" + message);
    }

    @Override
    public void onInfoReceived(String[] strings) {

    }

    /**
     * Starts a fresh log session for the given device, resets keys-ready to false and connects. It
     * can be called again for another device on the same connection.
     */
    public void setupDevice(ScannedDevice device) {
        ILogSession logSession = Logger.newSession(context, null, device.getAddress(), device.getName());
        keysReadyData.postValue(false);
        bleConnection.setLogger(logSession);
        bleConnection.connect(device.getDevice());
    }

    @Override
    public boolean shouldAutoConnect(BluetoothDevice bluetoothDevice) {
        return false;
    }

    /**
     * The connection is closed first, and keys is set before keysReady turns true, so an observer
     * of getKeysReady already finds the list.
     */
    @Override
    public void onBlocksReceived(List<byte[]> list) {
        disconnect();
        keys = list;
        keysReadyData.setValue(true);
    }

    @Override
    public void onFinished(boolean result) {
        // ReadDataFragment tells the two outcomes apart by these exact strings.
        if (result) {
            keyResultData.setValue("key is ok");
        } else {
            keyResultData.setValue("key is wrong");
        }
    }

    @Override
    public void onInitializing(BluetoothDevice bluetoothDevice, boolean retry) {
        statusData.setValue("Service initializing");
    }

    public LiveData<Boolean> getKeysReady() {
        return keysReadyData;
    }

    /**
     * Marks a write as in progress and sends counter frame 2 to the connection; the blocks arrive
     * later through onBlocksReceived.
     */
    public void requestAllKeys() {
        Log.d("tomasNew", "start to get all key of Pro");
        writeStateData.postValue(true);
        bleConnection.sendCounterFrame(2);

    }
}
