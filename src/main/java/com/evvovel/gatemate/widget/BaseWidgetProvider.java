/*
 * Runs the shared state machine for a home-screen widget. On a tap, it scans for nearby Bluetooth
 * LE devices that advertise one service UUID, then hands the result to a subclass. The widget
 * drives itself with ACTION_APPWIDGET_UPDATE broadcasts whose integer extra picks a step: 0 resets
 * the label, 1 starts a scan, 2 connects with a key and address, and 3 turns Bluetooth off.
 * onUpdate must run first, because it sets the manager, views, ids, context, handler and scanner
 * that the other methods read. Every scan ends after 6 seconds through stopScanTask, which calls
 * the subclass's onScanStopped to choose the next step.
 */
package com.evvovel.gatemate.widget;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.RemoteViews;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.config.DebugFlags;

import java.util.ArrayList;
import java.util.Random;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    //follows a paradigm of startScanning ->  stopScanningandenconnect after 6000 ms -> send intent -> startconnection
    protected final String refreshExtraName ="INT_REFRESHING";
    /**
     * These extras carry the chosen device's key and address to step 2, while refreshExtraName
     * above carries the step number read in onReceive.
     */
    protected final String keyExtraName ="KEY_OF_NEAR";
    protected final String addressExtraName ="MACADDRESS_OF_NEAR";

    protected  BluetoothLeScannerCompat bleScanner;
    protected ScanCallback callback;
    protected ArrayList<ScanFilter> scanFilters;
    protected Handler handler;

    protected byte[] nearKey;
    protected static String defaultStatus="open Near Door";

    AppWidgetManager widgetManager;
    RemoteViews widgetViews;
    Intent refreshIntent;
    protected Context context;
    int[] widgetIds;
    int bleState=0;

    /**
     * Builds the tap action: a broadcast back to this widget carrying step 1, so a tap starts a
     * scan. Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one pending intent and
     * refresh its extras with the latest ids.
     */
    PendingIntent createRefreshIntent(Context context,int[] widgetIds) {
        bleState=1;
        // define the refresh Intent
        refreshIntent = new Intent(context, MyWidgetProvider.class);
        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIds);
        refreshIntent.putExtra(refreshExtraName,bleState);
        // return the pending intent
        return PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    abstract void onScanStopped();
    protected abstract void startConnection(byte[] key , String address);

    /**
     * Limits scan results to devices that advertise the given service UUID. It must run before
     * startScan, because it creates both the filter list and the scanner.
     */
    protected void initScanner(){
        ParcelUuid parcelUuid = ParcelUuid.fromString("00001804-0000-1000-8000-00805F9B34FB");
        scanFilters = new ArrayList<>();
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(parcelUuid).build());
        bleScanner = BluetoothLeScannerCompat.getScanner();
    }
    protected void startScan(){
        // A 1000 ms report delay makes the scanner deliver results in batches about once a second,
        // so they arrive through onBatchScanResults rather than one at a time.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000L)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        // The stop task is posted before the scan starts, so every scan ends after 6000 ms, which
        // gives about six one-second batches to compare.
        handler.postDelayed(stopScanTask, 6000L);
        bleScanner.startScan(scanFilters, settings, callback);
    }
    protected void stopScanAndConnect(){
        // Removing the pending stop task first keeps an early call from running onScanStopped a
        // second time when the timer fires.
        handler.removeCallbacks(stopScanTask);
        bleScanner.stopScan(callback);
        if(DebugFlags.getDebug())
        Log.d("gatewidget","stop scan and i start to connect");
        onScanStopped();
    }
    protected Runnable stopScanTask = new Runnable()
    {
        @Override
        public void run() {
            stopScanAndConnect();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if(DebugFlags.getDebug())
        Log.d("gatewidget","in widget i receive this intent"+intent.getAction());
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // A missing step extra counts as 0, so an update broadcast without it only resets the
            // label.
            bleState=intent.getIntExtra(refreshExtraName, 0);
            if(DebugFlags.getDebug())
            Log.d("gatewidget","in On Receive i see StateOFBLE:"+bleState);
            if (bleState==0) {
                widgetViews.setTextViewText(R.id.textView22 , "tap To open near Door");
                widgetManager.updateAppWidget(widgetIds, widgetViews);
            }else if(bleState==1) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter.isEnabled()){
                    defaultStatus="start Scaning";
                    widgetViews.setTextViewText(R.id.textView22 , defaultStatus);
                    startScan();
                }else {
                    defaultStatus="Turn on Bluetooth";
                    widgetViews.setTextViewText(R.id.textView22 , defaultStatus);

                    // Asks the adapter to turn on, then rebroadcasts the same step-1 intent, so
                    // the check repeats on the next pass and the scan starts once Bluetooth
                    // reports enabled.
                    bluetoothAdapter.enable();
                    bleState=1;
                    widgetManager.updateAppWidget(widgetIds, widgetViews);
                    context.sendBroadcast(intent);
                }

            }else if(bleState==2){
                byte[] key = intent.getByteArrayExtra(keyExtraName);
                String address = intent.getStringExtra(addressExtraName);
                // Step 2 does nothing if either the key or the address is missing.
                if(key!=null&&address !=null)
                    startConnection(key, address);
            } else if(bleState==3){
                // Step 3 ends a run: Bluetooth is turned off and, a second later, a step-0
                // broadcast resets the label. If Bluetooth is already off, nothing happens and the
                // label keeps its last status.
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if(bluetoothAdapter.isEnabled()){
                            bluetoothAdapter.disable();
                            final Context appContext = this.context;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent enableIntent = new Intent(BaseWidgetProvider.this.context, MyWidgetProvider.class);
                                    enableIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                    enableIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                                    enableIntent.putExtra(refreshExtraName, 0);
                                    appContext.sendBroadcast(enableIntent);
                                }
                            }, 1000L);
                        }
            }
        }else{
            if(DebugFlags.getDebug())
            Log.d("gatewidget","I reicive other intent in widget");
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(DebugFlags.getDebug())
        Log.d("gatewidget","comming to on update");
        if(appWidgetManager!=null)
        this.widgetManager=appWidgetManager;
        if(DebugFlags.getDebug())
        Log.d("gatewidget","how many widget is on?"+appWidgetIds.length);
        // The broadcast handling and scan code read the manager, ids, context and handler from
        // these fields, so they must be set here before any tap is handled.
        widgetIds=appWidgetIds;
        this.context=context;
        handler= new Handler();
        initScanner();

        // Get all widgets ids
        ComponentName thisWidget = new ComponentName(context,
                MyWidgetProvider.class);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Each widget gets fresh views whose image click sends the step-1 refresh intent for all
        // the ids passed in.
        for (int widgetId : allWidgetIds) {
            int number = (new Random().nextInt(100));
            widgetViews = new RemoteViews(context
                    .getPackageName(), R.layout.widget_layout);
            if(DebugFlags.getDebug())
            Log.w("WidgetExample", String.valueOf(number));
            widgetViews.setOnClickPendingIntent(R.id.imageView22 , createRefreshIntent(context,appWidgetIds));

            // Tell the widget manager
            widgetManager.updateAppWidget(widgetId, widgetViews);
        }
    }
}
