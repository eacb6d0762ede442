/*
 * Walks the user through scanning for a device and reading its info before the add flow moves on.
 * A tap on the step button runs startScanFlow, which checks location permission, location mode and
 * Bluetooth. ensureBluetoothReady and the Play Services settings check then lead to startScan. The
 * controller's scan request comes back through ScanTask into onScanFinished, which starts a
 * BleScanner whose found device goes to connectDevice. The needsScan flag decides what the same
 * button does: scan again, or hand the stored device and its four info strings to the controller.
 * setupBluetooth, called from onCreateView, sets up the receiver and the Google API client, and
 * onStop tears them down.
 */
package com.evvovel.gatemate.AddGateMateSenario;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import com.evvovel.gatemate.LocationPermissions;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.AddGateMateSenario.connection.AddGateMateViewModel;
import com.evvovel.gatemate.ble.BleScanner;
import com.evvovel.gatemate.bluetooth.ScannedDevice;
import com.evvovel.gatemate.config.DebugFlags;

import org.altbeacon.beacon.Beacon;

/**
 * Step fragment that scans for a GateMate device, connects to it and reads its info.
 */
public class BeaconScanFragment extends BaseAddGateFragment implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener{

    private Handler handler;
    Activity activity;
    /**
     * Set only by ScanTask.setActivity; startBeaconScan needs it non-null to get the Application
     * for the BleScanner.
     */
    Activity hostActivity;
    private TextView statusText;
    private ImageView stepImage;
    private Button nextButton;
    private View rootView;
    /**
     * Replaced on each startBeaconScan; onStop and the location-mode receiver stop only whichever
     * scanner was created last.
     */
    BleScanner beaconScanner;
    boolean enabled = true;
    private GoogleApiClient googleApiClient = null;
    /**
     * Set true once the Play Services check returns SUCCESS, which lets ensureBluetoothReady go
     * straight to the permission check on later attempts.
     */
    private boolean locationSettingsOk = false;
    /**
     * Cleared by checkBleSupport when the device lacks BLE and never set back, so every later tap
     * ends in the retry state.
     */
    private boolean bluetoothSupported = true;
    boolean receiverRegistered = false;
    /**
     * Decides what the step button does: true means a tap runs the scan flow, false means a device
     * was read and a tap hands it to the controller. connectDevice's ready-state observer flips
     * it.
     */
    private boolean needsScan = true;
    private boolean stepDone = false;
    /**
     * Long snackbar on the fragment's root view; with withOpenSetting it adds an action that opens
     * the system location settings.
     */
    private  void showSnackbar(String msg , boolean withOpenSetting){
        Snackbar snackbar = Snackbar.make(rootView, msg , Snackbar.LENGTH_LONG);
        if (withOpenSetting) {
            snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
        }
        snackbar.show();
    }

