/*
 * Base service that manages one BLE connection through a manager supplied by a subclass, and
 * reports each state change as a local broadcast. onStartCommand reads the target address from the
 * intent and asks the manager to connect. The manager then calls the listener methods here, which
 * update the connected flag, address and name and send the matching intents. LocalBinder gives
 * bound clients the connected flag and a way to disconnect, reading the same fields the callbacks
 * write. onCreate must run before any other call, because it creates the manager and registers
 * this service as its listener.
 */
package com.evvovel.gatemate.ble2;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evvovel.gatemate.config.DebugFlags;

public abstract class BleProfileService extends Service implements BleListener {
	/**
	 * Created in onCreate and closed and set to null in onDestroy, so it can only be used between
	 * those two callbacks.
	 */
	private BleManager<BleListener> manager;
	private Handler handler;
	/**
	 * Set true in onBind and onRebind and false in onUnbind; protected so subclasses can read it.
	 */
	protected boolean bound;
	/**
	 * Taken from the start intent, attached to the connected broadcast, and cleared on disconnect,
	 * link loss and destroy.
	 */
	private String deviceAddress;
	/**
	 * May be null when the adapter reports no name; onStartCommand broadcasts an extra state in
	 * that case.
	 */
	private String deviceName;
	private boolean started;
	/**
	 * True only between onDeviceConnected and the next disconnect, link loss, failure or destroy;
	 * LocalBinder.disconnect uses it to choose its path.
	 */
	private boolean connected;

	/**
	 * Each bind gets a fresh binder from createBinder, so a subclass override changes what every
	 * client receives.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Mark the service as bound. The flag is reset in onUnbind(...).
		bound = true;
		// Return the communication channel to the service.
		return createBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new Handler();
		// The subclass builds the manager; it must exist and have this service as listener before
		// onStartCommand calls connect on it.
		manager = createManager();
		manager.setListener(this);
	}

	/**
	 * Non-static inner class, so its methods read the enclosing service's connected flag and
	 * manager directly.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Disconnects from the sensor and cancels current connection attempt if such in progress.
		 */
		public final void disconnect() {
			if (DebugFlags.getDebug())
				Log.d("jdoe", "yeki goft disconnect besham????");

			// If the device is not connected, close the manager and report the disconnection right away.
			if (!connected) {
				// With no link to tear down, the binder closes the manager and calls
				// onDeviceDisconnected itself, which broadcasts state 0 and by default stops the
				// service.
				manager.close();
				onDeviceDisconnected();
				return;
			}
			// When connected, the state broadcast is left to the listener callbacks rather than
			// sent here.
			manager.disconnect();
		}

