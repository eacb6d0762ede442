/*
 * Gathers what the add-gate steps learn about a new gate, its device, four information strings,
 * PIN, keys, name, icon and colour, so the host can store it with saveGate. A step can also ask
 * the host to run a BeaconScanFragment.ScanTask and read back the PIN and the scanned devices.
 */
package com.evvovel.gatemate.controller;

import com.evvovel.gatemate.AddGateMateSenario.BeaconScanFragment;
import com.evvovel.gatemate.bluetooth.ScannedDevice;

/**
 * What the add-gate step fragments hand to their host activity (AddGateMateActivity).
 */
public interface AddGateController {

    void requestScan(BeaconScanFragment.ScanTask scanTask);

    void setDevice(ScannedDevice device);

    void onDeviceReady(ScannedDevice device);

    void setFirstDeviceInfo(String manufacturer);

    void setSecondDeviceInfo(String model);

    void setThirdDeviceInfo(String serial);

    void setFourthDeviceInfo(String firmwareVersion);

    void setPin(byte[] pin);

    void setBleKey(byte[] verificationCode);

    void setVoiceKey(byte[] adminGuestKey);

    void setTextKey(byte[] guestKey);

    void setEmailKey(byte[] serverKey);

    void onNameEntered(String name);

    void onIconSelected(int iconId);

    void setColor(int color);

    int saveGate();

    byte[] getPin();

    ScannedDevice getProDevice();

    ScannedDevice getGateMateDevice();
}
