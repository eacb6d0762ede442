/*
 * Receives the connection events BleManager reports when its listener implements this interface,
 * each naming the device; an error is always followed by onDeviceDisconnected, and an accepted
 * discovery is followed by onInitializing with retry false.
 */
package com.evvovel.gatemate.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Connection events of a gate connection, each with the device it concerns.
 */
public interface BleDeviceCallbacks {

    void onDeviceConnecting(BluetoothDevice device);
    void onDeviceConnected(BluetoothDevice device);
    void onDeviceDisconnected(BluetoothDevice device);
    void onConnectionLost(BluetoothDevice device);
    void onError(BluetoothDevice device, String message, int errorCode);
    void onDeviceTimeout(BluetoothDevice device);
    void onServicesDiscovered(BluetoothDevice device);
    void onDeviceReady(BluetoothDevice device);
    void onDeviceRemoved(BluetoothDevice device);
    void onBondingStarted(BluetoothDevice device);
    boolean shouldAutoConnect(BluetoothDevice device);
    void onInitializing(BluetoothDevice device, boolean retry);
    void onRssiRead(BluetoothDevice device, int rssi);
}
