/*
 * Each connection follows a fixed order: connect reports CONNECTING, the platform's
 * STATE_CONNECTED sets connected and reports CONNECTED, discovery runs from a main-thread post,
 * and an accepted discovery reports SERVICES_DISCOVERED before the request queue starts and READY
 * once it is empty. Platform callbacks are acted on only when they carry the current gatt, which
 * close nulls, so events from a replaced or closed connection are dropped. The connected and
 * userDisconnected flags together decide whether a drop is reported as an error, a disconnect or a
 * link loss.
 */
package com.evvovel.gatemate.ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvovel.gatemate.ble.BleDeviceCallbacks;

import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

/**
 * Talks to one BLE device: connects, discovers services, lets the GattCallback decide whether the
 * device is supported, runs its request queue one request at a time, and passes writes,
 * notifications and indications to it. Connection events go to the listener, which is either a
 * BleListener (services) or a BleDeviceCallbacks (screens and view models).
 */
public abstract class BleManager<E> {
	private static final String TAG = "BleManager";
	/**
	 * Client Characteristic Configuration descriptor; writing it turns a characteristic's
	 * notifications or indications on in the device.
	 */
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Internal event codes that report maps onto the listener's methods; they never leave this
	 * class.
	 */
	private static final int CONNECTING = 0, CONNECTED = 1, DISCONNECTED = 2, LINK_LOSS = 3,
			SERVICES_DISCOVERED = 4, SERVICES_UNAVAILABLE = 5, READY = 6, ERROR = 7;

	protected final Context context;
	protected E listener;
	/**
	 * Defers service discovery out of the connection-state callback onto the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothDevice device;
	/**
	 * Current connection, null once closed; every platform callback compares its gatt argument
	 * with this field.
	 */
	private BluetoothGatt gatt;
	private ILogSession logSession;
	/**
	 * Pending subscription requests: set when services are accepted, cleared when it runs empty or
	 * on close, and nextRequest does nothing while it is null.
	 */
	private Queue<GattRequest> requestQueue;
	/**
	 * True only between a successful STATE_CONNECTED callback and the next close.
	 */
	private boolean connected;
	/**
	 * Set by disconnect and cleared by connect; it decides whether a drop from a connected state
	 * counts as a plain disconnect or as link loss.
	 */
	private boolean userDisconnected;

	public BleManager(final Context context) {
		this.context = context;
	}

	/**
	 * Returns the callback that knows the device's services and requests.
	 */
	protected abstract GattCallback getCallback();

	protected boolean shouldAutoConnect() {
		return false;
	}

	public void setListener(final E listener) {
		this.listener = listener;
	}

	public void setLogger(final ILogSession session) {
		this.logSession = session;
	}

	/**
	 * The service's foreground state; the manager works the same in both.
	 */
	public void setActive(final boolean active) {
	}

	public void resume() {
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Connects to the device, closing any earlier connection of this manager first; a device
	 * already connected stays as it is.
	 */
	public void connect(final BluetoothDevice device) {
		// Same device and already connected: nothing happens and no CONNECTING is reported. A
		// different device, or one still connecting, goes through close, which drops the old gatt
		// without telling the listener.
		if (connected && device.equals(this.device)) {
			return;
		}
		close();
		this.device = device;
		// Reset so a later drop of this new connection counts as link loss unless disconnect is
		// called again.
		userDisconnected = false;
		log(Log.INFO, "Connecting to " + device.getAddress());
		report(CONNECTING, null, 0);
		gatt = device.connectGatt(context, shouldAutoConnect(), gattCallback);
	}

	/**
	 * Disconnects from the device; the listener hears of it when the link is down.
	 */
	public void disconnect() {
		// Set first so the coming STATE_DISCONNECTED callback reports DISCONNECTED rather than
		// LINK_LOSS.
		userDisconnected = true;
		if (gatt != null && connected) {
			gatt.disconnect();
		} else {
			// No gatt, or not yet connected: the attempt is closed at once, and because close
			// reports nothing, the listener gets no event for it.
			close();
		}
	}

	/**
	 * Releases the connection without reporting anything.
	 */
	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		connected = false;
		// Dropping the queue keeps a late descriptor write from starting further subscriptions.
		requestQueue = null;
	}

