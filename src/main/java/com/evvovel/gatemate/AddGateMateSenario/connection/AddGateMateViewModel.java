/*
 * Bridges a GateMateConnection to LiveData for the add-device flow. The constructor creates the
 * connection and registers this object as its listener. connectGateMate opens a logged connection,
 * and the callbacks turn connection events into statusMessage, connected, servicesDiscovered and
 * ready. readDeviceInfo asks for device info; when the strings arrive, the connection is closed,
 * the strings are kept in characteristics and ready turns true. Only statusMessage and ready have
 * getters.
 */
package com.evvovel.gatemate.AddGateMateSenario.connection;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evvovel.gatemate.ble.GateMateCallback;
import com.evvovel.gatemate.ble.GateMateConnection;
import com.evvovel.gatemate.bluetooth.ScannedDevice;

import java.util.List;

public class AddGateMateViewModel implements GateMateCallback {
    Context context;
    private GateMateConnection bleManager;
    private final MutableLiveData<String> statusMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> connected = new MutableLiveData<>();
    private final MutableLiveData<Void> servicesDiscovered = new MutableLiveData<>();
    private final MutableLiveData<Boolean> ready = new MutableLiveData<>();
    public String[] characteristics;

    public AddGateMateViewModel(Context context) {
        this.context = context;
        // The field is always null at this point, so each instance builds its own connection, and
        // setListener routes every callback below back to this object.
        if (bleManager == null) {
            bleManager = new GateMateConnection(context);
            bleManager.setListener(this);
        }

    }


    private void disconnect() {
        bleManager.close();
    }

    public LiveData<String> getStatusMessage() {
        return statusMessage;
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
        // A new log session keyed by the scanned address and name is attached before connect, so
        // the connection's events are logged under that device.
        ILogSession logSession = Logger.newSession(context, null, scannedDevice.getAddress(), scannedDevice.getName());
        bleManager.setLogger(logSession);
        bleManager.connect(scannedDevice.getDevice());
    }

    public void readDeviceInfo(){
        // Index 0 picks which info characteristic GateMateConnection reads, and the result comes
        // back through onInfoReceived.
        bleManager.selectInfoCharacteristic(0);
    }



    @Override
    public void onLedChanged(boolean value) {


    }

    @Override
    public void onConnectionLost(BluetoothDevice device) {
        connected.setValue(false);

    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        // Only error code 133 changes state here, marking the device not ready; every other error
        // is ignored.
        if (errorCode==133) {
            ready.setValue(false);
        }

    }

    @Override
    public void onDeviceTimeout(BluetoothDevice device) {
        connected.setValue(false);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device) {
        statusMessage.setValue("state_discovering_services_completed" + device.getName());
        // A Void LiveData can carry only null, so this set acts as a bare event signal to
        // observers.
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
        // The connection is closed as soon as the info arrives. characteristics then holds the
        // strings, and setting ready to true tells observers they can be read.
        disconnect();
        this.characteristics = data;
        Log.e("tomNew", "I Recive All CharacterStic:"+data[0]+",  :"+data[1]+",  :"+data[2]+",  :"+data[3]  );
        ready.setValue(true);

    }

    @Override
    public void onFinished(boolean success) {
        // ready mirrors the outcome of the operation, so a failed run reports false, as error 133
        // does.
        ready.setValue(success);

    }

    @Override
    public void onInitializing(BluetoothDevice device, boolean retry) {
        statusMessage.setValue("Service initializing");

    }

    public LiveData<Boolean> getReadyState() {
        return ready;
    }

    @Override
    public void onRssiRead(BluetoothDevice device, int rssi) {

    }
}
