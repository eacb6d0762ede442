/*
 * Receives gate status changes and unlock results, in addition to BleListener's events.
 */
package com.evvovel.gatemate.serviceBle;

import com.evvovel.gatemate.ble2.BleListener;

public interface GateCallback extends BleListener {

    void onStatusChange(boolean status);
    void onResult(boolean result);
}
