/*
 * Scans for BLE advertisements that carry either of two service UUIDs and watches for one device
 * by its MAC address. startScan registers the shared scanCallback with the Nordic compat scanner.
 * Each result is compared with the stored address, and a match stops the scan and goes to the
 * DeviceFoundListener as a ScannedDevice. The constructor registers, on the application, a
 * Bluetooth state receiver and, from Marshmallow on, a location mode receiver. The Bluetooth
 * receiver stops the scan when the adapter goes off, and the static scanning flag keeps a second
 * scan from starting while one runs.
 */
package com.evvovel.gatemate.ble;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.util.Log;

import com.evvovel.gatemate.LocationPermissions;
import com.evvovel.gatemate.bluetooth.ScannedDevice;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {

    /*********************** scan for devices ***********************/


    Application application;
    String deviceAddress;
    DeviceFoundListener listener;

    /**
     * Static, so it is shared by every BleScanner instance: while any of them is scanning,
     * startScan on another returns at once. stopScan and onScanFailed reset it.
     */
    static boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // When the location-not-required flag is set but location mode is off, the flag is
            // cleared before the result is handled.
            if (LocationPermissions.isLocationNotRequired(getApplication()) && !LocationPermissions.isLocationModeEnabled(getApplication())) {
                LocationPermissions.clearLocationNotRequired(getApplication());
            }

            Log.d("gatelogNew", result.getDevice().getName()+" MAC:"+result.getDevice().getAddress());

            // Exact, case-sensitive string comparison, so a null deviceAddress never matches. The
            // scan is stopped before the listener runs, so later advertisements from the same
            // device do not report it again.
            if (result.getDevice().getAddress().equals(deviceAddress)) {
                stopScan();
                listener.onDeviceFound(new ScannedDevice(result));
            }
        }

        // Not reached in practice, because setReportDelay(0) makes the scanner deliver each result
        // to onScanResult instead of in batches.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets a later startScan try again instead of returning early.
            scanning = false;
        }
    };

    public BleScanner(Application application, String deviceAddress, DeviceFoundListener listener){
        registerReceivers(application);
        this.application = application;
        this.deviceAddress = deviceAddress;
        this.listener = listener;
    }

    private void registerReceivers(Application application) {
        application.registerReceiver(bluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (LocationPermissions.isAtLeastMarshmallow()) {
            application.registerReceiver(locationReceiver,
                    new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }
    }

    Application getApplication() {
        return application;
    }

    public void startScan() {
        if (scanning) {
            return;
        }

        // Low-latency mode without hardware batching, so each matching advertisement is reported
        // as soon as it is seen.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        ParcelUuid uuid_lollipop = ParcelUuid.fromString("00001804-0000-1000-8000-00805f9b34fb");
        ParcelUuid uuid_anroid10 = ParcelUuid.fromString("00001523-1212-efde-1523-785feabcd123");

        // The scanner treats the filter list as alternatives, so a device advertising either UUID
        // is reported.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(uuid_lollipop).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(uuid_anroid10).build());

        Log.d("gatelogNew", "startScanning");
        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
        scanning = true;
    }

    /**
     * Stops by the same scanCallback instance that startScan registered, which is how the scanner
     * identifies the scan.
     */
    public void stopScan() {
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        scanning = false;
    }

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationPermissions.isLocationModeEnabled(context);
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the intent has no extras, both states default to STATE_OFF.
            final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.STATE_OFF);
            final int previousBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,BluetoothAdapter.STATE_OFF);

            switch (bluetoothState) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // Stops only on the first step into an off state. For example, ON to
                    // TURNING_OFF calls stopScan, while the following TURNING_OFF to OFF does not,
                    // because the previous state is already off-going.
                    if (previousBluetoothState != BluetoothAdapter.STATE_TURNING_OFF && previousBluetoothState != BluetoothAdapter.STATE_OFF) {
                        stopScan();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    break;
            }
        }
    };
}
