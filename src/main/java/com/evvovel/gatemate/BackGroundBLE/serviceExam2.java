/*
 * Ranges beacons in the background and posts a notification when a registered gate's beacon is
 * near. onCreate loads preferences and configures the shared AltBeacon manager with scan timing
 * and three layouts. The "test" extra in onStartCommand binds or unbinds the manager. Once it is
 * bound, onBeaconServiceConnect registers a range notifier and starts ranging. Each ranged beacon
 * is looked up in Gate.gates by its Bluetooth address, and lastSeenTimes throttles repeat
 * notifications per gate uid.
 */
package com.evvovel.gatemate.BackGroundBLE;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evvovel.gatemate.OpenTheDoor.GateMateActivity2;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class serviceExam2 extends Service implements BeaconConsumer {
    IBinder binder;
    int startMode;
    boolean rebindAllowed;
    private static BeaconManager beaconManager;
    SharedPreferences settings;
    /**
     * Maps gate uid to the last second since the epoch at which its beacon was ranged; it lasts
     * only as long as this service instance.
     */
    HashMap<String, Integer> lastSeenTimes = new HashMap<String, Integer>();
    /**
     * Only beacons whose first identifier equals this value match, because the null second and
     * third identifiers accept any value.
     */
    final Region region = new Region("myBeaons", Identifier.parse("ce9a7365-6d1d-41fa-b973-9079737c160e"), null, null);


    @Override
    public void onCreate() {
        settings = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // In background mode each 2 second scan is followed by an 11 second pause, so range
        // callbacks come in bursts about 13 seconds apart.
        beaconManager.setBackgroundScanPeriod(2000l);
        beaconManager.setBackgroundBetweenScanPeriod(11000l);
        // Each parser lets the manager recognise one more advertisement layout; a beacon that
        // matches none of the three never reaches the range notifier.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v"));


    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return rebindAllowed;
    }


    @Override
    public void onDestroy() {
        Log.d("tomNew", "it is destroy");

        // The notifiers are dropped before ranging stops, so no late range callback can post a
        // notification.
        beaconManager.unbind(this);
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.removeAllRangeNotifiers();

        // The two stops are wrapped separately, so a RemoteException from the first does not skip
        // the second.
        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            beaconManager.stopMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        if (intent != null) {
            Log.d("tomNew", "in the service i see new intent it is contain:" + intent.getAction() + " data is:" + intent.getIntExtra("test", 3));
            // "test" extra: 0 stops ranging, 1 starts it when notifications are enabled
            switch (intent.getIntExtra("test", 3)) {
                case 0:
                    beaconManager.unbind(this);
                    try {
                        beaconManager.stopRangingBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e("tomNew", "error of this1:" + e.getMessage());
                    }
                    break;
                case 1:
                    // Ranging starts only when the switch_show_notification preference is on;
                    // otherwise the intent changes nothing.
                    if (settings.getBoolean("switch_show_notification", false)) {
                        beaconManager.bind(this);
                        try {
                            beaconManager.startRangingBeaconsInRegion(region);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Log.e("tomNew", "error of this2:" + e.getMessage());
                        }
                    }
                    break;
                // An intent without the extra reads as 3 and lands here untouched.
                default:
                    break;
            }

        }

        return startMode;
    }

    @Override
    public void onBeaconServiceConnect() {

        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                for (Beacon beacon : beacons) {
                    Log.e("tomNe", "distance: " + beacon.getDistance() + " id:" + beacon.getId1() + "/" + beacon.getId2() + "/" + beacon.getId3());
                    // Gate.gates is keyed by Bluetooth address, so beacons from unregistered
                    // devices are only logged.
                    final Gate gate = Gate.gates.get(beacon.getBluetoothAddress());

                    if (gate != null) {
                        Log.e("tomNew", "mac is:" + beacon.getBluetoothAddress() + "distance: " + beacon.getDistance() + " id:" + beacon.getId1() + "/" + beacon.getId2() + "/" + beacon.getId3());
                        // Example: a gate last seen at second 100 and ranged again at 102 passes
                        // 100 >= 99, so its time is refreshed and no notification is sent. Ranged
                        // at 104 instead, 100 >= 101 fails and a notification follows. Continuous
                        // sightings keep refreshing the time, so a gate notifies again only after
                        // a gap of more than 3 seconds.
                        if (lastSeenTimes.containsKey(gate.getUid())) {

                            // Seen within the last 3 seconds: refresh the time, no new notification
                            if (lastSeenTimes.get(gate.getUid()) >= ((int) (Calendar.getInstance().getTime().getTime() / 1000)) - 3) {
                                lastSeenTimes.put(gate.getUid(), (int) (Calendar.getInstance().getTime().getTime() / 1000));
                                continue;

                            }
                            Log.d("tomNew", "time to send Notification is:" + ((int) (Calendar.getInstance().getTime().getTime() / 1000)));
                        } else {
                            Log.d("tomNew", "time to send Notification is:" + ((int) (Calendar.getInstance().getTime().getTime() / 1000)));
                        }

                        // The time is recorded before notifying, so sightings within the next 3
                        // seconds are suppressed.
                        lastSeenTimes.put(gate.getUid(), (int) (Calendar.getInstance().getTime().getTime() / 1000));
                        showDoorNotification(gate);
                    }
                }
            }
        });
        try {
            // Ranging starts after the notifier is added, so the first results already have a
            // notifier to receive them.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }


    public void showDoorNotification(Gate gate) {
        Intent intent = new Intent(this, GateMateActivity2.class);
        intent.putExtra("gateMateUid", gate.getUid());
        intent.putExtra("open or not", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
        // replaced by the most recently notified gate's uid.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)

                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("I see this is in near of \" " + gate.getName() + " \" Door")
                .setContentText("Tap to open Door").setAutoCancel(false)
                .setContentIntent(pIntent).setVibrate(new long[]{100, 1000, 400, 1000, 1000, 1000, 200, 1000, 1000, 1000}).setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every gate uses notification id 1, so a new notification replaces the previous one
        // instead of stacking.
        manager.notify(1, builder.build());
    }


}
