/*
 * Collects everything needed to register a new gate across six pager pages, then stores it. The
 * step fragments call back through AddGateController. requestScan binds an AltBeacon
 * BeaconManager, and its range callback picks the strongest unknown beacon, records its major and
 * minor, and hands its address to the ScanTask. Later callbacks store device info, pin, keys, name
 * and icon, and several of them advance the page through showPage. saveGate must come last and
 * reads device and model without null checks. onSaveInstanceState and restoreState carry the same
 * fields across recreation and choose the page to resume on.
 */
package com.evvovel.gatemate.AddGateMateSenario;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.evvovel.gatemate.AddGateMateSenario.BeaconScanFragment.ScanTask;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.bluetooth.ScannedDevice;
import com.evvovel.gatemate.controller.AddGateController;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.view.MyViewPager;

import java.util.Collection;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Drives the six-step add flow. Each setter below stores one value, some also move to the next
 * page, and saveGate() turns the collected values into a Gate.
 */
public class AddGateMateActivity extends LockingActivity implements AddGateController, BeaconConsumer {
    /**
     * Stores the task so the range callback can run it, registers beacon layouts and binds to the
     * beacon service; scanning itself waits for onBeaconServiceConnect.
     */
    @Override
    public void requestScan(ScanTask scanTask) {
        this.scanTask = scanTask;
        this.scanTask.setActivity(this);
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Each parser lets the manager recognise advertisements in that layout. A beacon whose
        // layout matches none of them is never reported to the range callback.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v"));
            // Zero wait between background scans and 2200 ms per scan make background scanning run
            // back to back in 2.2 second cycles.
            beaconManager.setBackgroundBetweenScanPeriod(0);
            beaconManager.setBackgroundScanPeriod(2200);

            Log.d("AddGateTrace","i start to bind:)");
            // bind() returns before the service connects, so scanTask is set first and ranging
            // starts later in onBeaconServiceConnect.
            beaconManager.bind(this);
            Log.d("AddGateTrace","define beacon manager finished:)");
    }

    @Override
    public void setDevice(ScannedDevice candidateGateMate) {
        // Kept apart from candidateDevice: saveGate() takes the gate uid from this field, while getProDevice()
        // returns candidateDevice.
        this.device = candidateGateMate;
    }
    /**
     * Device handed over by the scan step through onDeviceReady. When it appears in saved state,
     * restore resumes at page 1 or later.
     */
    ScannedDevice candidateDevice;

    @Override
    public void onNameEntered(String name) {
        this.name = name;
        // Page 4 is the icon picker.
        showPage(4);
    }

    @Override
    public void setPin(byte[] pin) {
        this.pin = pin;
        // model must already be set through setSecondDeviceInfo, or contains() throws. Models containing
        // "Pro" go to step 2 to read keys; all others skip straight to naming at step 3.
        if(model.contains("Pro")) {
            showPage(2);
       }else {
            // Non-Pro gates get the bytes of the text "null" for all four keys, so saveGate() never
            // stores a null array for them.
            verificationCode="null".getBytes();
            adminGuestKey="null".getBytes();
            guestKey="null".getBytes();
            serverKey="null".getBytes();
            showPage(3);
        }
    }

    /**
     * Stores the device that getProDevice() later returns, moves to the code page and asks for
     * permission code 2.
     */
    @Override
    public void onDeviceReady(ScannedDevice candidateDevice) {
            this.candidateDevice = candidateDevice;
            showPage(1);
        Log.e("AddGateTrace","i call for get permisition:)");
            permissionRequester.requestPermission(2);
    }

