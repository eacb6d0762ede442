// Replacement for org.altbeacon.beacon.BeaconManager (AltBeacon android-beacon-library, not served
// here). Ranging is real: while a region is ranged, the platform's BLE scanner
// (BluetoothAdapter.getBluetoothLeScanner().startScan) runs, each advertisement is decoded with the
// registered BeaconParser layouts, and once per scan period the beacons seen in each ranged region
// are reported to the range notifiers on the main thread. bind() tells the consumer at once (on
// the main thread) that the manager is ready; there is no separate service process.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {
    private static BeaconManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BeaconParser> parsers = new CopyOnWriteArrayList<>();
    private final Set<BeaconConsumer> consumers = new CopyOnWriteArraySet<>();
    private final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<>();
    private final Set<Region> rangedRegions = new CopyOnWriteArraySet<>();
    private final Map<String, Beacon> seen = new LinkedHashMap<>();
    private long scanPeriod = 1100;
    private BluetoothLeScanner scanner;
    private boolean reportPending;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onAdvertisement(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onAdvertisement(result);
        }
    };

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            List<Beacon> cycle;
            synchronized (seen) {
                cycle = new ArrayList<>(seen.values());
                seen.clear();
                reportPending = false;
            }
            for (Region region : rangedRegions) {
                List<Beacon> inRegion = new ArrayList<>();
                for (Beacon beacon : cycle) if (region.matchesBeacon(beacon)) inRegion.add(beacon);
                if (inRegion.isEmpty()) continue;
                for (RangeNotifier notifier : rangeNotifiers) notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    };

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) instance = new BeaconManager();
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    public void setBackgroundScanPeriod(long millis) {
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
    }

    public void bind(final BeaconConsumer consumer) {
        if (!consumers.add(consumer)) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (consumers.contains(consumer)) consumer.onBeaconServiceConnect();
            }
        });
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            updateScan();
        }
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public void removeRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.remove(notifier);
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    public void removeAllMonitorNotifiers() {
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
        updateScan();
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        updateScan();
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
    }

    private synchronized void updateScan() {
        if (!rangedRegions.isEmpty() && scanner == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.w("BeaconManager", "no Bluetooth LE scanner, nothing is ranged");
                return;
            }
            scanner.startScan(scanCallback);
        } else if (rangedRegions.isEmpty() && scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private void onAdvertisement(ScanResult result) {
        byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        String address = result.getDevice() == null ? null : result.getDevice().getAddress();
        for (BeaconParser parser : parsers) {
            Beacon beacon = parser.fromScanData(record, result.getRssi(), address);
            if (beacon == null) continue;
            synchronized (seen) {
                seen.put(address + beacon.getId1() + beacon.getId2() + beacon.getId3(), beacon);
                if (!reportPending) {
                    reportPending = true;
                    handler.postDelayed(report, scanPeriod);
                }
            }
            return;
        }
    }
}
