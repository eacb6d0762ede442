/*
 * Bridges bound screens and the GateBleService manager: the binder forwards keys to the manager,
 * and the manager's GateCallback events come back here to record the door state and, on success,
 * notify local receivers.
 */
package com.evvovel.gatemate.serviceBle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evvovel.gatemate.ble2.BleManager;
import com.evvovel.gatemate.ble2.BleProfileService;
import com.evvovel.gatemate.config.DebugFlags;

/**
 * Opens a gate: connects to the device given at start, hands the key to GateBleService and
 * broadcasts the result as BROADCAST_LED_STATE_CHANGED, a wrong key as BROADCAST_ERROR.
 */
public class BlinkyService extends BleProfileService implements GateCallback {
	/**
	 * Set by createManager; the binder forwards every key to it.
	 */
	private GateBleService manager;
	private byte[] key;
	/**
	 * Last status from onStatusChange; shouldOpenDoor offers opening while it is false.
	 */
	private boolean doorOpen;

	public class BlinkyBinder extends LocalBinder {
		public void sendPin(final byte[] pin) {
			// A PIN takes the same path as a key, through onNonceReceived.
			sendKey(pin);
		}

		public void sendKey(final byte[] key) {
			manager.onNonceReceived(key);
		}

		public boolean shouldOpenDoor() {
			return !doorOpen;
		}

		/**
		 * Sends the key the service was started with ("stringKey").
		 */
		public void sendDoorCommand() {
			sendKey(key);
		}
	}

	@Override
	protected LocalBinder createBinder() {
		return new BlinkyBinder();
	}

	@Override
	protected BleManager createManager() {
		return manager = new GateBleService(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null)
			key = intent.getByteArrayExtra("stringKey");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onServicesDiscovered() {
		if (DebugFlags.getDebug())
			Log.d("jdoe", "gate services found");
	}

	@Override
	public void onStatusChange(final boolean status) {
		doorOpen = status;
	}

	@Override
	public void onResult(final boolean result) {
		if (!result) {
			onError("The key is wrong", 0);
			return;
		}
		final Intent broadcast = new Intent("no.nordicsemi.android.nrfblinky.BROADCAST_LED_STATE_CHANGED");
		// The extra is always false, whatever the door state.
		broadcast.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_DATA", false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
