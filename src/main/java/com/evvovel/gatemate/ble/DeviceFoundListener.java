/*
 * Receives the scan result that BleScanner matched to its target address.
 */
package com.evvovel.gatemate.ble;

import com.evvovel.gatemate.bluetooth.ScannedDevice;

public interface DeviceFoundListener {
    void onDeviceFound(ScannedDevice scannedDevice);
}
