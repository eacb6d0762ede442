/*
 * Runs one door-opening attempt by joining the BLE link to a gate with the server key request
 * inherited from AccessKeyActivity. onCreate makes a GateMateConnection that reports back through
 * the GateMateCallback methods here. connectGateMate starts the link, onBlocksReceived passes the
 * first received block as the nonce to requestAccessKey, and onKeyReceived writes the unmasked key
 * back to the device with sendEncrypted. Progress and results are published through LiveData
 * fields, of which status and error have getters. The connection is closed when the screen stops
 * while connected, and always when it is destroyed.
 */
package com.evvovel.gatemate.OpenTheDoor.Guest;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;
import com.evvovel.gatemate.ble.GateMateCallback;
import com.evvovel.gatemate.ble.GateMateConnection;
import com.evvovel.gatemate.bluetooth.ScannedDevice;

import java.util.List;

/**this class use for connect to BLE(device)and send and request to Server
 */
public class OpenDoorActivity extends AccessKeyActivity implements KeyListener, GateMateCallback {

    /**
     * Created once in onCreate; every method that touches it needs onCreate to have run first.
     */
    private GateMateConnection bleManager;
    /**
     * Set in onCreate and used as the context of the log session in connectGateMate.
     */
    Application app;
    /**
     * LiveData requires setValue to run on the main thread; sendData uses postValue, which may be
     * called from any thread.
     */
    private final MutableLiveData<String> statusLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> connectedLive = new MutableLiveData<>();
    private final MutableLiveData<Void> servicesReadyLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> keyResultLive = new MutableLiveData<>();
    /**
     * Carries failures and also the final "key is ok" or "key is wrong" outcome from onFinished.
     */
    private final MutableLiveData<String> errorLive = new MutableLiveData<>();
    /**
     * Handed to the connection in sendData before the nonce; call setNonceSuffix before sendData
     * to change it.
     */
    int nonceSuffix = 15;


    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        statusLive.setValue("Device Connecting");

    }

    @Override
    public void onRssiRead(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        errorLive.setValue("error " + errorCode);
        Log.e("safajonNew", "what is error of BLE:" + message + "  error code" + errorCode);
    }

    @Override
    public void onInitializing(BluetoothDevice device, boolean optionalServicesFound) {
        statusLive.setValue("Service initializing");
    }

    @Override
    public void onBlocksReceived(List<byte[]> list) {
        // The listener is registered before the request so that onKeyReceived gets the key; an
        // empty list throws at get(0).
        setKeyListener(this);
        requestAccessKey(list.get(0));
    }

    @Override
    public void showServerError(VolleyError volleyError) {
        // Parse failures in the base class also call this with null, so errorLive is set even when
        // no toast appears.
        super.showServerError(volleyError);
        // no key came from the server: this attempt ends with the error
        errorLive.setValue("server error");
    }

    /**
     * Applies nonceSuffix to the connection and then forwards the nonce. keyResultLive turns true
     * as soon as the nonce is handed over, not when the device answers.
     */
    public void sendData(byte[] nonce) {
        bleManager.setNonceSuffix(nonceSuffix);
        bleManager.onNonceReceived(nonce);
        keyResultLive.postValue(true);
    }

    @Override
    public void onKeyReceived(byte[] key) {
        // Receives the unmasked key from the response handler in AccessKeyActivity and writes it
        // to the device.
        bleManager.sendEncrypted(key);
    }

    @Override
    public void onInfoReceived(String[] info) {

    }

    @Override
    public void onLedChanged(boolean open) {
        keyResultLive.setValue(open);
    }

    @Override
    public void onFinished(boolean open) {
        Log.d("safajonNew", "on data recive button is called");
        if (open)
            errorLive.setValue("key is ok");
        else errorLive.setValue("key is wrong");
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        connectedLive.setValue(true);
        statusLive.setValue("Device Connect");

    }

    /**
     * app must already be set by onCreate; the log session is labelled with the scanned device's
     * address and name.
     */
    public void connectGateMate(ScannedDevice device) {
        ILogSession logSession = Logger.newSession(app, null, device.getAddress(),
                device.getName());
        bleManager.setLogger(logSession);

        bleManager.connect(device.getDevice());
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        connectedLive.setValue(false);

    }

    public void writeCommand(int command) {
        // Forwards the command value to the connection unchanged.
        bleManager.setState(command);
    }

    @Override
    public void onConnectionLost(BluetoothDevice bluetoothDevice) {
        connectedLive.setValue(false);
    }

    @Override
    public void onDeviceTimeout(BluetoothDevice bluetoothDevice) {

        connectedLive.setValue(false);

    }

    public void setNonceSuffix(int nonceSuffix) {
        this.nonceSuffix = nonceSuffix;
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {

    }

    @Override
    public boolean shouldAutoConnect(BluetoothDevice device) {
        // Returning false makes the connection attempt direct instead of waiting in the background
        // for the device.
        return false;
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device) {
        statusLive.setValue("state_discovering_services_completed" + device.getName());
        // Null is posted as a signal: observers only learn that discovery finished.
        servicesReadyLive.setValue(null);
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
            bleManager.setListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes only a link that is active; onDestroy closes the connection in any case.
        if (bleManager.isConnected())
            disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a connection still being made when the screen stopped is released with the screen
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
