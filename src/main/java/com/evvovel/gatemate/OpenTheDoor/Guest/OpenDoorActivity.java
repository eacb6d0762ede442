package com.evvovel.gatemate.OpenTheDoor.Guest;

import a.a.a.b.c;
import a.a.a.b.d;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.l;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;

import com.evvovel.gatemate.ble.GateMateCallback;
import com.evvovel.gatemate.ble.GateMateConnection;
import com.evvovel.gatemate.bluetooth.ScannedDevice;

import java.util.List;

/**this class use for connect to BLE(device)and send and request to Server
 */
public class OpenDoorActivity extends AccessKeyActivity implements KeyListener, GateMateCallback {

    private GateMateConnection bleManager;
    Application app;
    private final l<String> statusLive = new l<>();
    private final l<Boolean> connectedLive = new l<>();
    private final l<Void> servicesReadyLive = new l<>();
    private final l<Boolean> keyResultLive = new l<>();
    private final l<String> errorLive = new l<>();
    int mtu = 15;


    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        statusLive.a("Device Connecting");

    }

    @Override
    public void onRssiRead(BluetoothDevice device, int mtu) {

    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        if (errorCode == 133) {
            errorLive.a("error 133");
        }
        Log.e("safajonNew", "what is error of BLE:" + message + "  error code" + errorCode);
    }

    @Override
    public void onInitializing(BluetoothDevice device, boolean optionalServicesFound) {
        statusLive.a("Service initializing");
    }

    @Override
    public void onBlocksReceived(List<byte[]> list) {
        setKeyListener(this);
        requestAccessKey(list.get(0));
    }

    public void sendData(byte[] nonce) {
        bleManager.setNonceSuffix(mtu);
        bleManager.onNonceReceived(nonce);
        keyResultLive.b(true);
    }

    @Override
    public void onKeyReceived(byte[] key) {
        bleManager.sendEncrypted(key);
    }

    @Override
    public void onInfoReceived(String[] info) {

    }

    @Override
    public void onLedChanged(boolean open) {
        keyResultLive.a(open);
    }

    @Override
    public void onFinished(boolean open) {
        Log.d("safajonNew", "on data recive button is called");
        if (open)
            errorLive.a("key is ok");
        else errorLive.a("key is wrong");
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        connectedLive.a(true);
        statusLive.a("Device Connect");

    }

    public void sendCommand(ScannedDevice device) {
        c options = d.a(app, null, device.getAddress(),
                device.getName());
        bleManager.connect(options);

        bleManager.connect(device.getDevice());
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        connectedLive.a(false);

    }

    public void requestMtu(int mtu) {
        bleManager.setState(mtu);
    }

    @Override
    public void onConnectionLost(BluetoothDevice bluetoothDevice) {
        connectedLive.a(false);
    }

    @Override
    public void onDeviceTimeout(BluetoothDevice bluetoothDevice) {

        connectedLive.a(false);

    }

    public void setMtu(int moghadarDade) {
        mtu = moghadarDade;
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {

    }

    @Override
    public boolean shouldAutoConnect(BluetoothDevice device) {
        return false;
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device) {
        statusLive.a("state_discovering_services_completed" + device.getName());
        servicesReadyLive.a(null);
    }

    @Override
    public void onDeviceRemoved(BluetoothDevice device) {

    }

    @Override
    public void onBondingStarted(BluetoothDevice device) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = getApplication();
        if (bleManager == null) {
            bleManager = new GateMateConnection(getApplication());
            bleManager.setCallback(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bleManager.isConnected())
            disconnect();
    }

    public LiveData<String> getStatus() {
        return statusLive;
    }

    public LiveData<String> getError() {
        return errorLive;
    }

    public void disconnect() {
        bleManager.close();
    }
}
