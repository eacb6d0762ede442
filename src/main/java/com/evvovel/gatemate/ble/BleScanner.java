package com.evvovel.gatemate.ble;

import a.a.a.c.a.a.h;
import a.a.a.c.a.a.i;
import a.a.a.c.a.a.k;
import a.a.a.c.a.a.l;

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
     * Static, so it is shared by every instance: one scanner's running scan makes startScan on
     * another return early.
     */
    static boolean scanning = false;

    private final h scanCallback = new h() {

        @Override
        public void a(int errorCode, k result) {
            // When location is required but disabled, each result clears the requirement flag.
            if (LocationPermissions.isLocationRequired(getApplication()) && !LocationPermissions.isLocationEnabled(getApplication())) {
                LocationPermissions.markLocationNotRequired(getApplication());
            }

            Log.d("gatelogNew", result.a().getName()+" MAC:"+result.a().getAddress());

            // String.equals is case-sensitive, so the stored address must match the reported
            // format exactly. The scan is stopped before the listener is called.
            if (result.a().getAddress().equals(deviceAddress)) {
                stopScan();
                listener.onDeviceFound(new ScannedDevice(result));
            }
        }

        @Override
        public void a(List<k> results) {
        }

        @Override
        public void a(int errorCode) {
            // On scan failure only the flag is reset; the listener is not told.
            scanning = false;
        }
    };

    public BleScanner(Application application, String deviceAddress, DeviceFoundListener listener){
        // Receivers are registered on the application context when the scanner is constructed.
        registerReceivers(application);
        this.application = application;
        this.deviceAddress = deviceAddress;
        this.listener = listener;
    }

    private void registerReceivers(Application application) {
        application.registerReceiver(bluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (LocationPermissions.needsLocationModeReceiver()) {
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

        l settings = new l.a_2()
                .a(2)
                .a(0L)
                .a(false)
                .a();

        ParcelUuid uuid_lollipop = ParcelUuid.fromString("00001804-0000-1000-8000-00805f9b34fb");
        // A device advertising either service UUID passes, since Android scan filters match if any
        // one filter matches.
        ParcelUuid uuid_anroid10 = ParcelUuid.fromString("00001523-1212-efde-1523-785feabcd123");

        List<i> filters = new ArrayList<>();
        filters.add(new i.a_2().a(uuid_lollipop).a());
        filters.add(new i.a_2().a(uuid_anroid10).a());

        Log.d("gatelogNew", "startScanning");
        a.a.a.c.a.a.a_2.a().a(filters, settings, scanCallback);
        // Set only after the start call returns.
        scanning = true;
    }

    public void stopScan() {
        a.a.a.c.a.a.a_2.a().a(scanCallback);
        scanning = false;
    }

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationPermissions.isLocationEnabled(context);
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as STATE_OFF.
            final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.STATE_OFF);
            final int previousBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,BluetoothAdapter.STATE_OFF);

            switch (bluetoothState) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // Stops only on a transition from an on state, so the usual TURNING_OFF then
                    // OFF pair stops the scan once.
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