    /**
     * Makes the button tappable again with a yellow tint and the try-again label, and hides the
     * progress image and status text. needsScan is not changed here, so the tap keeps whatever
     * meaning it had.
     */
    private void showRetryButton(){
        stepImage.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getActivity().getResources().getColor(R.color.original_yellow), PorterDuff.Mode.MULTIPLY);
        nextButton.setText(getResources().getString(R.string.try_again));
        nextButton.setTypeface(null, Typeface.BOLD);
        statusText.setVisibility(View.INVISIBLE);
    }
    /**
     * Initial state set by initViews: the same visibility as showRetryButton, but with a fixed
     * ARGB tint and a literal label.
     */
    private void showStartScanButton(){
        stepImage.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(Color.argb(250,0,208,186), PorterDuff.Mode.MULTIPLY);
        nextButton.setText("Start Scan");
        nextButton.setTypeface(null, Typeface.BOLD);
        statusText.setVisibility(View.INVISIBLE);
    }
    private boolean isBleSupported(){
        return getActivity().getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    /**
     * False both when there is no adapter (getDefaultAdapter returns null on devices without
     * Bluetooth) and when Bluetooth is switched off.
     */
    private boolean isBluetoothEnabled(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }
    private boolean isMarshmallowOrAbove(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    /**
     * Last gate before scanning: with coarse location granted, it either asks for Bluetooth to be
     * turned on or calls startScan.
     */
    private void checkLocationPermission(){
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED){

            // With Bluetooth off, the retry button is shown and needsScan is kept true before the
            // enable dialog opens. After the user switches Bluetooth on, the next tap reruns the
            // whole flow; no scan starts by itself.
            if (!isBluetoothEnabled()){
                Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                showRetryButton();
                needsScan = true;
                startActivityForResult(btIntent, 0);
            }else {
                startScan();
            }
        }else {
            // Without the permission, both branches only log and toast the same text; the actual
            // permission request is made by startScanFlow's first step.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)){
                Log.e("GateMateLog","permission REQUEST_ACCESS_COARSE_LOCATION");
                Toast.makeText(getActivity(),"permission REQUEST_ACCESS_COARSE_LOCATION", Toast.LENGTH_SHORT).show();
            }else {
                Log.e("GateMateLog", "permission REQUEST_ACCESS_COARSE_LOCATION");
                Toast.makeText(getActivity(), "permission REQUEST_ACCESS_COARSE_LOCATION", Toast.LENGTH_SHORT).show();
            }

        }
    }
    /**
     * Asks Play Services whether a default LocationRequest can be met; the callback either
     * continues to checkLocationPermission or asks the user to change settings.
     */
    private void requestLocationSettings(){
        LocationRequest locationRequest = LocationRequest.create();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                // Usable location skips the status switch, so locationSettingsOk is left unchanged
                // on this path.
                if (locationSettingsResult.getLocationSettingsStates().isLocationUsable()){
                    checkLocationPermission();
                    return;
                }
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()){
                    case LocationSettingsStatusCodes.SUCCESS:
                        locationSettingsOk = true;
                        checkLocationPermission();
                        break;
                    // The system dialog is launched on the host activity with code 211, so its
                    // result reaches the activity rather than this fragment. locationSettingsOk
                    // stays false until a later check returns SUCCESS.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        locationSettingsOk = false;
                        try{
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(getActivity(), 211);
                        }catch (IntentSender.SendIntentException e){
                            if (DebugFlags.getDebug())
                                Log.e("AddGateScanFragment", "Exception occurred", e);
                        }
                        break;
                    // The settings cannot be changed from here, so the flow ends in the retry
                    // state.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        if (DebugFlags.getDebug()){
                            Log.e("GateMateLog", "start permisstion location cancel");
                        }
                        Toast.makeText(getActivity(), "start permisstion location cancel", Toast.LENGTH_SHORT).show();
                        showRetryButton();
                        break;
                }
            }
        });
    }

    /**
     * Runs each check in order and stops at the first failure, after opening the matching system
     * screen and showing the retry button; the user must tap again to continue. Example:
     * permission granted but location mode off opens location settings and shows try again, and
     * only the next tap reaches the Bluetooth check.
     */
    private void startScanFlow() {
        // 1. Check runtime location permission first
        if (!LocationPermissions.hasLocationPermission(getActivity())) {

            requestLocationPermission();
            showRetryButton();
            LocationPermissions.isLocationPermanentlyDenied(getActivity());
            return;
        }

        // 2. Check location mode
        if (!LocationPermissions.isLocationModeEnabled(getActivity())) {
            openLocationSettings();
            showRetryButton();
            return;
        }

        // 3. Check Bluetooth
        if (!isBluetoothEnabled()) {
            openBluetoothSettings();
            showRetryButton();
            return;
        }

        // 4. Check location settings and start the scan
        ensureBluetoothReady();
    }

    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }
    /**
     * Uses startActivity rather than startActivityForResult, so no result comes back here; the
     * retry button covers the return.
     */
    public void openBluetoothSettings(){
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivity(intent);
    }
    /**
     * Records the request through LocationPermissions before showing the system dialog with code
     * 212. The request is made on the host activity, so the activity receives the answer.
     */
    public void requestLocationPermission() {
        LocationPermissions.markPermissionRequested(getActivity());

        ActivityCompat.requestPermissions(
                getActivity(),
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                212
        );
    }


    /**
     * Builds the client once and reuses it afterwards. When it is already connected, the settings
     * check runs at once. Otherwise connect() is asynchronous and onConnected is empty, so the
     * check waits for ensureBluetoothReady.
     */
    private void connectGoogleApi(){
        if (googleApiClient == null){
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }else {
            requestLocationSettings();
        }
    }

    /**
     * On API 23 and up, the cached locationSettingsOk decides whether the Play Services check is
     * repeated. Below 23 only Bluetooth matters, and the enable dialog is started with result code
     * 0.
     */
    private void ensureBluetoothReady() {
        if (isMarshmallowOrAbove()) {
            if (DebugFlags.getDebug())
                Log.d("GateMateLog", "check version and found it is above of :23");

            if (locationSettingsOk) {
                checkLocationPermission();
            } else {
                // Ask Google Play Services to check the location settings
                requestLocationSettings();
            }

        } else {
            // Pre-Marshmallow: just ensure Bluetooth is on
            if (!isBluetoothEnabled()) {
                Intent enableBtIntent =
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 0);
            } else {
                // BT already ON
                startScan();
            }
        }
    }


    /**
     * Assumes googleApiClient exists; onStop calls this only on API 23 and up, where
     * setupBluetooth always builds the client through connectGoogleApi.
     */
    private void disconnectGoogleApi(){
        if (googleApiClient.isConnected()){
            googleApiClient.disconnect();
        }
    }


    /**
     * Only ever clears bluetoothSupported; this snackbar has no settings action.
     */
    private void checkBleSupport(){
        if (!isBleSupported()){
            bluetoothSupported = false;
            showSnackbar("This device does not support Bluetooth Smart!", false);
            if (DebugFlags.getDebug())
                Log.d("GateMateLog", "This device does not support Bluetooth Smart!");
        }
    }


    /**
     * Runs while the view is created. receiverRegistered records the registration so that onStop()
     * unregisters the receiver only once.
     */
    void setupBluetooth() {
        super.onStart();
        // API 23 and up also watch for location-mode changes and connect the Play Services client
        // early, so a later settings check can find it already connected.
        if (isMarshmallowOrAbove()){
            // Register for broadcasts on Location mode change
            getActivity().registerReceiver(locationModeReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
            receiverRegistered = true;
            connectGoogleApi();
        }else {
            if (!isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 0);
            }
        }
    }

    /**
     * Any location-mode change stops the current scanner and clears connected; scanning and
     * needsScan are left as they were.
     */
    final BroadcastReceiver locationModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("GateMateLog", "broad cast");
            if (beaconScanner != null) {
                beaconScanner.stopScan();
            }

            connected = false;
        }
    };

    @Override
    public void onConnected(Bundle bundle) {}

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Handed to controller.requestScan. When run, it forwards the name given through setName (null
     * if none was set) to the outer fragment's onScanFinished.
     */
    public class ScanTask implements Runnable {
        String name = null;
        @Override
        public void run() {
            onScanFinished(this.name);
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Writes the fragment's hostActivity, not a field of the task; startBeaconScan depends on
         * it.
         */
        public void setActivity(Activity activity) {
            hostActivity = activity;
        }
    }
    Beacon scannedBeacon = null;
    /**
     * Guard between startScan and onScanFinished, so a second request made while one is pending is
     * dropped.
     */
    boolean scanning = false;
    /**
     * Follows the connection status reported to connectDevice's observers; the location-mode
     * receiver and onStop clear it.
     */
    boolean connected = false;
    /**
     * setupBluetooth runs before the layout is inflated, so the receiver, the Play Services client
     * and the pre-23 Bluetooth prompt all start before any view exists. initViews then wires the
     * button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.handler = new Handler();
        setupBluetooth();
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        rootView = view;
        ButterKnife.bind(this.getActivity());
        this.activity = getActivity();
        this.initViews(view);
        return view;
    }

    /**
     * Example: two quick calls. The first sets scanning and hands a new ScanTask to the
     * controller. The second sees scanning true and does nothing until onScanFinished clears it.
     */
    void startScan(){
        if (! scanning) {
            scanning = true;
            controller.requestScan(new BeaconScanFragment.ScanTask());
        }
    }

    /**
     * The green tint and next label show that needsScan is false, so a tap now hands the device
     * over.
     */
    private void showScanSuccess(){
        stepImage.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.getBackground().setColorFilter(getActivity().getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
        nextButton.setText(getResources().getString(R.string.next));
        statusText.setText(getResources().getString(R.string.complete));
        statusText.setVisibility(View.VISIBLE);
        nextButton.setTypeface(null, Typeface.NORMAL);
    }
    /**
     * Hides and disables the button so a second tap cannot start another flow while this one runs.
     */
    private void showScanning(){
        stepImage.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(false);
        statusText.setText(getResources().getString(R.string.scanning));
        statusText.setVisibility(View.VISIBLE);
        nextButton.setTypeface(null, Typeface.NORMAL);
    }


    /**
     * Every new view starts in the start-scan state. One listener serves both scanning and handing
     * over, switched by needsScan.
     */
    void initViews(View view) {
        nextButton = (AppCompatButton) view.findViewById(R.id.next_button);
        statusText = (TextView) view.findViewById(R.id.scanning_text_view);
        stepImage = (ImageView) view.findViewById(R.id.step_image_view);
        showStartScanButton();
        stepDone = false;
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needsScan) {
                    Log.e("GateMateLogNew", "click BTN");
                    showScanning();
                    checkBleSupport();
                    if (bluetoothSupported)
                        startScanFlow();
                    else
                        showRetryButton();
                }else {
                    // Passes the device and the first four entries of deviceInfo, so the info that
                    // was read must hold at least four elements.
                    controller.setDevice(device);
                    controller.setFirstDeviceInfo(deviceInfo[0]);
                    controller.setSecondDeviceInfo(deviceInfo[1]);
                    controller.setThirdDeviceInfo(deviceInfo[2]);
                    controller.setFourthDeviceInfo(deviceInfo[3]);

                    // Called after the setters, so the controller already holds the device and its
                    // info when notified.
                    controller.onDeviceReady(device);
                }
            }
        });
        // Fonts are loaded from assets on each view creation; the bold face replaces the button
        // typeface set by showStartScanButton.
        Typeface light = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/ROBOTO-LIGHT2.TTF");
        Typeface bold = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/ROBOTO-BOLD.TTF");
        TextView tutorial = (TextView) view.findViewById(R.id.tutorial_text_view);
        tutorial.setTypeface(light);
        statusText.setTypeface(bold);
        nextButton.setTypeface(bold);
    }

    String deviceInfo[];
    /**
     * Ignores the call unless a scan was requested. Clearing scanning first means a repeated run
     * of the same task does nothing.
     */
    void onScanFinished(String name) {
        Log.d("GateMateLogNew", "in fragment called finished scan Altbeacon");
        if (scanning) {
            scanning = false;
            startBeaconScan(name);
        }
    }

    /**
     * Each call builds a fresh BleScanner on the application context, with connectDevice as its
     * found-device callback.
     */
    void startBeaconScan(String name){
        beaconScanner = new BleScanner(hostActivity.getApplication(), name, this::connectDevice);
        beaconScanner.startScan();
    }

    ScannedDevice device;
    /**
     * A new view model is made for each found device: writeCommand(2) is issued before
     * connectGateMate, and two observers tied to this fragment drive the rest.
     */
    void connectDevice(ScannedDevice device) {
        this.device = device;
        Log.d("GateMateLog", "it is starting to connecting");
        AddGateMateViewModel model = new AddGateMateViewModel(getActivity());
        model.writeCommand(2);
        model.connectGateMate(device);


        model.getStatusMessage().observe(this, status -> {
            // Only this exact status text triggers the info read; every other message clears
            // connected.
            if (status.equals("Device Connect")) {
                Log.d("GateMateLog", "it is connected");
                Log.e("GateMateLogNew","read info is start");
                model.readDeviceInfo();
                connected = true;
            }
            else
                connected = false;
        });

        // On true, the characteristics that were read are kept in deviceInfo and the button
        // switches to handing over. On false, the button returns to retry with needsScan true.
        model.getReadyState().observe(this, hasReadInfo -> {
            if (hasReadInfo){
                deviceInfo = model.characteristics;
                needsScan = false;
                showScanSuccess();
            }else {
                needsScan = true;
                connected = false;
                showRetryButton();
            }
        });

    }


    /**
     * Stops the scanner and, on API 23 and up, unregisters the receiver and disconnects the
     * client, undoing what setupBluetooth started.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (beaconScanner != null)
            beaconScanner.stopScan();
        connected = false;
        if (isMarshmallowOrAbove()) {
            // Unregister the broadcast receiver
            if (receiverRegistered) {
                getActivity().unregisterReceiver(locationModeReceiver);
                receiverRegistered = false;
            }
            disconnectGoogleApi();
        }
    }


}