    @Override
    public void setFirstDeviceInfo(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    public void setBleKey(byte[] verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Page 5 is the color picker, the last page, whose save button ends the flow.
     */
    @Override
    public void onIconSelected(int iconId) {
        this.iconId = iconId;
        showPage(5);
    }

    @Override
    public void setSecondDeviceInfo(String model) {
        this.model = model;
    }

    @Override
    public void setVoiceKey(byte[] adminGuestKey) {
        this.adminGuestKey = adminGuestKey;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setThirdDeviceInfo(String serial) {
        this.serial = serial;
    }

    @Override
    public void setTextKey(byte[] guestKey) {
        this.guestKey = guestKey;
    }

    @Override
    public void setFourthDeviceInfo(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Storing this key is what moves a Pro gate from the key step on to naming at page 3.
     */
    @Override
    public void setEmailKey(byte[] serverKey) {
        this.serverKey = serverKey;
        showPage(3);
    }

    @Override
    public int saveGate() {

        // Copies every collected field into one Gate, so each setter that feeds it must have run
        // first; a field never set is copied as null or as its default.
        Gate gate = new Gate();
        gate.setIBeaconId(iBeaconId);
        gate.setPin(pin);
        gate.setName(name);
        gate.setColor(color);
        gate.setIconId(iconId);
        // The uid is the Bluetooth address of the device from setDevice, which is also the key for
        // Gate.gates.
        gate.setUid(device.getAddress());
        gate.setSerial(serial);
        gate.setFirmwareVersion(firmwareVersion);
        gate.setModel(model);
        gate.setManufacturer(manufacturer);
        gate.setVerificationCode(verificationCode);
        gate.setAdminGuestKey(adminGuestKey);
        gate.setGuestKey(guestKey);
        gate.setServerKey(serverKey);
        gate.setIbeaconMajor(iBeaconMajor);
        gate.setIbeaconMinor(iBeaconMinor);
        // Fixed values for a locally added gate: battery reported full, the sharing fields set to
        // "local" and the sharer phone to the text "null".
        gate.setBatteryLevel(100);
        gate.setSharedBy("local");
        gate.setRole("local");
        gate.setSharedByUserPhone("null");

        // Splits on a literal '+', so "Gate Mate Pro+v2" gives "Gate Mate Pro" as the first part,
        // and a model with no '+' is left whole.
        String[] splitModelParts = model.split("\\+");

        if (splitModelParts[0].contains("Gate Mate Pro")) {
            gate.setRole("local");
        }


        // Adding a gate with an address that is already a key replaces the stored gate.
        Gate.gates.put(gate.getUid(), gate);

        Gate.saveGates(getApplicationContext());

        Intent data = new Intent();
        // The cast requires Gate to implement Parcelable, or this line throws ClassCastException.
        data.putExtra("added_gatemate", (Parcelable) gate);

        // The caller gets the new gate under "added_gatemate" with RESULT_OK, and finish() closes
        // the flow. The return value is always 0.
        setResult(RESULT_OK, data);
        finish();
        return 0;
    }

    @Override
    public byte[] getPin() {
        return pin;
    }

    @Override
    public ScannedDevice getProDevice() {
        return candidateDevice;
    }

    @Override
    public ScannedDevice getGateMateDevice() {
        return device;
    }

    private AddGatePagerAdapter pagerAdapter;
    private MyViewPager pager;
    public PermissionRequester permissionRequester;
    /**
     * Starts at 234 and changes only in restoreState, and saveGate copies it into each new gate.
     */
    private int iBeaconId = 234;
    private byte[] pin;
    private int color;
    private String serial;
    private String firmwareVersion;
    private String manufacturer;
    private String name;
    private String model;
    /**
     * -1 means no icon chosen yet. onSaveInstanceState skips it, so restore does not treat the
     * icon step as done.
     */
    private int iconId = -1;
    private byte[] verificationCode;
    private byte[] adminGuestKey;
    private byte[] guestKey;
    private byte[] serverKey;
    private ScannedDevice device;
    /**
     * Index of the page last shown, recomputed from saved keys by restoreState.
     */
    private int currentStep = 0;
    /**
     * Both major and minor stay null until the range callback accepts a beacon.
     */
    private String iBeaconMinor;
    private String iBeaconMajor;



    /**
     * Touch scrolling is off, so pages change only through showPage. The adapter is added as a
     * page listener so each fragment hears when it becomes current. With no saved state the pager
     * stays on page 0, the scan step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gate_mate);
        pagerAdapter = new AddGatePagerAdapter(getSupportFragmentManager());
        pager = (MyViewPager) findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pagerAdapter);
        pager.setScrollingBetweenPagesOnTouch(false);

        // restore any saved state
        if (savedInstanceState != null) {
            showPage(restoreState(savedInstanceState));
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single granted result for this request code leads on to permission code 1; a
        // denial or any other code leaves the flow where it is.
        if (requestCode == 6413) {
            if (permissionRequester != null && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionRequester.requestPermission(1);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Name, pin, icon and color are saved only once chosen. An icon of -1 or a color of 0 is
        // left out, so after a restore they count as not yet chosen.
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (name != null) {
            outState.putString("device_name", name);
        }
        if (pin != null) {
            // A Pro gate whose keys are not read yet goes back to the key step.
            outState.putByteArray(serverKey == null ? "device_pro" : "device_pin", pin);
        }
        // What the scan and key steps found, which saveGate() needs to build the gate.
        if (candidateDevice != null) {
            outState.putParcelable("candidate_gatemate", candidateDevice.getDevice());
            // iBeaconId is saved only together with the candidate device, so without one it keeps
            // its 234 default on restore.
            outState.putInt("iBeacon_id", iBeaconId);
        }
        if (device != null) {
            outState.putParcelable("device_gatemate", device.getDevice());
        }
        // These may be null. Bundle stores a null, and the restore reads it back as null.
        outState.putString("device_model", model);
        outState.putString("device_manufacturer", manufacturer);
        outState.putString("device_serial", serial);
        outState.putString("device_firmware", firmwareVersion);
        outState.putString("device_major", iBeaconMajor);
        outState.putString("device_minor", iBeaconMinor);
        outState.putByteArray("device_verification_code", verificationCode);
        outState.putByteArray("device_admin_guest_key", adminGuestKey);
        outState.putByteArray("device_guest_key", guestKey);
        outState.putByteArray("device_server_key", serverKey);

        if (iconId != -1) {
            outState.putInt("device_icon", iconId);
        }
        if (color != 0) {
            outState.putInt("device_color", color);
        }
    }

    /**
     * Checks run in flow order and each key found overwrites currentStep, so the furthest step
     * wins. For example, candidate, device_pin and device_name give 1, then 3, then 4.
     */
    private int restoreState(Bundle savedInstanceState) {
        currentStep = 0;
        if (savedInstanceState.containsKey("candidate_gatemate")) {
            iBeaconId = savedInstanceState.getInt("iBeacon_id");
            // Only the BluetoothDevice survives. The rebuilt ScanResult has no scan record and
            // zero for its numeric fields.
            candidateDevice = new ScannedDevice(new ScanResult((BluetoothDevice) savedInstanceState.getParcelable("candidate_gatemate"), null, 0, 0));
            currentStep = 1;
        }
        if (savedInstanceState.containsKey("device_gatemate")) {
            device = new ScannedDevice(new ScanResult((BluetoothDevice) savedInstanceState.getParcelable("device_gatemate"), null, 0, 0));
        }
        model = savedInstanceState.getString("device_model");
        manufacturer = savedInstanceState.getString("device_manufacturer");
        serial = savedInstanceState.getString("device_serial");
        firmwareVersion = savedInstanceState.getString("device_firmware");
        iBeaconMajor = savedInstanceState.getString("device_major");
        iBeaconMinor = savedInstanceState.getString("device_minor");
        verificationCode = savedInstanceState.getByteArray("device_verification_code");
        adminGuestKey = savedInstanceState.getByteArray("device_admin_guest_key");
        guestKey = savedInstanceState.getByteArray("device_guest_key");
        serverKey = savedInstanceState.getByteArray("device_server_key");
        if (savedInstanceState.containsKey("device_pin")) {
            pin = savedInstanceState.getByteArray("device_pin");
            currentStep = 3;
        }
        if (savedInstanceState.containsKey("device_pro")){
            pin=savedInstanceState.getByteArray("device_pro");
            currentStep=2;
        }
        if (savedInstanceState.containsKey("device_name")) {
            name = savedInstanceState.getString("device_name");
            currentStep = 4;
        }
        if (savedInstanceState.containsKey("device_icon")) {
            iconId = savedInstanceState.getInt("device_icon");
            currentStep = 5;
        }
        if (savedInstanceState.containsKey("device_color")) {
            color = savedInstanceState.getInt("device_color");
            currentStep = 5;
        }
        return currentStep;
    }


    /**
     * Records the step and scrolls there with animation. The adapter then forwards onPageSelected
     * to the fragment at that index if it is live.
     */
    private void showPage(int index) {
        currentStep = index;
        pager.setCurrentItem(index, true);
    }

    /********************************** Beacon Section **********************************/

    BeaconManager beaconManager;
    /**
     * Shared with the range callback, which resets it at the start of each batch.
     */
    Beacon nearestBeacon = null;
    ScanTask scanTask;
    /**
     * Kept so onDestroy can remove the same notifier instance.
     */
    RangeNotifier rangeNotifier;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan still running when the user leaves is released here.
        if (beaconManager != null) {
            beaconManager.removeRangeNotifier(rangeNotifier);
            beaconManager.unbind(this);
        }
    }

    /**
     * The region fixes the first two identifiers and leaves the third open, so any beacon matching
     * the first two is reported.
     */
    @Override
    public void onBeaconServiceConnect() {
        Region region = new Region("myBeaons", Identifier.parse("ce9a7365-6d1d-41fa-b973-9079737c160e"), Identifier.parse("4247"), null);
        beaconManager.addRangeNotifier(rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                // The nearest beacon is chosen from this batch alone, and gates already in the
                // list are passed over, so a weaker new gate is still found.
                nearestBeacon = null;
                for (Beacon beacon : collection) {
                    Log.e("AddGateTrace","distance: " + beacon.getDistance() + " id:" + beacon.getId1() + "/" + beacon.getId2() + "/" + beacon.getId3());
                    if (Gate.gates != null && Gate.gates.get(beacon.getBluetoothAddress()) != null)
                        continue;
                    if (nearestBeacon == null) {
                        nearestBeacon = beacon;
                    } else {
                        // A higher RSSI is the stronger signal. Between -70 and -55, the beacon at
                        // -55 becomes nearestBeacon.
                        if (nearestBeacon.getRssi() < beacon.getRssi())
                            nearestBeacon = beacon;
                    }
                }
                if (nearestBeacon != null) {
                    // Gate.gates is keyed by Bluetooth address, the same key saveGate() writes.
                    boolean isAddedBefore = (Gate.gates != null && Gate.gates.get(nearestBeacon.getBluetoothAddress()) != null);
                    // A nearest beacon at -85 is accepted. One at -92 is only logged, and ranging
                    // goes on with the next batch.
                    if (nearestBeacon.getRssi() > -90 && !isAddedBefore) {
                        // Major and minor are kept as strings and copied into the Gate by saveGate().
                        iBeaconMajor=nearestBeacon.getId2().toString();
                        iBeaconMinor=nearestBeacon.getId3().toString();
                        Log.d("AddGateTrace","i find device in activity:)");
                        Log.e("AddGateTrace","id2 is:"+nearestBeacon.getId2()+"id3 is:"+nearestBeacon.getId3());
                        // Notifiers go before unbinding so no later batch can run the task a
                        // second time. A Throwable from unbind is only logged, so the address
                        // still reaches scanTask.
                        beaconManager.removeAllRangeNotifiers();
                        try{
                            beaconManager.unbind(AddGateMateActivity.this);
                        }catch (Throwable e){
                            Log.e("AddGateTrace","unbind has error :"+ e.getMessage());
                        }
                        Toast.makeText(AddGateMateActivity.this, "1/10", Toast.LENGTH_SHORT).show();
                        scanTask.setName(nearestBeacon.getBluetoothAddress());
                        scanTask.run();
                    } else {
                        Log.e("AddGateTrace","i see one device but i can not add:("+nearestBeacon.getBluetoothAddress());
                    }
                }
            }
        });

        try {
            // If this throws, the exception is only printed, so no batch ever arrives and the scan
            // task never runs.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
