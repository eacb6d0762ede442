/*
 * A snapshot taken from one scan result when the object is built; later results for the same
 * device do not change it.
 */
package com.evvovel.gatemate.bluetooth;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A device seen by a scan: the device, its address, name and signal strength.
 */
public class ScannedDevice {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;

    public ScannedDevice(ScanResult scanResult) {
        device = scanResult.getDevice();
        // Prefers the name advertised in the scan record and falls back to the device's own name,
        // which can be null when neither is known.
        name = scanResult.getScanRecord() != null && scanResult.getScanRecord().getDeviceName() != null
                ? scanResult.getScanRecord().getDeviceName() : device.getName();
        rssi = scanResult.getRssi();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
