/*
 * Runs the screen that opens one saved gate: it shows the gate's name, icon and color, waits for a
 * press-and-hold on the central circle, then finds the gate over BLE and sends it the door command
 * and pin. A gate saved without a real address is first located by ranging beacons; the strongest
 * beacon whose minor matches renames the gate to that beacon's address, and the normal BLE scan
 * takes over. A pin stored in encrypted form asks for a password through GetPassword, and
 * updatePassword swaps in the decrypted keys while keeping the encrypted ones in the locked
 * fields. If the gate rejects the key, or the screen is destroyed first, restoreLockedKeys puts
 * them back. Touch, auto-open, timers and LiveData observers share one pushState string that moves
 * from RELEASED to PUSHING to DONE_PUSHING, and back to RELEASED only when resetTimer runs out.
 */
package com.evvovel.gatemate.OpenTheDoor;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.OpenTheDoor.log.LogEntry;
import com.evvovel.gatemate.OpenTheDoor.log.LogStore;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.SharingPro.GetPassword;
import com.evvovel.gatemate.SharingPro.ListOfAccont;
import com.evvovel.gatemate.SharingPro.SharingActivity;
import com.evvovel.gatemate.ble.BleScanner;
import com.evvovel.gatemate.ble.DeviceFoundListener;
import com.evvovel.gatemate.bluetooth.ScannedDevice;
import com.evvovel.gatemate.config.DebugFlags;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.serviceBle.BlinkyService;
import com.evvovel.gatemate.setting.SettingGatemate;
import com.evvovel.gatemate.util.CryptoUtils;
import com.evvovel.gatemate.view.icons.IconMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Receives three kinds of callbacks: the BLE scanner's onDeviceFound, and the beacon service's
 * connect and ranging callbacks.
 */
public class GateMateActivity2 extends OpenTheDoorActivity implements DeviceFoundListener, BeaconConsumer, RangeNotifier {

    private static final String TAG = "com.evvovel.gatemate.OpenTheDoor.GateMateActivity2";

    private Gate gate;
    private Context activityContext;

    private MediaPlayer player;
    private ImageView circle;
    private ImageView[] circles;
    private ImageView statusIcon;
    private ImageView arcs;
    private BlinkyService.BlinkyBinder blinkyBinder;
    private CountDownTimer resetTimer;
    private CountDownTimer pushTimer;
    private CountDownTimer holdTimer;
    /**
     * Static, so it is shared by every instance of this screen; it is true only between a "Device
     * Connect" status and the next disconnect, onStop or non-connect status.
     */
    static boolean connectionReady;
    private boolean debugFlag = false;
    private boolean idleFlag = false;
    /**
     * Stays null until playIdleAnimations first sets it false, which onStart does before the user
     * can press back; onBackPressed unboxes it.
     */
    private Boolean backAllowed;
    String gateUid;
    BleScanner scanner;
    BeaconManager beaconManager;
    Region region;
    /**
     * Holds the binder only while the service is connected; onServiceDisconnected clears it, so
     * blinkyBinder may be null at any time.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("devlog", "call service of back end in activity");
            blinkyBinder = (BlinkyService.BlinkyBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            blinkyBinder = null;
        }
    };
    /**
     * One of "RELEASED", "PUSHING" or "DONE_PUSHING"; touch handling, autoOpen, pushTimer and
     * resetTimer all read or write it.
     */
    private String pushState = "RELEASED";
    /**
     * True while a GetPassword screen is open, so further touches do not start a second one;
     * onActivityResult clears it.
     */
    boolean passwordPending = false;
    /**
     * The encrypted keys that a typed password replaced, kept until the gate takes the decrypted
     * pin.
     */
    byte[] lockedPin, lockedAdminGuestKey, lockedGuestKey;
    /**
     * Set by autoOpen so that onActivityResult restarts pushTimer after a password, and so that
     * showSuccess undoes the fixed 1.5 scale.
     */
    Boolean autoOpening = false;
    /**
     * Lets the key-status observer act once per press: onDeviceFound turns it on and the first
     * "key is ok" turns it off, so repeated success values are ignored.
     */
    boolean callbacksEnabled = true;
    /**
     * Only used by the "Sep. Open Close" door type; starts true, so the first connection of that
     * screen sends suffix 3 and the next sends 12.
     */
    boolean toggleOpen = true;

    Handler handler = new Handler();


    /**
     * The outer ring grows to 1.4 times its size around its centre over 1000 ms, shrinks back and
     * repeats forever; circles 1 and 2 do the same at 1.2 and 1.3.
     */
    private void scaleCircle3() {
        circles[2].clearAnimation();
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, 1.4f, 1.f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Log.v("GateMateActivity", circles[2].toString());
        scaleAnimation.setDuration(1000);
        scaleAnimation.setRepeatMode(ObjectAnimator.REVERSE);
        scaleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        circles[2].startAnimation(scaleAnimation);
        circles[2].setAnimation(scaleAnimation);
    }

