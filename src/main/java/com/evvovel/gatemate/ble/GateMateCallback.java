/*
 * Events GateMateConnection reports: data blocks, an exchange's success, four info strings and the
 * LED state.
 */
package com.evvovel.gatemate.ble;

import java.util.List;

public interface GateMateCallback extends BleDeviceCallbacks {

    void onBlocksReceived(List<byte[]> encryptedBlock);
    void onFinished(boolean successful);
    void onInfoReceived(String[] info);
    void onLedChanged(boolean ledState);
}
