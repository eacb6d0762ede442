/*
 * Chooses which device to open and drives the door operation on top of the base scan cycle. At
 * construction it builds a table from each stored gate's UID to its PIN. The scan callback keeps
 * the strongest-signal device found in that table, and onScanStopped turns the result into either
 * a step-2 broadcast with key and address or a step-3 broadcast. startConnection then starts and
 * binds BlinkyService, sends the key, and listens on a local broadcast receiver for the service's
 * state, error and connection messages. Those messages end the run with a step-3 broadcast and
 * finally unbind.
 */
package com.evvovel.gatemate.widget;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.bluetooth.ScannedDevice;
import com.evvovel.gatemate.config.DebugFlags;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.serviceBle.BlinkyService;

import java.util.HashMap;
import java.util.List;

public class MyWidgetProvider extends BaseWidgetProvider {
    /**
     * Set when the service binds and cleared on disconnect; the delayed steps in startConnection
     * and the state receiver check it for null before use.
     */
    private BlinkyService.BlinkyBinder blinkyBinder;

    /**
     * Maps a device address to the key sent to it; an address counts as known only if it has a
     * non-null entry here.
     */
    public HashMap<String , byte[]> keyByAddress = new HashMap<String, byte[]>();
    /**
     * Best candidate of the current scan; it stays null until a known device is seen.
     */
    private ScannedDevice nearDevice = null;

    static Gate keyStore = new Gate();