    /**
     * Inner ring, smallest growth (1.2); started last by playIdleAnimations, at 2300 ms.
     */
    private void scaleCircle1() {
        circles[0].clearAnimation();
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, 1.2f, 1.f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Log.v("GateMateActivity", circles[0].toString());
        scaleAnimation.setDuration(1000);
        scaleAnimation.setRepeatMode(ObjectAnimator.REVERSE);
        scaleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        circles[0].startAnimation(scaleAnimation);
    }

    /**
     * Middle ring, growth 1.3; started at 1800 ms, between the other two.
     */
    private void scaleCircle2() {
        circles[1].clearAnimation();
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, 1.3f, 1.f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Log.v("GateMateActivity", circles[1].toString());
        scaleAnimation.setDuration(1000);
        scaleAnimation.setRepeatMode(ObjectAnimator.REVERSE);
        scaleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        circles[1].startAnimation(scaleAnimation);
    }

    /*
     * call from : pushTimer when the push is done
     *
     * spins the arcs while connecting
     */
    private void rotateArcs() {
        arcs.clearAnimation();
        // Pivots on the centre of the arcs view, one full turn per second, repeated until
        // resetAnimations, showSuccess or showError clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        arcs.startAnimation(rotateAnimation);
    }
    /**
     * call from : pushTimer of this activity
     *             or didRangeBeaconsInRegion when the gate was found by ibeacon
     * @param gateMacAddress <- mac address of gatemate that in the device list of gatemate
     */
    private void connectDevice(String gateMacAddress) {

            Log.d("devlog","pin of this device is loaded");
            Log.d("devlogNew", "the mac address is :" + gateMacAddress + ")");

            String firstMac = gateMacAddress.split("%")[0]; //If gate share from iphone, the mac address is UN:KN:OW:N that we should connect with ibeacon
            // The placeholder address cannot be scanned for, so the beacon path is used to learn
            // the real address first; didRangeBeaconsInRegion then calls back into this method
            // with it.
            if (firstMac.equals("UN:KN:OW:N")) {
                Log.e("devlogNew", "this device share from iphone and this dont have macadress");
                bindBeaconService();
            } else {
                // The scanner gets the full uid, including any text after "%"; when it finds the
                // gate it calls onDeviceFound on this screen.
                scanner = new BleScanner(this.getApplication(), gateMacAddress, this::onDeviceFound);
                scanner.startScan(); //handle call onDevideFound
            }
    }
    /**
     * call from : onCreate of this activity
     * load almost ui for this activity
     * find correct gate by its uid
     * do some animation also define what happen when clicking
     *
     */
    private void loadGate() {
        // Without this extra, or with a uid missing from Gate.gates, the screen shows a toast and
        // finishes.
        gateUid = getIntent().getStringExtra("gateMateUid");
        Log.d("devloNew", "start this" + gateUid);
        if (gateUid != null) {
            Gate gate = Gate.gates.get(gateUid);
            if (gate != null) {
                this.gate = gate;
                Log.e("devlogNow", gate.getFirmwareVersion() + " \n" + Arrays.toString(gate.getVerificationCode()));
                TextView name = this.findViewById(R.id.name);
                name.setText(gate.getName());

                ImageView icon = this.findViewById(R.id.icon);

                // A return of 0 means no known icon, so the image is cleared instead of loading
                // resource 0.
                int icon_id = IconMapper.getIconResource(gate.getIconId());
                if (icon_id == 0) {
                    icon.setImageDrawable(null);
                    Log.w(TAG, "Can not find gate icon");
                } else {
                    Drawable icon_d;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon_d = getResources().getDrawable(icon_id);
                    } else {
                        icon_d = AppCompatResources.getDrawable(this, icon_id);
                    }

                    // Multiply tints the drawable with the gate's color; white areas take the
                    // color and black stays black.
                    icon_d.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
                    icon.setImageDrawable(icon_d);
                }

                // Binds the three ring views in order circle1, circle2, circle3 and tints each
                // with the gate's color.
                for (int i = 0; i < 3; i++) {
                    if (i == 0) {
                        circles[i] = this.findViewById(R.id.circle1);
                    }
                    if (i == 1) {
                        circles[i] = this.findViewById(R.id.circle2);
                    }
                    if (i == 2) {
                        circles[i] = this.findViewById(R.id.circle3);
                    }
                    circles[i].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
                }

                circle = this.findViewById(R.id.circle);
                circle.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
                circle.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        //a pin that is not 16 bytes long and ends in -1 needs a password first
                        if((gate.getPin().length != 16) && (gate.getPin()[gate.getPin().length - 1] == -1)) {//need password
                            // Locked-pin path: the first touch sets passwordPending and
                            // isPasswordSet opens GetPassword and returns false, so the flag stays
                            // true and later touches fall through to return true until
                            // onActivityResult clears it.
                            if (passwordPending == false) {
                                passwordPending = true;
                                if (isPasswordSet()) {
                                    passwordPending = false;
                                    return true;
                                }
                            }
                        }else{
                            Log.d("devlogNew","the password is ok");
                            // Both press and move start the push, so a finger that slides in after
                            // touching down still counts; the state checks below stop a second
                            // start.
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                                // For a pin that needs no password isPasswordSet returns true
                                // immediately, so the flag is set and cleared within this block.
                                if (passwordPending == false) {
                                    passwordPending = true;
                                    if (!isPasswordSet()) {
                                        return true;
                                    }
                                    passwordPending = false;
                                }

                                // A move event during the 300 ms push, or any touch while the
                                // connection runs, is swallowed here so pushTimer is not
                                // restarted.
                                if (pushState == "PUSHING") {//already is pushing
                                    return true;
                                }
                                if (pushState == "DONE_PUSHING") {//waiting for the connection
                                    return true;
                                }
                                // Stops the idle pulses and spinning arcs before the circle grows
                                // to 1.5 times over 300 ms and holds that size through
                                // setFillAfter.
                                resetAnimations();
                                pushState = "PUSHING";
                                ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, 1.5f, 1.f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                scaleAnimation.setDuration(300);
                                scaleAnimation.setFillAfter(true);
                                circle.setAnimation(scaleAnimation);
                                circle.startAnimation(scaleAnimation);
                                // Finishes after 300 ms; if the finger is still down, pushState is
                                // then still PUSHING and the connection starts.
                                pushTimer.start();
                            }
                            // Releasing within 300 ms cancels the push and returns to idle; after
                            // DONE_PUSHING the release is ignored and only resetTimer re-arms the
                            // circle.
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                if (pushState == "DONE_PUSHING") {//waiting for the connection
                                    return true;
                                }
                                pushTimer.cancel();
                                circle.clearAnimation();
                                playIdleAnimations();
                                pushState = "RELEASED";
                            }
                        }
                        return true;
                    }
                });

                FloatingActionButton backButton = this.findViewById(R.id.float_button_back);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });


                FloatingActionButton settingButton = this.findViewById(R.id.float_button_setting);
                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(GateMateActivity2.this, SettingGatemate.class);
                        intent.putExtra("getMac", gateUid);
                        if (DebugFlags.getDebug())
                            Log.d("devlog", "I try to go Setting of GateMate and send Uid : " + gateUid);
                        startActivity(intent);
                    }
                });

                FloatingActionButton shareButton = this.findViewById(R.id.float_button_share);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Looked up again by gateUid because ranging may have renamed the gate
                        // since loadGate ran.
                        Gate gate = Gate.gates.get(gateUid);
                        Log.e("devlogNew","information of Device: " +
                                "UUID: " + gate.getUid() + " Name :" + gate.getName() +
                                " Verification Code :" + SharingActivity.toHex(gate.getVerificationCode()) + "\n" +
                                "Frimvare :" + gate.getFirmwareVersion() +
                                " Manufactorure :" + gate.getManufacturer() +
                                " model_is :" + gate.getModel() +
                                " Serial_is:" + gate.getSerial() +
                                " Admin_Guest_Key:" + (gate.getAdminGuestKey() != null ? "set" : "null") + "\n" +
                                "Guest_Key:" + (gate.getGuestKey() != null ? "set" : "null") +
                                " Ibecon:" + gate.getIBeaconId() +
                                " Server_key:" + (gate.getServerKey() != null ? "set" : "null") +
                                " state:" + gate.getConnectionState() +
                                "gatemate_code" + Arrays.toString(gate.getVerificationCode()));

                        String model = gate.getModel().split("\\+")[0];
                        model.contains("Gate Mate Pro");
                        // Sharing needs both a signed-in flag in these preferences and an unlocked
                        // pin; a locked pin opens GetPassword instead of the account list.
                        SharedPreferences sharedPreferences = getSharedPreferences("setting_of_man", MODE_PRIVATE);
                        boolean signIn = sharedPreferences.getBoolean("login or sign up", false);
                        if (signIn) {
                            if (isPasswordSet()) {
                                Intent intent = new Intent(GateMateActivity2.this, ListOfAccont.class);
                                intent.putExtra("getMac", gateUid);
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(activityContext, "please go to setting app and Login", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                arcs = this.findViewById(R.id.turningArcs);
                // Shared members cannot share further: the button stops taking clicks and is
                // tinted grey.
                if (gate.getRole().equals("shared_member")) {
                    shareButton.setClickable(false);
                    shareButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#888888")));
                    arcs = this.findViewById(R.id.turningArcs);
                }
            } else {
                // The uid was given but no saved gate has it; the screen closes.
                Toast.makeText(GateMateActivity2.this, R.string.gate_not_found, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(GateMateActivity2.this, R.string.gate_not_found, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /*
     * called when the scanner found the gatemate
     */
    @Override
    public void onDeviceFound(ScannedDevice scannedDevice) {
        // Re-enables the key-status observer for this press, since the previous success turned it
        // off.
        callbacksEnabled = true;

        /*
         * first condition check :
         * start connect to gatemate
         */
        connectGateMate(scannedDevice);
        // The watchers below are added on the first press only; a later press reuses them, so a
        // new watcher never receives the previous press's result as if it were this one's.
        if (getKeyStatus().hasObservers())
            return;

        /*
         * second condition: watch the connection status,
         * send the door command and the pin once the device is connected
         */
        getStatusMessage().observe(this, statusMessage -> {
            // Status strings other than "Device Connect" mark the link as not ready, so the next
            // connect goes through the door-type choice again.
            if (statusMessage.equals("Device Connect")) {
                writeCommand(1);
                Gate gate = Gate.gates.get(gateUid);
                // The nonce suffix is chosen only on the first connect after connectionReady was
                // cleared; the pin is sent on every connect.
                if (!connectionReady) {//this is first time
                    // A gate with no door type gets suffix 3 and is saved as "Open/Close", so
                    // later connections take the branch below.
                    if (gate.getDoorType() == null){
                        setNonceSuffix(3);
                        gate.setDoorType("Open/Close");
                        Gate.gates.put(gate.getUid(), gate);
                        Gate.saveGates(this);
                        Log.d("devlogDoor","is not define");
                    }else{
                        if (gate.getDoorType().equals("Open/Close")) {
                            Log.d("devlogDoor", "open/close");
                            setNonceSuffix(3);//open/close
                        } else {
                            // Each connection flips toggleOpen, giving 3, 12, 3, … across presses
                            // on this screen; any other unknown door type sets no suffix.
                            if (gate.getDoorType().equals("Sep. Open Close")) {
                                Log.d("devlogDoor", "check this");
                                if (toggleOpen == true) {
                                    Log.d("devlogDoor", "open");
                                    setNonceSuffix(3);
                                    toggleOpen = false;
                                } else {
                                    Log.d("devlogDoor", "close");
                                    setNonceSuffix(12);
                                    toggleOpen = true;
                                }
                            }
                        }
                    }
                }
                // Reads the pin from the map rather than the local gate so that a pin just
                // decrypted by updatePassword is the one sent.
                sendData(Gate.gates.get(gateUid).getPin());

                connectionReady = true;
            } else {
                connectionReady = false;
            }
        });


        /*
         * third condition: watch the key status
         * (the pin code and connection status are ok)
         */
        getKeyStatus().observe(this, keyResult -> {
            // Ignores results after the first success of this press, until onDeviceFound turns
            // callbacks on again.
            if (!callbacksEnabled)
                return;
            if (keyResult.equals("key is ok")) {
                callbacksEnabled = false;
                //here we got key is ok
                Log.d("devlogNew","chand bar succes mide mage?");
                showSuccess();//show tick animation and play success sound
                // Only the part of the model text before the first "+" is checked; models matching
                // the Pro name also get an entry added to LogStore.
                String model = gate.getModel().split("\\+")[0];
                if (model.contains("Gate Mate Pro")) {
                    uploadAccessLog();
                }
                // resetTimer is null after back was pressed, so the guard avoids starting a
                // discarded timer.
                if (resetTimer != null) {
                    resetTimer.start();//resetAnimation in this timer
                }
                // Clearing the flag before disconnect means the next press chooses a nonce suffix
                // again.
                if (connectionReady) {
                    connectionReady = false;
                    disconnect();
                }
                lockedPin = lockedGuestKey = null;//the gate took the decrypted pin
            }else{
                // Any result other than "key is ok" shows the error; only "key is wrong" also
                // restores the encrypted keys.
                showError();//show cross mark error and play error sound
                if (keyResult.equals("key is wrong")) {
                    Toast.makeText(activityContext, "The key is Wrong!!!\n please add again", Toast.LENGTH_LONG).show();
                    restoreLockedKeys();//a wrong password gave this pin: its encrypted form comes back
                    if (resetTimer != null) {
                        resetTimer.start();//resetAnimation
                    }
                }else{
                    Toast.makeText(activityContext, "connection error\n please try again", Toast.LENGTH_LONG).show();
                    if (resetTimer != null) {
                        resetTimer.start();//resetAnimation
                    }
                }
            }
        });
    }

    /**
     * Plays an asset named soundname plus ".wav"; a missing asset is only logged, so the screen
     * carries on silently.
     */
    public void playSound(String soundname) {
        try {
            AssetFileDescriptor descriptor = getAssets().openFd(soundname + ".wav");
            player = new MediaPlayer();
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // Each player releases itself when playback ends; the field only keeps the most recent
            // one.
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (IOException exception) {
            Log.v("BOZ", exception.toString());
        }
    }
    /**
     * The new key is added and saved before the old one is removed and saved again, so both saves
     * persist the gate under at least one uid.
     */
    void renameGate(String lastUid , String newUid){
        gate.setUid(newUid);
        Gate.gates.put(newUid, gate);
        Log.e("devlogNew","check:" + (gate.getGuestKey() != null ? "guest key set" : "no guest key"));
        Gate.saveGates(getApplicationContext());
        Gate.gates.remove(lastUid);
        Gate.saveGates(getApplicationContext());
    }
    /**
     * Decrypts the locked pin with a key made from the typed password; the result replaces both
     * the pin and the admin guest key until the gate answers.
     */
    void updatePassword(String password){
        byte[] currentPin = gate.getPin();
        // The originals are kept so restoreLockedKeys can put them back if the gate says the key
        // is wrong.
        lockedPin = currentPin;
        lockedAdminGuestKey = gate.getAdminGuestKey();
        // Only the first 16 bytes of the stored pin are decrypted; a pin shorter than 16 bytes
        // throws ArrayIndexOutOfBoundsException here.
        byte[] shortOldGateKey = new byte[16];
        for (int i=0; i<16; i++)
            shortOldGateKey[i] = currentPin[i];

        // The key is the first 16 of the 32 SHA-256 bytes of the password in the platform's
        // default charset, so the same password always gives the same key.
        byte[] hashPassword = CryptoUtils.sha256(password.getBytes());
        byte[] key = new byte[16];
        for (int i=0; i<16; i++)
            key[i] = hashPassword[i];

        byte[] newPin = CryptoUtils.decrypt(key, shortOldGateKey);

        Log.e("devlogNew",newPin.length + "tool encriptv old key gate mate is:" + currentPin.length);
        Log.d("devlogNew", "new key length: " + newPin.length);
        // No check is made that the password was right; a wrong one still produces bytes, and only
        // the gate's "key is wrong" reply reveals it.
        gate.setPin(newPin);
        gate.setAdminGuestKey(newPin);

        // A shared admin also holds a guest key in the same encrypted form, which is decrypted
        // with the same password.
        if (gate.getRole().equals("shared_admin")) {
            updateGuestKey(password);
        }

        Gate.gates.put(gate.getUid(), gate);
        Gate.saveGates(this);
    }
    /**
     * Same steps as updatePassword applied to the guest key, which must also be at least 16 bytes;
     * the original goes into lockedGuestKey.
     */
    void updateGuestKey(String password){
        byte[] currentGuestKey = gate.getGuestKey();
        lockedGuestKey = currentGuestKey;
        byte[] shortOldGateKey = new byte[16];
        for (int i=0; i<16; i++)
            shortOldGateKey[i] = currentGuestKey[i];

        byte[] hashPassword = CryptoUtils.sha256(password.getBytes());
        byte[] key = new byte[16];
        for (int i=0; i<16; i++)
            key[i] = hashPassword[i];

        byte[] newPin = CryptoUtils.decrypt(key, shortOldGateKey);

        Log.e("devlogNew",newPin.length + "tool encriptv old key gate mate is:" + currentGuestKey.length);
        Log.d("devlogNew", "new key length: " + newPin.length);
        gate.setGuestKey(newPin);

        Gate.gates.put(gate.getUid(), gate);
        Gate.saveGates(this);
    }
    /**
     * Puts back the encrypted keys that updatePassword replaced, when the gate refused the
     * decrypted pin or the screen closes before the gate took it.
     */
    void restoreLockedKeys(){
        // Returns early when nothing is locked, so it is harmless on every onDestroy and after a
        // success has cleared lockedPin.
        if (lockedPin == null)
            return;
        gate.setPin(lockedPin);
        gate.setAdminGuestKey(lockedAdminGuestKey);
        if (lockedGuestKey != null)
            gate.setGuestKey(lockedGuestKey);
        lockedPin = lockedGuestKey = null;

        Gate.gates.put(gate.getUid(), gate);
        Gate.saveGates(this);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // Keeps the beacon with the highest RSSI, the strongest signal; for example -55 wins over
        // -72, and an empty collection leaves it null.
        Beacon nearestBeacon = null;
        for (Beacon beacon : collection) {
            Log.e("devlogNew", "distance: " + beacon.getDistance() +
                    " id:" + beacon.getId1() + "/////" + beacon.getId2() +
                    "/" + beacon.getId3().toString());

            if (nearestBeacon == null)
                nearestBeacon = beacon;
            else if (nearestBeacon.getRssi() < beacon.getRssi())
                nearestBeacon = beacon;
        }

        if (nearestBeacon != null) {
            // Only a nearest beacon whose third identifier matches the gate's stored minor, as
            // text, is treated as this gate; otherwise the callback does nothing.
            if (nearestBeacon.getId3().toString().equals(gate.getIbeaconMinor())) {
                Log.d("devlogNew", "i find device in activity:)");
                Log.e("devlogNew","id2 is:"+nearestBeacon.getId2() + "id3 is:" + nearestBeacon.getId3());
                Toast.makeText(this, "please wait...", Toast.LENGTH_SHORT).show();
                // The beacon's Bluetooth address becomes the gate's uid, so the gate is stored
                // under a real address from now on.
                String newUid = nearestBeacon.getBluetoothAddress();
                String lastUid = gate.getUid();
                renameGate(lastUid , newUid);
                gate = Gate.gates.get(newUid);
                gateUid = newUid;

                // Only the first rename leaves the beacon path; after it the uid no longer starts
                // with the placeholder, so later callbacks just rename again.
                String firstMac = lastUid.split("%")[0];
                if (firstMac.equals("UN:KN:OW:N")){
                    unbindBeaconService();
                    connectDevice(newUid);
                    Log.e("devlogNew","i am unbinded:)");
                }
            }
        }
    }

    /**
     * Reads the gate from the map so it sees a pin just replaced by updatePassword; a pin needs a
     * password only when it is not 16 bytes long and its last byte is -1.
     */
    boolean isPasswordSet(){
        Gate gate = Gate.gates.get(gateUid);
        // Example: a 16-byte pin returns true, a 32-byte pin ending in 5 returns true, and a
        // 32-byte pin ending in -1 opens GetPassword.
        if ((gate.getPin().length == 16) || (gate.getPin()[gate.getPin().length - 1] != -1)) {
            return true;
        }
        Intent intent = new Intent(this, GetPassword.class);
        intent.putExtra("expalin", "type password of this file of gatemate");
        // The result comes back through onActivityResult with this same request code.
        startActivityForResult(intent, 214);
        return false;
    }
    /**
     * Runs the press without a touch when the intent asks for it: the push starts as if held, and
     * pushTimer carries on to the connection.
     */
    void autoOpen(){
        resetAnimations();//first reset animations and turning arcs
        pushState = "PUSHING";
        // Uses a fixed view scale instead of an animation because resetAnimations has just cleared
        // animations; showSuccess sets it back to 1.
        circle.setScaleX(1.5f);
        circle.setScaleY(1.5f);
        pushTimer.start();//pushing timer run in 300 millisecond
        autoOpening = true;
        // A locked pin cancels the push right away; onActivityResult starts pushTimer again once a
        // password arrives.
        if (!isPasswordSet()) {
            pushTimer.cancel();//the push waits for the password, onActivityResult starts it again
        }

        //pushTimer starts rotateArcs
        Log.d("devlogNew","auto open is start :" + gateUid);
    }
    /**
     * Hides and stops the arcs and stops every ring, leaving each view at its base size.
     */
    public void resetAnimations() {
        arcs.clearAnimation();
        arcs.setVisibility(View.INVISIBLE);
        circle.clearAnimation();
        for (int i=0; i<3; i++)
            circles[i].clearAnimation();
    }

    /**
     * Stops everything, then starts the rings at staggered times, so their pulses run out of phase
     * rather than together.
     */
    public void playIdleAnimations() {
        resetAnimations();
        arcs.setVisibility(View.INVISIBLE);
        // Handlers made here post to the main looper, since this runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleCircle3();
            }
        }, 1500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleCircle2();
            }
        }, 1800);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleCircle1();
            }
        }, 2300);

        // Any idle restart makes the next back press first clear the circle and wait 100 ms before
        // leaving.
        backAllowed = false;
    }
    /**
     * Fades in the tick icon over 500 ms, stops the arcs and plays the success sound; resetTimer
     * later hides the icon.
     */
    void showSuccess() {
        if(autoOpening){
            autoOpening = false;
            circle.setScaleX(1f);
            circle.setScaleY(1f);
        }
        statusIcon = this.findViewById(R.id.success);
        statusIcon.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.01f, 1.f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        statusIcon.setAnimation(alphaAnimation);
        statusIcon.startAnimation(alphaAnimation);
        arcs.clearAnimation();
        arcs.setVisibility(View.INVISIBLE);
        playSound("success");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the password request is handled; passwordPending is cleared even when the user
        // backed out without a result.
        if(requestCode == 214){
            passwordPending = false;
            // With no data nothing changes: the pin stays locked and an auto-open stays cancelled.
            if(data != null) {
                String pass = data.getStringExtra("PASSWORD");
                if (pass != null) {

                    Log.d("devlogNew","i get a password from client:)");
                    updatePassword(pass);
                    // Resumes the auto-open push that autoOpen cancelled while waiting for the
                    // password.
                    if (autoOpening) {
                        pushTimer.start();
                    }
                }else{
                    Toast.makeText(activityContext,"password is empty:(",Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Cancelling and dropping both timers stops a pending push or reset from running after the
        // screen starts to close.
        if (resetTimer != null) {
            Log.d("devlogCheck","nemidonam chera null mikone?");
            resetTimer.cancel();
            resetTimer = null;
        }
        if (pushTimer != null) {
            pushTimer.cancel();
            pushTimer = null;
        }

        // The first press clears the circle and posts a second call 100 ms later with backAllowed
        // set, which then leaves the screen.
        if (backAllowed) {
            super.onBackPressed();
        } else {
            circle.clearAnimation();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backAllowed = true;
                    onBackPressed();
                }
            }, 100);
        }
    }
    /**
     * Each step is wrapped so a failure in removing notifiers or unbinding is logged and does not
     * crash the screen.
     */
    void unbindBeaconService(){
        try {
            // Removes the notifiers and stops ranging the region set in onBeaconServiceConnect
            // before unbinding.
            beaconManager.removeRangeNotifier(this::didRangeBeaconsInRegion);
            beaconManager.stopRangingBeaconsInRegion(region);
            beaconManager.removeAllRangeNotifiers();
            beaconManager.removeAllMonitorNotifiers();
            try{
                beaconManager.unbind(this);
            }catch (Throwable t){
                Log.e("devlogNew","unbind has error :" + t.getMessage());
            }
        }catch (Throwable t){
            Log.e("devlogNew","unbind has error :" + t.getMessage());
        }
    }
    /**
     * Called by the beacon manager once bind(this) completes; only a gate whose uid still starts
     * with the placeholder gets a region built and ranged.
     */
    @Override
    public void onBeaconServiceConnect(){
        String firstMac = gateUid.split("%")[0];
        if(firstMac.equals("UN:KN:OW:N")) {
            // The region matches a fixed proximity UUID plus this gate's stored major and minor,
            // so only its beacons are reported.
            region = new Region("myBeaons", Identifier.parse("ce9a7365-6d1d-41fa-b973-9079737c160e"), Identifier.parse(gate.getIbeaconMajor()), Identifier.parse(gate.getIbeaconMinor()));
            Log.e("devlogNew","the region of ibeacon is:"+gate.getIbeaconMajor() + " , " + gate.getIbeaconMinor());
            beaconManager.addRangeNotifier(this::didRangeBeaconsInRegion);
            try {

                // The gate's own uid is checked as well, since ranging should start only while the
                // gate still has no real address.
                if (gate.getUid().split("%")[0].equals("UN:KN:OW:N")) {
                    beaconManager.startRangingBeaconsInRegion(region);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept so toasts in listeners and timers can refer to this screen.
        activityContext = this;
        super.onCreate(savedInstanceState);
        Log.d("devlogNew","comming to activity2:)");
        setContentView(R.layout.activity_gate_mate_v2);
        circles = new ImageView[3];
        // loadGate must run before the timers are made, since it binds circle, circles and arcs
        // which they use; it also fills circles, which is allocated just above.
        loadGate();
        // After a result, 2000 ms pass before the icon is hidden, then 1000 ms more before the
        // rings pulse and pushState returns to RELEASED, 3000 ms in all.
        resetTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                statusIcon.clearAnimation();
                statusIcon.setVisibility(View.INVISIBLE);
                // Lets a running circle animation end after one reverse instead of holding the
                // pressed size.
                if (circle.getAnimation() != null) {
                    circle.getAnimation().setRepeatCount(1);
                    circle.getAnimation().setRepeatMode(ObjectAnimator.REVERSE);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playIdleAnimations();
                        pushState = "RELEASED";
                    }
                }, 1000);
            }
        };

        // A single 300 ms countdown; the tick interval is longer than the whole run, so only
        // onFinish matters.
        pushTimer = new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.d("devlogNew","auto open is start and timer is finished is not guest");
                // A release within 300 ms has cancelled the timer, so finishing while still
                // PUSHING means the press was held long enough.
                if (pushState == "PUSHING") {
                    pushState = "DONE_PUSHING";
                    playSound("pressed");
                    rotateArcs();
                    arcs.setVisibility(View.VISIBLE);
                    // Waits another 300 ms after the sound and arcs start before checking
                    // Bluetooth and connecting.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holdTimer.start();
                            // With Bluetooth off no scan is started; the error shows and
                            // resetTimer brings the circle back to idle.
                            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                connectDevice(gateUid);
                            } else {
                                Toast.makeText(activityContext, "Please Turn On Bluetooth ", Toast.LENGTH_LONG).show();
                                showError();
                                if (resetTimer != null) {
                                    resetTimer.start();
                                }
                            }
                        }
                    }, 300);
                }
            }
        };

        holdTimer = new CountDownTimer(12000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
            }
        };
        // Auto-open runs only when the caller sets this extra to true, and after all three timers
        // exist.
        boolean autoOpen = getIntent().getBooleanExtra("open or not",false);
        if(autoOpen == true) {
            autoOpen();
        }
        Log.d("devlogNew","auto open is start :" + gateUid);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The rings and circle restart from onStart through playIdleAnimations.
        circle.clearAnimation();
        circles[0].clearAnimation();
        circles[1].clearAnimation();
        circles[2].clearAnimation();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (DebugFlags.getDebug()) {
            Log.d("devlog", "kie resum mishe");
        }
        // loadGate finishes the screen when no gate is found; this guard skips rebinding in that
        // case.
        if (gate == null)
            return;

        TextView name = this.findViewById(R.id.name);
        name.setText(gate.getName());

        ImageView icon = this.findViewById(R.id.icon);
        int icon_id = IconMapper.getIconResource(gate.getIconId());
        if(icon_id != 0) {
            Drawable icon_d;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon_d = getResources().getDrawable(icon_id);
            } else {
                icon_d = AppCompatResources.getDrawable(this, icon_id);
            }
            icon_d.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
            icon.setImageDrawable(icon_d);
        }
        // Binds the rings and circle again and retints them with the gate's current color; the
        // animations themselves are not restarted here.
        circles[0] = this.findViewById(R.id.circle1);
        circles[0].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);

        circles[1] = this.findViewById(R.id.circle2);
        circles[1].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);

        circles[2] = this.findViewById(R.id.circle3);
        circles[2].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);

        circle = this.findViewById(R.id.circle);
        circle.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the pulses each time the screen becomes visible and sets backAllowed to false.
        playIdleAnimations();
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
            Toast.makeText(activityContext, "Please Turn on Bluetooth", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(scanner!=null){
            scanner.stopScan();
        }
        // Clearing the shared static flag means the next connection chooses its nonce suffix
        // again.
        connectionReady = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores encrypted keys that were never confirmed by the gate, so a decrypted pin is not
        // kept once the screen is gone.
        restoreLockedKeys();
        // A beacon search still running for a gate shared without address ends with the screen.
        if (beaconManager != null && gateUid.startsWith("UN:KN:OW:N")) {
            // Only stops the beacon search when a beacon manager was created and the uid was never
            // replaced by a real address.
            unbindBeaconService();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Intent intent = new Intent(this, MainActivity.class);
        if (DebugFlags.getDebug())
            Log.e("devlog", "Activity Minimized");
    }

    void showError() {
        // Same fade as showSuccess but with the error icon and error sound, and no reset of the
        // auto-open scale.
        statusIcon = this.findViewById(R.id.error);
        statusIcon.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.01f, 1.f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        statusIcon.setAnimation(alphaAnimation);
        statusIcon.startAnimation(alphaAnimation);
        arcs.clearAnimation();
        arcs.setVisibility(View.INVISIBLE);
        playSound("unsuccess");
    }

    void uploadAccessLog() {
        SharedPreferences preferences = getSharedPreferences("setting_of_man", MODE_PRIVATE);

        // Time is in whole seconds, for example 12,345,678 ms gives 12,345; a missing user id is
        // stored as "-1".
        LogEntry logEntry = new LogEntry(gate.getSerial(), Build.SERIAL, preferences.getString("user id", "-1"), System.currentTimeMillis() / 1000, "0", "phone", "Phone Name : " + Build.USER + "\r\n" +
                "Phone : " + preferences.getString("phone", "") + "\r\n", gate.getSharedByUserPhone(), gate.getRole());
        // The entry is added to LogStore built on this screen; nothing here sends it anywhere.
        LogStore logStore = new LogStore(this);
        logStore.addLog(logEntry);
    }
    void bindBeaconService(){
        String firstMac = gateUid.split("%")[0];
        if(firstMac.equals("UN:KN:OW:N")) {
            // Uses the application-wide manager, then registers three layouts so those beacon
            // formats can be parsed.
            beaconManager = BeaconManager.getInstanceForApplication(this);
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v"));
            // Background scans last 2200 ms with no pause between them.
            beaconManager.setBackgroundBetweenScanPeriod(0);
            beaconManager.setBackgroundScanPeriod(2200);

            Log.d("devlogNew","i start to bind:)");

            // Binding is asynchronous; ranging starts only later in onBeaconServiceConnect.
            beaconManager.bind(this);
            Log.d("devlogNew","define beacon manager finished:)");
        }
    }
}
