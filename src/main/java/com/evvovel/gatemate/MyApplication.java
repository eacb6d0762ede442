/*
 * Application object that loads the saved gates at startup and exposes a beacon-scanning flag to
 * activities. onCreate calls startBeaconScanning, and MainActivity calls it again after location
 * permission is granted.
 */
package com.evvovel.gatemate;

import android.content.Context;
import android.util.Log;

import com.evvovel.gatemate.app.BeaconApp;
import com.evvovel.gatemate.data.Gate;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class MyApplication extends BeaconApp implements RangeNotifier {

    private boolean beaconScanning;

    /**
     * Loads saved gates into Gate.gates while the flag is clear; load errors are swallowed so
     * startup continues, and the flag, not the load result, is returned.
     */
    public boolean startBeaconScanning(Context context) {
        if(!beaconScanning) {
            try {
                Gate.loadGates(this);
            } catch (Exception e) {
            }
        }
        return beaconScanning;
    }

    public boolean isBeaconScanning() {
        return beaconScanning;
    }

    public boolean stopBeaconScanning() {
        beaconScanning = false;
        return true;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
    {
        Log.d("appdebugNew", "one person call me:)");
    }

    @Override
    public void onCreate() {
        Log.d("GateMateApp", "onCreate()");

        // Preload the AsyncTask class
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Exception ex) {
        }

        super.onCreate();
        // Start beacon scanning
        startBeaconScanning(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        stopBeaconScanning();
        super.onTerminate();
    }
}
