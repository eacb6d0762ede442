/*
 * Scans in the background for beacons in one region and posts a notification offering to open the
 * matching gate. startScanning runs only when the stored "switch_show_notification" flag is on; it
 * sets up the shared BeaconManager and binds this app to the beacon service. The library then
 * calls onBeaconServiceConnect, which registers a range notifier and starts ranging. Each ranged
 * beacon is matched to a Gate by its Bluetooth address, and lastNotifiedTimes limits notifications
 * per gate uid. stopScanning removes the notifiers and unbinds, and onCreate must run before
 * startScanning so that settings is set.
 */
package com.evvovel.gatemate.app;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class BeaconApp extends Application implements BeaconConsumer {
	/**
	 * Static, so the set-up in startScanning happens once per process and stopScanning reaches the
	 * same manager; null until the first startScanning with notifications on.
	 */
	private static BeaconManager beaconManager;
	SharedPreferences settings;

	// gate uid -> last time (seconds) the gate was seen
	HashMap<String, Integer> lastNotifiedTimes = new HashMap<>();

	/**
	 * Ranging matches only beacons whose first identifier equals this UUID; the null second and
	 * third identifiers match any value.
	 */
	final Region beaconRegion = new Region("myBeaons",
			Identifier.parse("ce9a7365-6d1d-41fa-b973-9079737c160e"),
			null,
			null);

	/**
	 * Needs onCreate to have set settings. Nothing is bound unless the
	 * "switch_show_notification" setting is on.
	 */
	public void startScanning() {
		Boolean showNotification = settings.getBoolean("switch_show_notification", false);
		if (showNotification) {

			// The manager and its parsers are set up on the first start only; later starts
			// (each onTrimMemory) bind it again.
			if (beaconManager == null) {
				beaconManager = BeaconManager.getInstanceForApplication(this);
				// background scan timing
				beaconManager.setBackgroundScanPeriod(2000);
				// In the background each cycle scans for 2000 ms and then idles for 11000 ms, so a
				// gate can go up to about 13 s before it is seen.
				beaconManager.setBackgroundBetweenScanPeriod(11000);
				//set the beacon format
				beaconManager.getBeaconParsers().add(new BeaconParser().
						setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
				beaconManager.getBeaconParsers().add(new BeaconParser().
						setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
				beaconManager.getBeaconParsers().add(new BeaconParser().
						setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v"));
			}

			//bind the beacon service

			beaconManager.bind(this);
		}
	}

	/**
	 * Tapping the notice opens GateMateActivity2 with the gate uid and a true "open or not" extra.
	 */
	public void notifyDoorNearby(Gate gate) {
		Intent mainIntent = new Intent(this, GateMateActivity2.class);
		mainIntent.putExtra("gateMateUid", gate.getUid());
		mainIntent.putExtra("open or not", true);
		// The notice's intent carries this gate's uid, not the one of an earlier notice.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// With auto-cancel off, the notice stays in the shade after it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("I see this is in near of \" " + gate.getName() + " \" Door")
				.setContentText("Tap to open Door")
				.setAutoCancel(false)
				.setContentIntent(pendingIntent)
				.setVibrate(new long[]{100, 1000, 400, 1000, 1000, 1000, 200, 1000, 1000, 1000})
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);


		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is fixed at 1, so a newer notice replaces the earlier one, whichever gate it was
		// for.
		notificationManager.notify(1, builder.build());
	}

	/**
	 * The notifiers must be removed because onBeaconServiceConnect adds a new range notifier on
	 * each connect; without this, each rebind would add one more and every beacon would be handled
	 * once per notifier. Any Throwable is swallowed, so a call when scanning never started has no
	 * effect.
	 */
	public void stopScanning() {
		Log.d("devlogNew", "it is destroy");
		try {
			beaconManager.removeAllMonitorNotifiers();
			beaconManager.removeAllRangeNotifiers();
			beaconManager.unbind(this);
		} catch (Throwable t) {

		}
	}

	/**
	 * Called by the library once bind has connected; ranging only begins here.
	 */
	@Override
	public void onBeaconServiceConnect() {

		beaconManager.addRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				for (Beacon beacon : beacons) {
					Log.e("devlogNe", "distance: " + beacon.getDistance() + " id:" + beacon.getId1() + "/" + beacon.getId2() + "/" + beacon.getId3());
					// Gates are looked up by the beacon's Bluetooth MAC address, not by its
					// identifiers; beacons with no entry in Gate.gates are skipped.
					Gate gate = Gate.gates.get(beacon.getBluetoothAddress());
					if (gate != null)
					{
						Log.e("devlogNew", "mac is:" +beacon.getBluetoothAddress()+"distance: " + beacon.getDistance() + " id:" + beacon.getId1() + "/" + beacon.getId2() + "/" + beacon.getId3());
						if (lastNotifiedTimes.containsKey(gate.getUid())) {
							Integer lastNotifiedTime = lastNotifiedTimes.get(gate.getUid());
							// Seconds since the epoch, cut down to an int.
							int timeNow= (int) (Calendar.getInstance().getTime().getTime() / 1000);
							// Example: last seen at 1000 s and now 1200 s gives fiveMinuteAgo 900;
							// 1000 >= 900, so the time becomes 1200 and no notice is sent. Every
							// sighting refreshes the time, so a gate that stays in view notifies
							// once and again only after more than 300 s with no sighting.
							int fiveMinuteAgo=timeNow -300;
							// seen within the last five minutes: only refresh the timestamp
							if(lastNotifiedTime>=fiveMinuteAgo){
								//no sending notification
								lastNotifiedTimes.put(gate.getUid(), (int) (Calendar.getInstance().getTime().getTime() / 1000));
								continue;

							}else{
								Log.d("devlogNew", "time to send Notification is:" + (int) (Calendar.getInstance().getTime().getTime() / 1000));

								lastNotifiedTimes.put(gate.getUid(), (int) (Calendar.getInstance().getTime().getTime() / 1000));
							}

						} else {
							// First sighting of this gate in the process: record the time and fall
							// through to notify.
							lastNotifiedTimes.put(gate.getUid(), (int) (Calendar.getInstance().getTime().getTime() / 1000));
							Log.d("devlogNew", "time to send Notification is:" + (int) (Calendar.getInstance().getTime().getTime() / 1000));

						}
						// Reached only on a first sighting or after a gap of more than 300 s.
						notifyDoorNearby(gate);

					}

				}
			}

		});

		try {
			// If this throws RemoteException, the trace is printed and ranging is not started,
			// although the notifier stays registered.
			beaconManager.startRangingBeaconsInRegion(beaconRegion);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LockingActivity and CreatePatternLock read their switches from this same preferences
		// file.
		settings = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
