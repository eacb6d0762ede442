package com.evvovel.gatemate.OpenTheDoor;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;

import com.evvovel.gatemate.ble.GateMateCallback;
import com.evvovel.gatemate.ble.GateMateConnection;
import com.evvovel.gatemate.bluetooth.ScannedDevice;

import java.util.List;

/**
 * Connects to a GateMate over BLE via GateMateConnection and reports
 * the connection and key status.
 */
public class OpenTheDoorActivity extends BaseOpenTheDoorActivity implements GateMateCallback {


    private GateMateConnection bleManager;

    private final MutableLiveData<String> statusMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> connected = new MutableLiveData<>();
    private final MutableLiveData<Void> servicesDiscovered = new MutableLiveData<>();
    private final MutableLiveData<Boolean> ready = new MutableLiveData<>();

    private final MutableLiveData<String> keyStatus = new MutableLiveData<>();
    Application application;
    /**
     * Nonce suffix in use when sendData runs; it starts at 15 and can be changed with setNonceSuffix.
     */
    int nonceSuffix = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = this.getApplication();
        if (bleManager == null) {
            bleManager = new GateMateConnection(this.getApplication());
            bleManager.setListener(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The connection is closed on stop only while it is active.
        if (bleManager.isConnected())
            disconnect();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A connection still being made when the screen stopped is released with the screen.
        disconnect();
    }

    public LiveData<String> getStatusMessage() {
        return statusMessage;
    }

    public LiveData<String> getKeyStatus() {
        return keyStatus;
    }


    public void disconnect() {
        bleManager.close();
    }


    public void writeCommand(int command) {
        bleManager.setState(command);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        statusMessage.setValue("Device Connecting");

    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

        connected.setValue(true);
        statusMessage.setValue("Device Connect");

    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        connected.setValue(false);

    }

    public void connectGateMate(ScannedDevice scannedDevice) {
        // The log session is built with the application context, so it does not hold a reference to
        // this activity.
        ILogSession logSession = Logger.newSession(application, null, scannedDevice.getAddress(), scannedDevice.getName());
        bleManager.setLogger(logSession);
        bleManager.connect(scannedDevice.getDevice());
    }



    @Override
    public void onLedChanged(boolean value) {
        // In this activity the LED state alone drives the ready value.
        ready.setValue(value);


    }

    @Override
    public void onConnectionLost(BluetoothDevice device) {
        connected.setValue(false);

    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        // Every error is reported through keyStatus, so the screen shows it, and logged below.
        keyStatus.setValue("error " + errorCode);
        Log.e("tomNew", "what is error of BLE:" + message + "  error code" + errorCode);

    }

    @Override
    public void onDeviceTimeout(BluetoothDevice device) {
        connected.setValue(false);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device) {
        statusMessage.setValue("state_discovering_services_completed" + device.getName());
        servicesDiscovered.setValue(null);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {

    }

    @Override
    public void onDeviceRemoved(BluetoothDevice device) {

    }

    @Override
    public void onBondingStarted(BluetoothDevice device) {

    }

    @Override
    public boolean shouldAutoConnect(BluetoothDevice device) {
        return false;
    }

    @Override
    public void onBlocksReceived(List<byte[]> blocks) {

    }

    @Override
    public void onInfoReceived(String[] data) {

    }


    /**
     * Applies nonceSuffix to the bleManager, then passes the data
     * to the bleManager.
     *
     * @param data data to send
     */
    public void sendData(byte[] data) {

        // The suffix is reapplied on every send, so a setNonceSuffix call takes effect on the next
        // sendData.
        bleManager.setNonceSuffix(nonceSuffix);
        bleManager.onNonceReceived(data);

        ready.postValue(true);
    }

    @Override
    public void onFinished(boolean success) {
        Log.d("tomNew", "on data recive button is called");

        // The result of the key check is reported only through keyStatus; ready is left unchanged.
        keyStatus.setValue(success ? "key is ok" : "key is wrong");


    }

    @Override
    public void onInitializing(BluetoothDevice device, boolean retry) {
        statusMessage.setValue("Service initializing");

    }

    @Override
    public void onRssiRead(BluetoothDevice device, int rssi) {

    }

    public void setNonceSuffix(int nonceSuffix) {
        this.nonceSuffix=nonceSuffix;
    }
}