	protected void log(final int level, final String message) {
		Logger.log(logSession, level, message);
	}

	/**
	 * Subscribes to the characteristic's notifications.
	 */
	protected boolean enableNotify(final BluetoothGattCharacteristic characteristic) {
		return subscribe(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	}

	/**
	 * Writes the characteristic's current value to the device.
	 */
	protected boolean writeTo(final BluetoothGattCharacteristic characteristic) {
		// Returns false without writing when there is no connection; otherwise the platform's
		// result only says whether the write started, and its completion arrives in
		// onCharacteristicWrite.
		if (gatt == null || characteristic == null)
			return false;
		log(Log.VERBOSE, "Writing " + characteristic.getUuid());
		return gatt.writeCharacteristic(characteristic);
	}

	private boolean subscribe(final BluetoothGattCharacteristic characteristic, final int property, final byte[] value) {
		// Fails without touching the device when the characteristic lacks the requested property,
		// such as asking for indications on one that only notifies.
		if (gatt == null || characteristic == null || (characteristic.getProperties() & property) == 0)
			return false;
		// Enables local delivery first; the descriptor write then asks the device to send the
		// changes.
		gatt.setCharacteristicNotification(characteristic, true);
		final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
		// Without the configuration descriptor the method returns false, although local delivery
		// has already been enabled.
		if (descriptor == null)
			return false;
		descriptor.setValue(value);
		return gatt.writeDescriptor(descriptor);
	}

	/**
	 * Runs the next request of the queue; an empty queue means the device is ready.
	 */
	private void nextRequest() {
		final Queue<GattRequest> queue = requestQueue;
		// A null queue means services were not accepted yet, the queue already finished, or the
		// connection was closed; nothing is reported then, so READY fires at most once per queue.
		if (queue == null)
			return;
		final GattRequest request = queue.poll();
		if (request == null) {
			// Cleared before reporting, so a stray onDescriptorWrite after READY finds no queue
			// and reports nothing more.
			requestQueue = null;
			report(READY, null, 0);
			return;
		}
		// Example: a queue of [of(a), notifying(b)] subscribes a to indications, waits for its
		// descriptor write, subscribes b to notifications, and after b's write reports READY.
		final boolean started = request.indicate
				? subscribe(request.characteristic, BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
				: enableNotify(request.characteristic);
		// A request that did not start produces no descriptor-write callback, so it is skipped at
		// once; a queue of only failing requests recurses straight through to READY.
		if (!started)
			nextRequest();
	}

	private void report(final int event, final String message, final int code) {
		// The listener's type is checked at each event, so setListener may switch between the two
		// interfaces; a null listener or one of neither type hears nothing.
		if (listener instanceof BleListener) {
			final BleListener bleListener = (BleListener) listener;
			switch (event) {
				case CONNECTING: bleListener.onDeviceConnecting(); break;
				case CONNECTED: bleListener.onDeviceConnected(); break;
				case DISCONNECTED: bleListener.onDeviceDisconnected(); break;
				case LINK_LOSS: bleListener.onLinkLoss(); break;
				case SERVICES_DISCOVERED: bleListener.onServicesDiscovered(false); break;
				case SERVICES_UNAVAILABLE: bleListener.onServicesUnavailable(); break;
				case READY: bleListener.onDeviceReady(); break;
				case ERROR: bleListener.onError(message, code); break;
			}
		} else if (listener instanceof BleDeviceCallbacks) {
			final BleDeviceCallbacks callbacks = (BleDeviceCallbacks) listener;
			switch (event) {
				case CONNECTING: callbacks.onDeviceConnecting(device); break;
				case CONNECTED: callbacks.onDeviceConnected(device); break;
				case DISCONNECTED: callbacks.onDeviceDisconnected(device); break;
				case LINK_LOSS: callbacks.onConnectionLost(device); break;
				case SERVICES_DISCOVERED: callbacks.onServicesDiscovered(device); callbacks.onInitializing(device, false); break;
				// Device-based listeners are not told a device is unsupported; they learn of it
				// only from the disconnect that follows.
				case SERVICES_UNAVAILABLE: break;
				case READY: callbacks.onDeviceReady(device); break;
				// Errors arise only when an attempt ends without ever connecting, so a disconnect
				// event follows the error.
				case ERROR: callbacks.onError(device, message, code); callbacks.onDeviceDisconnected(device); break;
			}
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			if (g != gatt)
				return;
			// STATE_CONNECTED with a non-success status matches neither branch and is ignored.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				log(Log.INFO, "Connected to " + device.getAddress());
				report(CONNECTED, null, 0);
				// Discovery is posted rather than started here, and the check inside skips it if
				// the connection was closed or replaced meanwhile.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (g == gatt)
							g.discoverServices();
					}
				});
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Read before close, which resets connected to false.
				final boolean wasConnected = connected;
				close();
				// The device-specific callback hears of every drop, failed attempts included,
				// before the listener does.
				getCallback().onDisconnected();
				// Never connected means the attempt failed, and the platform status becomes the
				// error code: status 8 gives onError with code 8.
				if (!wasConnected) {
					log(Log.ERROR, "Connection state error " + status);
					report(ERROR, "Error on connection state change", status);
				} else {
					// Example: after disconnect() the event is DISCONNECTED; when the device drops
					// the link by itself it is LINK_LOSS.
					report(userDisconnected ? DISCONNECTED : LINK_LOSS, null, 0);
				}
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			if (g != gatt)
				return;
			// The device is supported only if discovery succeeded and prepareService accepts the
			// gatt; prepareService is not called at all after a failed discovery.
			if (status == BluetoothGatt.GATT_SUCCESS && getCallback().prepareService(g)) {
				report(SERVICES_DISCOVERED, null, 0);
				// An empty queue makes nextRequest report READY at once; a null one leaves the
				// device without a READY event.
				requestQueue = getCallback().buildRequestQueue(g);
				nextRequest();
			} else {
				log(Log.WARN, "Device is not supported");
				report(SERVICES_UNAVAILABLE, null, 0);
				// disconnect sets userDisconnected, so the later drop is reported as DISCONNECTED.
				disconnect();
			}
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
			// Advances the queue whatever the write status, so one refused subscription does not
			// stall the rest.
			if (g == gatt)
				nextRequest();
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
			// Only successful writes reach onNotifyStatus.
			if (g == gatt && status == BluetoothGatt.GATT_SUCCESS)
				getCallback().onNotifyStatus(g, characteristic);
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
			if (g != gatt)
				return;
			// The subscription written to the descriptor tells indications from notifications.
			final BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD_UUID);
			// Example: a characteristic subscribed through of() holds the indication value and
			// goes to onResultReceived; one subscribed through notifying(), or lacking the
			// descriptor, goes to respondToChallenge.
			if (cccd != null && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
				getCallback().onResultReceived(g, characteristic);
			else
				getCallback().respondToChallenge(g, characteristic);
		}
	};

	/**
	 * The device-specific part: which services it needs, which requests run after connecting, and
	 * what to do with notifications (a challenge), indications (a result) and completed writes.
	 */
	protected abstract class GattCallback {
		/**
		 * Called once per accepted discovery; the manager polls the returned queue until it is
		 * empty.
		 */
		protected abstract Queue<GattRequest> buildRequestQueue(BluetoothGatt gatt);

		protected abstract boolean prepareService(BluetoothGatt gatt);

		/**
		 * Called on every drop of the current connection, failed attempts included, before the
		 * listener is told.
		 */
		protected abstract void onDisconnected();

		/**
		 * Optional hooks; by default they ignore the event.
		 */
		protected void respondToChallenge(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		}

		protected void onNotifyStatus(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		}

		protected void onResultReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		}
	}

	/**
	 * One request of the queue run after connecting: a subscription to a characteristic's
	 * indications (of) or notifications (notifying).
	 */
	public static final class GattRequest {
		final BluetoothGattCharacteristic characteristic;
		/**
		 * True for an indication subscription, false for notifications.
		 */
		final boolean indicate;

		private GattRequest(final BluetoothGattCharacteristic characteristic, final boolean indicate) {
			this.characteristic = characteristic;
			this.indicate = indicate;
		}

		public static GattRequest of(final BluetoothGattCharacteristic characteristic) {
			return new GattRequest(characteristic, true);
		}

		public static GattRequest notifying(final BluetoothGattCharacteristic characteristic) {
			return new GattRequest(characteristic, false);
		}
	}
}