    /**
     * Only batched results are handled, which matches the report delay set in startScan; single
     * results and scan failures are ignored.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {

        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult scanResult : results) {
                if(DebugFlags.getDebug())
                Log.d("gatewidget", "i see this device in scanning: " + new ScannedDevice(scanResult).getAddress());
                // The first known address becomes the candidate; unknown devices are skipped until
                // one appears.
                if (nearDevice==null) {
                    if (keyByAddress.get(new ScannedDevice(scanResult).getAddress())!=null) {
                        nearDevice = new ScannedDevice(scanResult);
                        nearKey= keyByAddress.get(nearDevice.getAddress());
                    }
                } else {
                    // A stronger signal replaces the candidate only if its address is known. For
                    // example, with a candidate at -80 dBm, a known device at -60 takes over,
                    // while an unknown one at -50 leaves the candidate and its key unchanged.
                    if (nearDevice.getRssi() < new ScannedDevice(scanResult).getRssi()) {
                        if (keyByAddress.get(new ScannedDevice(scanResult).getAddress())!=null) {
                            nearDevice = new ScannedDevice(scanResult);
                        }
                        // The key is looked up again for whichever device is now the candidate, so
                        // it matches nearDevice's address.
                        nearKey=keyByAddress.get(nearDevice.getAddress());
                        if(nearKey==null)
                            if(DebugFlags.getDebug())
                                Log.e("gatewidget","key is null!!!!!!!:"+ nearDevice.getAddress());
                    }
                }
            }
        }
    };

    public MyWidgetProvider() {
        // Hands the base class this callback so that startScan reports results to it.
        callback=scanCallback;

        // Gate.gates is read once, in this constructor, so this instance only knows the gates
        // present when it was created.
        for (Gate gate : Gate.gates.values()) {
            // Access the UID and PIN using getUid() and getPin()
            keyByAddress.put(gate.getUid(),gate.getPin());
        }
    }
    /**
     * On binding, the door command goes out right away only if the service already reports a
     * connection; the open-or-close check only chooses the log line.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            blinkyBinder = (BlinkyService.BlinkyBinder) service;
            if (blinkyBinder.isConnected()) {
                if (blinkyBinder.shouldOpenDoor()) {
                    if(DebugFlags.getDebug())
                    Log.d("gatewidget", "I am send Service to Open the door");
                } else {
                    if(DebugFlags.getDebug())
                    Log.d("gatewidget", "I am send Service to close the door");
                }
                blinkyBinder.sendDoorCommand();
            } else {
                if(DebugFlags.getDebug())
                Log.d("gatewidget", "i am disconnecting from service in Overaid");
            }

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            blinkyBinder = null;
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(DebugFlags.getDebug())
            Log.d("gatewidget", "i see this broad cast action : " + action);
            // Each branch handles one action from buildActionFilter. The LED and error messages
            // both finish the run with a step-3 broadcast, which makes the base class turn
            // Bluetooth off and then reset the label.
            switch (action) {
                case "no.nordicsemi.android.nrfblinky.BROADCAST_LED_STATE_CHANGED":
                    if(DebugFlags.getDebug())
                    Log.d("gatewidget", "Broad Cast BROADCAST_LED_STATE_CHANGED");
                    final boolean ledOn = intent.getBooleanExtra("no.nordicsemi.android.nrfblinky.EXTRA_DATA", false);
                    Intent finishedIntent = new Intent(MyWidgetProvider.this.context, MyWidgetProvider.class);
                    finishedIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    finishedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIds);
                    finishedIntent.putExtra(refreshExtraName,3);
                    // The finish status is shown and the step-3 intent sent before the device link
                    // is dropped.
                    sendWidgetUpdate(finishedIntent, "Finished :)");
                    if (blinkyBinder != null && blinkyBinder.isConnected()) {
                        blinkyBinder.disconnect();
                    }
                    break;
                case "no.nordicsemi.android.nrfblinky.BROADCAST_BUTTON_STATE_CHANGED":
                    final boolean buttonPressed = intent.getBooleanExtra("no.nordicsemi.android.nrfblinky.EXTRA_DATA", false);
                    if(DebugFlags.getDebug())
                    Log.d("gatewidget", "Broad Cast BROADCAST_BUTTON_STATE_CHANGED");
                    break;
                case "no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE":
                    final int state = intent.getIntExtra("no.nordicsemi.android.nrfblinky.EXTRA_CONNECTION_STATE", 0);
                    switch (state) {
                        case 1:
                            if(DebugFlags.getDebug())
                            Log.d("gatewidget", "Broad Cast I am connected");
                            break;
                        case 0:
                            if(DebugFlags.getDebug())
                            Log.d("gatewidget", "Broad Cast I am Disconnect ");
                            // The run is over: stop following the service and let it go.
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                            // Unbinding is skipped when onServiceConnected never delivered a
                            // binder.
                            if (blinkyBinder != null)
                                MyWidgetProvider.this.context.getApplicationContext().unbindService(serviceConnection);
                            break;
                        default:
                            break;
                    }
                    break;
                case "no.nordicsemi.android.nrfblinky.BROADCAST_ERROR":
                    Log.d("gatewidget", "Broad Cast BROADCAST_ERROR");
                    final String message = intent.getStringExtra("no.nordicsemi.android.nrfblinky.EXTRA_ERROR_MESSAGE");
                    final int code = intent.getIntExtra("no.nordicsemi.android.nrfblinky.EXTRA_ERROR_CODE", 0);
                    // The error text and code go only to the log; the widget shows a generic retry
                    // prompt.
                    logDebug(message + code + " ERROR");
                    Log.e("gatewidget", "I see ERROR bad :( " + message + code);
                    Intent errorIntent = new Intent(MyWidgetProvider.this.context, MyWidgetProvider.class);
                    errorIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    errorIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIds);
                    errorIntent.putExtra(refreshExtraName,3);
                    sendWidgetUpdate(errorIntent, "I have Problem Please Retry :(");
                    break;

            }
        }
    };
    private void logDebug(final String message) {
        if(DebugFlags.getDebug()) Log.d("gatewidget", message);
    }

    /**
     * Lists the four service broadcasts that stateReceiver handles; startConnection registers it
     * with this filter.
     */
    private static IntentFilter buildActionFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.nrfblinky.BROADCAST_LED_STATE_CHANGED");
        filter.addAction("no.nordicsemi.android.nrfblinky.BROADCAST_BUTTON_STATE_CHANGED");
        filter.addAction("no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE");
        filter.addAction("no.nordicsemi.android.nrfblinky.BROADCAST_ERROR");
        return filter;
    }

    @Override
    void onScanStopped() {

        // This intent goes back to this widget through sendWidgetUpdate, so the base onReceive
        // performs whichever step is set below.
        Intent refreshIntent = new Intent(context, MyWidgetProvider.class);
        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIds);
        Log.d("gatewidget", "stop scan event");
        String status;
        // A device counts as found only when both a candidate and its key exist. In that case step
        // 2 carries the key and address; otherwise step 3 ends the run.
        if (nearDevice !=null&&nearKey!= null ) {
            if(DebugFlags.getDebug())
            Log.d("gatewidget", "stop scanning and i find near GATEMATE : " + nearDevice.getAddress());
            refreshIntent.putExtra(refreshExtraName,2);
            status="I See And start to Open!";
            refreshIntent.putExtra(keyExtraName, nearKey);
            refreshIntent.putExtra(addressExtraName, nearDevice.getAddress());

        } else {
            if(DebugFlags.getDebug())
            Log.d("gatewidget", "I Do not See!");
            status="I Do not See!";
            refreshIntent.putExtra(refreshExtraName,3);
        }
        sendWidgetUpdate(refreshIntent, status);
    }
    /**
     * Shows the status on every widget, then broadcasts the intent, which comes back to this
     * provider's onReceive.
     */
    void sendWidgetUpdate(Intent refreshIntent, String status){
        widgetViews.setTextViewText(R.id.textView22 ,status);
        widgetManager.updateAppWidget(widgetIds, widgetViews);
        context.sendBroadcast(refreshIntent);
    }
    /**
     * This method starts what you really want the widget to do
     *
     */
    @Override
    protected void startConnection(byte[] key, final String address) {
        if(DebugFlags.getDebug())
        Log.d("gatewidget", "in start connection i see: " + address);
        // The receiver is registered before the service starts, so state messages sent while
        // connecting are not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, buildActionFilter());
        final Intent serviceIntent = new Intent(context, BlinkyService.class);
        serviceIntent.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_DEVICE_ADDRESS", address);
        if(DebugFlags.getDebug())
        Log.d("gatewidget", "star t service and send Key: " + key);
        serviceIntent.putExtra("stringKey",key);
        // Starting the service first lets the later bind with flag 0 attach to it, since a bind
        // without BIND_AUTO_CREATE does not create the service.
        context.startService(serviceIntent);
        // Two one-second delays separate start, bind and key sending, giving the service time to
        // connect; the key goes out about two seconds after this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
        context.getApplicationContext().bindService(serviceIntent, serviceConnection, 0);
                if(DebugFlags.getDebug())
                    Log.d("gatewidget","faz1 is running");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(DebugFlags.getDebug()) {
                            Log.d("gatewidget", "Service is Connected");
                            Log.d("gatewidget", "run is started");
                        }
                        // The key is sent only if the binder has arrived and reports a connection.
                        // Otherwise the run stops here with only a log line or a toast, and no
                        // step-3 broadcast is sent.
                        if (blinkyBinder != null&&blinkyBinder.isConnected()) {
                            if(DebugFlags.getDebug())
                            Log.d("gatewidget", "I am connceted and start to recive nounce");
                            blinkyBinder.sendKey(key);
                        } else {
                            if(blinkyBinder==null){
                                if(DebugFlags.getDebug())
                                Log.d("gatewidget","run start but mBlinkyDevice is null!!!!");
                            } else {
                                Toast.makeText(context, "I think you go to nearly!", Toast.LENGTH_SHORT).show();
                                if(DebugFlags.getDebug())
                                Log.d("gatewidget", "run is start but mBlinkyDevice is not connect!");
                            }
                        }
                    }
                }, 1000L);
            }
        }, 1000L);
    }
}