		/**
		 * Returns <code>true</code> if the device is connected to the sensor.
		 *
		 * @return <code>true</code> if device is connected to the proximity sensor, <code>false</code> otherwise
		 */
		public boolean isConnected() {
			return connected;
		}
	}

	/**
	 * Creates the service's binder. Override this method to return your own implementation.
	 *
	 * @return the service binder.
	 */
	protected LocalBinder createBinder() {
		return new LocalBinder();
	}

	/**
	 * Called when the activity has rebound to the service after being unbound (onRebind)
	 */
	protected void onRebound() {

	}

	/**
	 * Declared final so subclasses react through onRebound instead of overriding the rebind logic.
	 */
	@Override
	public final void onRebind(Intent intent) {
		bound = true;
		if (started)
			onRebound();

		// Resume the manager if the device is still connected
		if (started && connected) {
			started = false;
			manager.resume();
		}
	}

	/**
	 * Throws when the intent is null or has no address; otherwise it announces state 2, looks up
	 * the device and starts the connection. START_REDELIVER_INTENT makes the system redeliver this
	 * same intent if the process is killed, so the address is available again on restart.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * If the address is missing an UnsupportedOperationException is thrown.
		 */
		if (intent == null || !intent.hasExtra("no.nordicsemi.android.nrfblinky.EXTRA_DEVICE_ADDRESS"))
			throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");
		deviceAddress = intent.getStringExtra("no.nordicsemi.android.nrfblinky.EXTRA_DEVICE_ADDRESS");
		// State 2 goes out before the device lookup and before any manager callback.
		final Intent connectIntent = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE");
		connectIntent.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_CONNECTION_STATE", 2);
		LocalBroadcastManager.getInstance(this).sendBroadcast(connectIntent);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// getRemoteDevice builds a device object from the address without contacting it, and
		// throws IllegalArgumentException for a malformed address.
		final BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(deviceAddress);
		deviceName = device.getName();

		// Subclass hook that runs after address and name are stored and before connect is called.
		onPreConnect();

		if (DebugFlags.getDebug())
			Log.d("jdoe", "in service i tell to ble Manager to start conncetion :" + deviceName);

		// A null name sends state 20 as an additional broadcast, but the connect call below still
		// runs.
		if (deviceName == null) {
			if (DebugFlags.getDebug())
				Log.d("jdoe", "fahmidim ke in atraf nist");
			final Intent disconnectIntent = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE");
			disconnectIntent.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_CONNECTION_STATE", 20);
			LocalBroadcastManager.getInstance(this).sendBroadcast(disconnectIntent);
		}
		manager.connect(device);

		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Both paths return true, so the system calls onRebind instead of onBind when a client binds
	 * again.
	 */
	@Override
	public final boolean onUnbind(Intent intent) {
		bound = false;
		if (started)
			onUnbound();

		// If the device is still connected the service should live...
		if (started && connected) {
			manager.setActive(false);
			return true; // Return true to call onRebind(Intent) when activity returns.
		}

		return true; // Return true to call onRebind(Intent) when activity returns.
	}

	/**
	 * Called when the service has unbounded from the service
	 */
	protected void onUnbound() {

	}

	/**
	 * After this the manager is null, so no binder or listener call may reach it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		manager.close();
		manager = null;
		deviceAddress = null;
		deviceName = null;
		connected = false;
	}

	/**
	 * Called when the BLE device is connected
	 */
	@Override
	public void onDeviceConnected() {
		// Sets connected, then broadcasts state 1 with the address and name stored in
		// onStartCommand.
		connected = true;
		if (DebugFlags.getDebug())
			Log.d("jdoe", "in BLEProfile broadCast on Device Connceted ");

		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE");
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_CONNECTION_STATE", 1);
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_DEVICE_ADDRESS", deviceAddress);
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_DEVICE_NAME", deviceName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceConnecting() {
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE");
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_CONNECTION_STATE", 3);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceDisconnected() {
		// Clears the connection fields, broadcasts state 0, then stops the service through
		// stopSelfIfNeeded if shouldStopOnDisconnect returns true; both are subclass hooks.
		connected = false;
		deviceAddress = null;
		deviceName = null;

        /*
         * Notify user about changing the state of the device
		 */
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE");
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_CONNECTION_STATE", 0);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		if (shouldStopOnDisconnect()) {
			stopSelfIfNeeded();
		}
	}

	@Override
	public void onLinkLoss() {
		connected = false;
		deviceAddress = null;
		deviceName = null;

		// Notify user about changing state of the device
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE");
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_CONNECTION_STATE", 19);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		if (shouldStopOnDisconnect()) {
			stopSelfIfNeeded();
		}
	}

	@Override
	public void onConnectionFailed() {
		// Only the flag is cleared here; address and name stay set, state -1 is broadcast and the
		// service keeps running.
		connected = false;

		// Notify user about changing state of the device
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE");
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_CONNECTION_STATE", -1);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceReady() {
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.DEVICE_READY");
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onBondingRequired() {
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_BOND_STATE");
		// The bond extra uses the platform BluetoothDevice bond constants, here BOND_BONDING and
		// below BOND_BONDED.
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDING);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onBonded() {
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_BOND_STATE");
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onError(final String message, final int errorCode) {
        /*
		 * And error has occured. Let's notify user
         */
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_ERROR");
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_ERROR_MESSAGE", message);
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_ERROR_CODE", errorCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		manager.disconnect();

		stopSelf();
	}

	@Override
	public void onServicesDiscovered(final boolean optionalServicesFound) {
		// Notify user that service discovery is finished
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_SERVICES_DISCOVERED");
		// Primary is always true on success; only the optional-services result varies.
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_SERVICE_PRIMARY", true);
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_SERVICE_SECONDARY", optionalServicesFound);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onServicesUnavailable() {
		// Notify user that service discovery has failed
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_SERVICES_DISCOVERED");
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_SERVICE_PRIMARY", false);
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_SERVICE_SECONDARY", false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onBatteryLevel(final int batteryLevel) {
		// Notify user about new battery level
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_BATTERY_LEVEL");
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_BATTERY_LEVEL", batteryLevel);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Creates the manager used by this service to talk to the device.
	 *
	 * @return the manager
	 */
	protected abstract BleManager createManager();

	/**
	 * Called when service is about to connect to the device
	 */
	protected void onPreConnect() {
		// empty default implementation
	}

	/**
	 * Stops the service. The default implementation calls {@link #stopSelf()}.
	 */
	protected void stopSelfIfNeeded() {
		// The system destroys the service only after every bound client has also unbound.
		stopSelf();
	}

	/**
	 * This method returns true if the service should stop when the phone disconnects from the Bluetooth Device. If will return false, the service will keep
	 * running until it is stopped by calling stopSelf() or stopService() methods. The default implementation returns true.
	 *
	 * @return true to stop the service on disconnect, false to keep it running
	 */
	protected boolean shouldStopOnDisconnect() {
		return true;
	}
}
