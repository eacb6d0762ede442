package com.evvovel.gatemate.AddGateMateSenario.readdata;

import a.a.a.b.c;
import a.a.a.b.d;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evvovel.gatemate.bluetooth.ScannedDevice;
import com.evvovel.gatemate.ble.GateMateCallback;
import com.evvovel.gatemate.ble.GateMateConnection;

import java.util.List;

/**
 * Bridges GateMateConnection callbacks into LiveData that a fragment can observe. The status and
 * key-result strings here are matched literally by ReadDataFragment.
 */
public class ProDeviceConnector implements GateMateCallback {

    private GateMateConnection bleConnection;
    private final MutableLiveData<String> statusData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> connectedData = new MutableLiveData<>();
    private final MutableLiveData<Void> discoveredData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> writeStateData = new MutableLiveData<>();
    private final MutableLiveData<String> keyResultData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> keysReadyData = new MutableLiveData<>();
    Context context;
    List<byte[]> keys;

    /**
     * Each connector owns its own connection and registers itself as the callback, so the
     * callbacks below only ever see this connection.
     */
    public ProDeviceConnector(Context context) {
        this.context = context;
        if (bleConnection == null) {
            bleConnection = new GateMateConnection(context);
            bleConnection.setCallback(this);
        }
    }

    private void disconnect() {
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
        statusData.a("Device Connecting");
    }

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        connectedData.a(true);
        // connectedData is updated before the status text.
        statusData.a("Device Connect");
    }

    @Override
    public void onConnectionLost(BluetoothDevice bluetoothDevice) {
        connectedData.a(false);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
        connectedData.a(false);
    }

    @Override
    public void onDeviceReady(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onDeviceRemoved(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onRssiRead(BluetoothDevice device, int event) {

    }

    @Override
    public void onDeviceTimeout(BluetoothDevice bluetoothDevice) {
        connectedData.a(false);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice bluetoothDevice) {

        statusData.a("state_discovering_services_completed" + bluetoothDevice.getName());
        discoveredData.a(null);
    }

    @Override
    public void onBondingStarted(BluetoothDevice bluetoothDevice) {
    }

    public void writeKey(byte[] key) {
        bleConnection.writeKey(key);
        writeStateData.b(true);
    }

    @Override
    public void onLedChanged(boolean b) {
        writeStateData.a(b );
    }

    public LiveData<String> getKeyResult() {
        return keyResultData;
    }

    @Override
    public void onError(BluetoothDevice bluetoothDevice, String s, int i) {
        // Only error code 133 is forwarded to observers. Every other error is dropped without a
        // log entry.
        if (i == 133) {
            keyResultData.a("error 133");
            Log.e("tomasNew", "i have error in ble" + s);
        }
    }

    @Override
    public void onInfoReceived(String[] strings) {

    }

    /**
     * The device must not be null: its address, name and BluetoothDevice are all read. Calling
     * this again replaces the connect data and connects to the new device.
     */
    public void setupDevice(ScannedDevice device) {
        c connectData = d.a(context, null, device.getAddress(), device.getName());
        keysReadyData.b(false);
        bleConnection.setConnectData(connectData);
        bleConnection.connect(device.getDevice());
    }

    @Override
    public boolean shouldAutoConnect(BluetoothDevice bluetoothDevice) {
        return false;
    }

    @Override
    public void onBlocksReceived(List<byte[]> list) {
        // The connection is closed before the keys are published, so observers get them after the
        // link is dropped.
        disconnect();
        // The keys field is assigned before keysReadyData changes, so an observer that reacts to
        // it reads the new list.
        keys = list;
        keysReadyData.a(true);
    }

    @Override
    public void onFinished(boolean result) {
        // Maps the boolean result onto the two strings that ReadDataFragment branches on.
        if (result) {
            keyResultData.a("key is ok");
        } else {
            keyResultData.a("key is wrong");
        }
    }

    @Override
    public void onInitializing(BluetoothDevice bluetoothDevice, boolean b) {
        statusData.a("Service initializing");
    }

    public LiveData<Boolean> getKeysReady() {
        return keysReadyData;
    }

    /**
     * Call this only after "key is ok". The blocks arrive later through onBlocksReceived.
     */
    public void requestAllKeys() {
        Log.d("tomasNew", "start to get all key of Pro");
        writeStateData.b(true);
        bleConnection.readBlocks(2);

    }
}
