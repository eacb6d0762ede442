/*
 * Receives BleManager's connection events without the device; of the two onServicesDiscovered
 * forms, the manager calls only the one taking a flag, always with false.
 */
package com.evvovel.gatemate.ble2;

/**
 * Connection events a BleManager reports to its service.
 */
public interface BleListener {

	void onDeviceConnecting();
	void onDeviceConnected();
	void onDeviceDisconnected();
	void onLinkLoss();
	void onConnectionFailed();
	void onServicesDiscovered();
	void onServicesDiscovered(boolean optionalServicesFound);
	void onServicesUnavailable();
	void onDeviceReady();
	void onBondingRequired();
	void onBonded();
	void onError(String message, int errorCode);
	void onBatteryLevel(int batteryLevel);
}
