/*
 * Lets a user open a gate by holding a coloured circle. The screen shows the gate's name, icon and
 * colour. A 300 ms hold, or a hold started from an intent extra, scans over BLE for the gate. Once
 * connected it sends a door-command suffix and the stored pin, then shows success or error
 * depending on the gate's key reply. pushState and three timers carry the press: pressTimer
 * accepts the hold, resetTimer brings the screen back to idle, and finishRelease restarts the idle
 * pulses. A pin still locked behind a password is decrypted first with a password from
 * GetPassword; its encrypted form is put back if the gate rejects it or the screen is destroyed
 * first. Each accepted opening is written to LogStore.
 */
package com.evvovel.gatemate.OpenTheDoor.Guest;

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
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.OpenTheDoor.GateMateActivity2;
import com.evvovel.gatemate.OpenTheDoor.log.LogEntry;
import com.evvovel.gatemate.OpenTheDoor.log.LogStore;
import com.evvovel.gatemate.SharingPro.GetPassword;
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

/**
 * Builds on OpenDoorActivity, whose connectGateMate, writeCommand, setNonceSuffix, sendData,
 * disconnect and the status and error streams carry the gate exchange. It also receives the
 * scanner's hit through onDeviceFound.
 */
public class ActivityGuest extends OpenDoorActivity implements DeviceFoundListener {
    /**
     * Used here only as the log tag when a gate icon cannot be found.
     */
    private final static  String gateMateActivityName = GateMateActivity2.class.getName();
    private BlinkyService.BlinkyBinder bleService;
    String gateUid;

    private Context activityContext;

    private Gate gate;
    private ImageView pushCircle;
    private ImageView[] circleViews;
    private ImageView resultView;
    private ImageView arcsView;
    /**
     * Static, so it outlives this screen. It is set once the pin has been sent, and cleared on the
     * success reply, on any other status message and in onStop. While it is true, a repeated
     * "Device Connect" sends the pin again without choosing a new suffix.
     */
    static boolean doorOpenPending = false;
    private MediaPlayer player;
    /**
     * Static toggle for gates of type "Sep. Open Close": true means the open suffix goes next,
     * false the close one. It keeps alternating across reopenings of the screen within the same
     * process.
     */
    static boolean openNext = true ;

    private CountDownTimer resetTimer;
    private CountDownTimer pressTimer;
    private CountDownTimer releaseTimer;
    /**
     * Null until finishRelease first sets it to false, so onStart must have run before the first
     * back press reaches the check in onBackPressed.
     */
    private Boolean finishing;
    private boolean busy = false;
    private boolean ready = false;
    /**
     * Press state with three values. "RELEASED" is idle, "PUSHING" means held with pressTimer
     * running, and "DONE_PUSHING" means the hold was accepted and the gate exchange is under way.
     * In that last state touches are ignored until resetTimer's follow-up sets "RELEASED" again.
     */
    private String pushState = "RELEASED";


    // Service connection event handlers:
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("gateLog" , "call service of back end in activity");
            bleService =(BlinkyService.BlinkyBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    BleScanner scanner;


    /**
     * Spins the arcs one full turn per second around their centre, repeating until
     * clearPushAnimations or a result mark clears it.
     */
    private void startArcsRotation() {
        arcsView.clearAnimation();
        RotateAnimation myAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        myAnimation.setDuration(1000);
        myAnimation.setRepeatCount(Animation.INFINITE);
        arcsView.startAnimation(myAnimation);

    }

    /**
     * Starts a fresh BLE scan for the given address and hands the hit to onDeviceFound. Each call
     * replaces scanner, so onStop stops the latest one.
     */
    private void connectToGate(final String mode,String mac) {

        if(com.evvovel.gatemate.config.DebugFlags.getDebug())
            Log.d("gateLog","pin of this device is loaded");

        scanner = new BleScanner(getApplication(),mac, this::onDeviceFound);
        scanner.startScan();

    }

    /**
     * Reads the gate uid from the intent, takes the matching Gate from the shared Gate.gates map
     * and wires the whole screen to it. If the uid is missing or unknown, it shows a toast and
     * finishes the screen instead.
     */
    private void loadGateView() {
        gateUid = getIntent().getStringExtra("gateMateUid");
        Log.d("gateLoNew", "start this" + gateUid);
        // load gate object
         if( gateUid != null ) {
            final Gate selected = Gate.gates.get(gateUid);

            if (selected != null) {
                this.gate = selected;
                Log.e("gateLogNow" ,gate.getFirmwareVersion() +" \n" + Arrays.toString(gate.getVerificationCode()));

                final TextView gateViewName = (TextView) findViewById(R.id.name);
                gateViewName.setText(selected.getName());

                final ImageView gateViewIcon = (ImageView) findViewById(R.id.icon);
                final int resource = IconMapper.getIconResource(selected.getIconId());
                // A resource id of 0 is treated as no icon: the image is cleared rather than left
                // as the layout's default.
                if (resource == 0) {
                    gateViewIcon.setImageDrawable(null);
                    Log.w(gateMateActivityName, "Can not find gate icon");
                } else {
                    final Drawable drawable;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        drawable = getResources().getDrawable(resource);
                    else
                        drawable = AppCompatResources.getDrawable(this, resource);

                    // MULTIPLY tints by the gate colour, so white parts of the icon take that
                    // colour exactly and black parts stay black.
                    drawable.setColorFilter(selected.getColor(), PorterDuff.Mode.MULTIPLY);
                    gateViewIcon.setImageDrawable(drawable);
                }

                // color circle
                for (int i = 0; i < 3; i++) {
                    if (i == 0)
                        circleViews[i] = (ImageView) findViewById(R.id.circle1);
                    if (i == 1)
                        circleViews[i] = (ImageView) findViewById(R.id.circle2);
                    if (i == 2)
                        circleViews[i] = (ImageView) findViewById(R.id.circle3);
                    circleViews[i].setColorFilter(selected.getColor(), PorterDuff.Mode.MULTIPLY);
                }
                pushCircle = (ImageView) findViewById(R.id.circle);
                pushCircle.setColorFilter(selected.getColor(), PorterDuff.Mode.MULTIPLY);


                pushCircle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // A pin that is not exactly 16 bytes and ends in 0xFF is still
                        // password-locked. For example, a 17-byte pin ending in 0xFF asks for a
                        // password, while a 16-byte pin never does, whatever its last byte. While
                        // locked, a touch only opens the password screen, and passwordAsked blocks
                        // further requests until onActivityResult clears it.
                        if (selected.getPin().length != 16 && selected.getPin()[selected.getPin().length - 1] == ((byte) 255)) {
                            if (!passwordAsked) {
                                passwordAsked = true;
                                // checkPassword re-reads the stored gate. If it finds the pin no
                                // longer locked it returns true, and the flag is reset so the next
                                // touch is handled normally.
                                if (checkPassword()) {
                                    passwordAsked = false;
                                    return true;
                                }
                            }
                        }else {
                            Log.d("gateLogNew", "the password is ok");

                            // DOWN and MOVE can both start a press, but the two state guards below
                            // turn every later event of the same hold into a no-op. So the
                            // animation and pressTimer start once per hold.
                            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {

                                // Show push animations:
                                if (pushState == "PUSHING")
                                    return true;

                                if (pushState == "DONE_PUSHING")
                                    return true;

                                clearPushAnimations();
                                pushState = "PUSHING";

                                // Grows the circle to 1.5 times its size over 300 ms and keeps it
                                // there, the same length as pressTimer, so full size is reached
                                // just as the hold is accepted.
                                ScaleAnimation myAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                myAnimation.setDuration(300);
                                myAnimation.setFillAfter(true);
                                pushCircle.setAnimation(myAnimation);
                                pushCircle.startAnimation(myAnimation);
                                pressTimer.start();
                            }

                            // Lifting the finger before pressTimer fires cancels the press and
                            // returns to idle. After "DONE_PUSHING" the lift is ignored, so the
                            // circle stays enlarged until the reset cycle runs.
                            if (event.getAction() == MotionEvent.ACTION_UP && pushState != "DONE_PUSHING") {
                                pressTimer.cancel();
                                pushCircle.clearAnimation();
                                finishRelease();
                                pushState = "RELEASED";
                            }
                        }
                        return true;
                    }
                });

                final FloatingActionButton fab_back = (FloatingActionButton)findViewById(R.id.float_button_back);
                fab_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                final FloatingActionButton fab_setting = (FloatingActionButton) findViewById(R.id.float_button_setting);
                fab_setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    Intent goToSetting = new Intent(ActivityGuest.this, SettingGatemate.class);
                    // The settings screen receives the gate uid under the key "getMac".
                    goToSetting.putExtra("getMac", gateUid);
                        if(DebugFlags.getDebug())
                            Log.d("gateLog","I try to go Setting of GateMate and send Uid : " + gateUid );
                    startActivity(goToSetting);


                    }
                });

                FloatingActionButton fab_share = (FloatingActionButton) findViewById(R.id.float_button_share);
                // The share button is made unclickable and painted grey on this screen.
                fab_share.setClickable(false);
                fab_share.setBackgroundTintList(ColorStateList.valueOf(android.graphics.Color.parseColor("#888888")));

                arcsView = (ImageView) findViewById(R.id.turningArcs);

                // Returning here leaves the toast and finish below for the null or unknown uid
                // cases.
                return;
            }
        }

        Toast.makeText(this, R.string.gate_not_found, Toast.LENGTH_SHORT).show();
        ActivityGuest.this.finish();
    }

    /**
     * The three pulse methods differ only in their target view and peak scale (1.2, 1.3 and 1.4).
     * Each grows for one second and shrinks for one, repeating until cleared.
     */
    private void pulseCircle1() {
        circleViews[0].clearAnimation();
        final ScaleAnimation myAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Log.v("GateMateActivity", circleViews[0].toString());

        myAnimation.setDuration(1000);
        myAnimation.setRepeatMode(Animation.REVERSE);
        myAnimation.setRepeatCount(Animation.INFINITE);
        circleViews[0].startAnimation(myAnimation);
    }

    private void pulseCircle2() {
        circleViews[1].clearAnimation();
        final ScaleAnimation myAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Log.v("GateMateActivity", circleViews[1].toString());
        myAnimation.setDuration(1000);
        myAnimation.setRepeatMode(Animation.REVERSE);
        myAnimation.setRepeatCount(Animation.INFINITE);
        circleViews[1].startAnimation(myAnimation);
    }

    private void pulseCircle3() {
        circleViews[2].clearAnimation();
        final ScaleAnimation myAnimation = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Log.v("GateMateActivity", circleViews[2].toString());
        myAnimation.setDuration(1000);
        myAnimation.setRepeatMode(Animation.REVERSE);
        myAnimation.setRepeatCount(Animation.INFINITE);
        circleViews[2].startAnimation(myAnimation);
        circleViews[2].setAnimation(myAnimation);
    }

    @Override
    public void onDeviceFound(ScannedDevice scannedDevice) {

        keyChecking = true;
        connectGateMate(scannedDevice);
        // The observers are added on the first press only; a later press reuses them, so a new
        // observer never receives the previous press's result as if it were this one's.
        if (getError().hasObservers())
            return;

        getStatus().observe(this, message -> {
            // On connection, writeCommand(0) goes out first, then a suffix is chosen and the pin
            // is sent. The pin is read again from Gate.gates, so a pin decrypted by updatePassword
            // since the press is the one used.
            if (message.equals("Device Connect")) {
                writeCommand(0);

                currentGate = Gate.gates.get(gateUid);

                if (!doorOpenPending) {
                    // A gate with no door type is treated as "Open/Close" and that choice is
                    // saved, so this branch runs once per gate. A door type matching neither
                    // string leaves the suffix as it was.
                    if( currentGate.getDoorType() == null ){
                        setNonceSuffix(3);
                        currentGate.setDoorType("Open/Close");
                        Gate.gates.put(currentGate.getUid(), currentGate);
                        Log.d("gateLogDoor", "is not define");

                        Gate.saveGates(this);

                    }
                    else if( currentGate.getDoorType().equals("Open/Close")) {
                        Log.d("gateLogDoor", "open/close");

                        setNonceSuffix(3);
                    }

                    else if( currentGate.getDoorType().equals("Sep. Open Close")) {
                        // Worked case: with openNext true, a press sends suffix 3 and flips it to
                        // false; the next press sends 12 and flips it back to true.
                        if(openNext) {
                            Log.d("gateLogDoor", "open");

                            setNonceSuffix(3);
                            openNext = false;
                        }
                        else {
                            Log.d("gateLogDoor", "close");

                            setNonceSuffix(12);
                            openNext = true;
                        }
                    }
                }

                sendData(Gate.gates.get(gateUid).getPin());

                doorOpenPending = true;

            } else {
                // Any other status message clears the pending flag, so the next "Device Connect"
                // picks a suffix again.
                doorOpenPending = false;
            }
        });
        getError().observe(this, keyResult -> {
            // Replies count only while keyChecking is true. The success branch clears it, so later
            // replies are ignored until the next onDeviceFound sets it again; both failure
            // branches leave it set.
            if (keyChecking){
                if (keyResult.equals("key is ok")) {
                    keyChecking = false;
                    lockedPin = null; // the gate took the decrypted pin
                    Log.d("gateLogNew", "chand bar succes mide mage?");

                    logOpening();
                    showSuccess();
                    if (resetTimer != null)
                        resetTimer.start();
                    // The connection is closed only when the pin was sent on it, and the flag is
                    // cleared first.
                    if (doorOpenPending) {
                        doorOpenPending = false;
                        disconnect();
                    }

                } else if (keyResult.equals("key is wrong")) {
                    showError();
                    Toast.makeText(activityContext, "This key is Wrong!!!\n please add again", Toast.LENGTH_LONG).show();
                    // a wrong password gave this pin: its encrypted form comes back
                    restoreLockedPin();

                    // resetTimer is null once onBackPressed has run, so in that case the screen
                    // keeps the error mark while it closes.
                    if (resetTimer == null)
                        return;
                    resetTimer.start();
                } else {
                    showError();
                    Toast.makeText(activityContext, "the connection error!!!\n please try again", Toast.LENGTH_LONG).show();

                    if (resetTimer == null)
                        return;
                    resetTimer.start();

                }
            }

        });
    }


    /**
     * Plays an asset named after the argument, for example "success" plays "success.wav". A new
     * player is created on each call and released when it completes, and a missing file is only
     * logged.
     */
    public void playSound(String name) {
        try {
            // The asset descriptor can be closed once setDataSource has returned. Each player is
            // released by its own completion listener, and the field holds only the most recent
            // one.
            AssetFileDescriptor afd = getAssets().openFd(name + ".wav");
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.v("BOZ", e.toString());
            return;
        }
    }

    /**
     * Uses the first 16 bytes of the stored pin as ciphertext and the first 16 bytes of the
     * SHA-256 of the password as the key, then stores the decrypted result as the gate's new pin
     * and saves all gates. The stored pin must hold at least 16 bytes; it is kept in lockedPin
     * until the gate takes the decrypted one.
     */
    void updatePassword(String password){

        byte[] currentPin = gate.getPin();
        lockedPin = currentPin;
        byte[] shortOldGateKey = new byte[16];
        for(int i = 0 ;i < 16 ; i++ )
            shortOldGateKey[i] = currentPin[i];
//de crypt

        byte[] hashPassword = CryptoUtils.sha256(password.getBytes());
        byte[] key = new byte[16];
        for(int i = 0 ;i < 16 ; i++ )
            key[i] = hashPassword[i];

        byte[] newPin = CryptoUtils.decrypt(key,shortOldGateKey);

        Log.e("gateLogNew",newPin.length+"tool encriptv old key gate mate is:"+currentPin.length );

        // The decrypted pin replaces the stored one in the shared map and on disk before the gate
        // has checked it.
        gate.setPin( newPin );
        Gate.gates.put(gate.getUid(), gate);
        Gate.saveGates(this);


    }

    /**
     * Puts back the encrypted pin that updatePassword replaced, when the gate refused the
     * decrypted one or the screen closes before the gate took it.
     */
    void restoreLockedPin(){
        // Nothing to restore when no password was entered or the gate already accepted the
        // decrypted pin, since both leave lockedPin null.
        if (lockedPin == null)
            return;
        gate.setPin(lockedPin);
        lockedPin = null;
        Gate.gates.put(gate.getUid(), gate);
        Gate.saveGates(this);
    }

    /**
     * True while the password screen (request 214) is open, so repeated touches do not open it
     * twice.
     */
    boolean passwordAsked = false;
    /**
     * True from autoOpenDoor until showSuccess. It tells onActivityResult to restart pressTimer
     * and showSuccess to put back the scale set directly in autoOpenDoor.
     */
    Boolean autoOpening = false;
    boolean keyChecking = true;
    /**
     * The encrypted pin, held while its decrypted form waits for the gate's reply; null otherwise.
     */
    byte[] lockedPin;


    /**
     * Opens the password screen and returns false when the stored pin is still locked, and returns
     * true when no password is needed. The password arrives in onActivityResult under request code
     * 214.
     */
    boolean checkPassword(){
        Gate storedGate = Gate.gates.get(gateUid);
        if (storedGate.getPin().length != 16 && storedGate.getPin()[storedGate.getPin().length - 1] == ((byte) 255)) {
            Intent getPass = new Intent(this, GetPassword.class);
            getPass.putExtra("expalin", "type password of this file of gatemate");
            startActivityForResult(getPass, 214);

            return false;
        }
        return true;
    }

    /**
     * Starts a press without a touch: it sets the circle to its pressed size directly and starts
     * pressTimer, so the same 300 ms path leads to the gate.
     */
    void autoOpenDoor(){
        clearPushAnimations();
        pushState = "PUSHING";

        pushCircle.setScaleX(1.5f);
        pushCircle.setScaleY(1.5f);
        Log.e("gateLogNew" , "this is called auto open :(" );

        pressTimer.start();

        autoOpening = true;


        Log.d("gateLogNew", "auto open is start :" + gateUid);
        Gate storedGate = Gate.gates.get(gateUid);
        if (storedGate.getPin().length != 16 && storedGate.getPin()[storedGate.getPin().length - 1] == ((byte) 255)) {
            // The press waits for the password; onActivityResult starts it again.
            pressTimer.cancel();
            Intent getPass = new Intent(this, GetPassword.class);
            getPass.putExtra("expalin", "type password of this file of gatemate");
            startActivityForResult(getPass, 214);
        }

    }
    /**
     * Stops every press-related animation and hides the arcs. A scale set directly on the view, as
     * autoOpenDoor does, is not reset here.
     */
    public void clearPushAnimations() {
        arcsView.clearAnimation();
        arcsView.setVisibility(View.INVISIBLE);
        pushCircle.clearAnimation();
        for (int i = 0; i < 3; i++) {
            circleViews[i].clearAnimation();
        }
    }
    /**
     * Returns the screen to idle by clearing animations, then restarting the pulses 1.5 s, 1.8 s
     * and 2.3 s after the call, starting with circle3. It also marks the screen as not finishing
     * for onBackPressed.
     */
    public void finishRelease() {
        clearPushAnimations();

        arcsView.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                pulseCircle3();
            }
        }, 1500);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                pulseCircle2();
            }
        }, 1800);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                pulseCircle1();
            }
        }, 2300);

        finishing = false;
    }
    /**
     * Fades the success mark in over 500 ms from almost transparent, stops the arcs and plays
     * "success". resultView is repointed so that resetTimer hides this view.
     */
    void showSuccess() {
        if (autoOpening){
            autoOpening = false;
            pushCircle.setScaleX(1f);
            pushCircle.setScaleY(1f);
        }
        resultView = (ImageView) findViewById(R.id.success);
        resultView.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.01f, 1.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        resultView.setAnimation(animation);
        resultView.startAnimation(animation);

        arcsView.clearAnimation();
        arcsView.setVisibility(View.INVISIBLE);

        playSound("success");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 214 is the password screen. A reply without data or without "PASSWORD" only
        // shows a toast, and the pin stays locked.
        if (requestCode == 214) {
            passwordAsked = false;
            if( data != null ) {
                String gatePass = data.getStringExtra("PASSWORD");
                if (gatePass != null) {
                    Log.d("gateLogNew", "i get this password from client:)");
                    updatePassword(gatePass);
                    // An automatic press was paused in autoOpenDoor with pushState still
                    // "PUSHING", so restarting pressTimer carries it on to the gate. A touch press
                    // has to be made again.
                    if (autoOpening)
                        pressTimer.start();
                } else {
                    Toast.makeText(activityContext, "password is empty :(", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(activityContext, "password is empty :(", Toast.LENGTH_SHORT).show();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back runs in two passes. The first cancels and drops both timers, clears the press
        // animation and posts itself again 100 ms later with finishing set; the second pass
        // reaches super.onBackPressed. With resetTimer null, late replies no longer start the
        // reset cycle.
        if (resetTimer != null) {
            Log.d("gateLogCheck", "nemidonam chera null mikone?");
            resetTimer.cancel();
            resetTimer = null;
        }
        if (pressTimer != null) {
            pressTimer.cancel();
            pressTimer = null;
        }
        if (finishing) {
            super.onBackPressed();
            return;
        }
        pushCircle.clearAnimation();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            finishing = true;
                onBackPressed();
            }
        }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept for toasts raised from timers and observers.
        activityContext = this;
        Log.d("gateLogNew"," he come to open the door guest:)");
        final String gateMateUid = getIntent().getStringExtra("gateMateUid");
        // currentGate is filled from the shared map before the superclass's onCreate runs.
        this.currentGate = Gate.gates.get(gateMateUid);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gate_mate_v2);

        // locate views
        circleViews = new ImageView[3];

        // The three-slot array created just above must exist before this call, which fills it.
        loadGateView();


        // Two seconds after a result is shown, this hides the result mark and lets any lingering
        // press animation reverse once. One second later it restarts the pulses and sets
        // "RELEASED", so a new press is possible about three seconds after the result.
        resetTimer = new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                resultView.clearAnimation();
                resultView.setVisibility(View.INVISIBLE);
                if (pushCircle.getAnimation()!= null) {
                    pushCircle.getAnimation().setRepeatCount(1);
                    pushCircle.getAnimation().setRepeatMode(Animation.REVERSE);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishRelease();
                        pushState = "RELEASED";
                    }
                }, 1000);
            }
        };

        // Hold timer that fires 300 ms after a press begins.
        pressTimer = new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("gateLogNew" , "auto open is start and timer is finished");
                // Acts only if the press is still "PUSHING", meaning the finger stayed down the
                // whole 300 ms or the press came from autoOpenDoor.
                if (pushState == "PUSHING") {
                    pushState = "DONE_PUSHING";
                    playSound("pressed");

                    // Rotate arcs:

                    startArcsRotation();

                    arcsView.setVisibility(View.VISIBLE);

                    // After another 300 ms the scan starts, unless Bluetooth is off, in which case
                    // the error mark shows and the reset cycle brings the screen back to idle. The
                    // uid from the intent is passed as the address to scan for.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            releaseTimer.start();

                            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            if (!bluetoothAdapter.isEnabled()) {
                                // Bluetooth is not enabled :)
                                Toast.makeText(activityContext, "Please Turn On Bluetooth " , Toast.LENGTH_LONG).show();
                                showError();
                                if (resetTimer != null)
                                    resetTimer.start();
                            } else {
                                connectToGate("GM" , gateMateUid);
                            }
                        }
                    }, 300);
                }
            }
        };

        releaseTimer = new CountDownTimer(12000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
            }
        };

        // The "open or not" extra makes the screen press itself. It runs last because autoOpenDoor
        // needs the views set by loadGateView and the pressTimer created above.
        boolean autoOpen = getIntent().getBooleanExtra("open or not", false);
        if ( autoOpen ){

            autoOpenDoor();
        }

        Log.d("gateLogNew" , "auto open is start :" + gateMateUid);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The pulses repeat indefinitely, so they are cleared while the screen is paused; onStart
        // restarts them through finishRelease.
        pushCircle.clearAnimation();
        circleViews[0].clearAnimation();
        circleViews[1].clearAnimation();
        circleViews[2].clearAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(DebugFlags.getDebug())
            Log.d("gateLog","kie resum mishe");
        // Stops here when loadGateView found no gate.
        if (gate == null)
            return;

        // Re-reads name, icon and colour from the same Gate object each time the screen comes
        // back, so edits made to it elsewhere show. Unlike loadGateView, an unknown icon leaves
        // the current image in place.
        final TextView gateViewName = (TextView) findViewById(R.id.name);
        gateViewName.setText(gate.getName());

        final ImageView gateViewIcon = (ImageView) findViewById(R.id.icon);
        final int resource = IconMapper.getIconResource(gate.getIconId());
        if (resource != 0) {
            final Drawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                drawable = getResources().getDrawable(resource);
            else
                drawable = AppCompatResources.getDrawable(this,resource);

            drawable.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
            gateViewIcon.setImageDrawable(drawable);
        }

        // color circle
        circleViews[0] = (ImageView) findViewById(R.id.circle1);
        circleViews[0].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);

        circleViews[1] = (ImageView) findViewById(R.id.circle2);
        circleViews[1].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);

        circleViews[2] = (ImageView) findViewById(R.id.circle3);
        circleViews[2].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);

        pushCircle = (ImageView) findViewById(R.id.circle);
        pushCircle.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starts the idle pulses each time the screen becomes visible, and sets finishing to
        // false.
        finishRelease();

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Bluetooth being off only warns here; the press path checks again before scanning.
        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled :)
            Toast.makeText(activityContext, "Please Turn on Bluetooth", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the latest scan and clears the pending flag when the screen is no longer visible.
        if(scanner != null)
            scanner.stopScan();
        doorOpenPending = false;

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A decrypted pin the gate never confirmed goes back to its encrypted form when the screen
        // is destroyed.
        restoreLockedPin();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Intent i = new Intent(this, MainActivity.class);
        if (DebugFlags.getDebug())
            Log.e("gateLog", "Activity Minimized");
    }

    void showError() {
        resultView = (ImageView) findViewById(R.id.error);
        resultView.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.01f, 1.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        resultView.setAnimation(animation);
        resultView.startAnimation(animation);

        arcsView.clearAnimation();
        arcsView.setVisibility(View.INVISIBLE);

        playSound("unsuccess");
    }

    /**
     * Records an accepted opening in LogStore. The entry holds the gate serial, the device serial,
     * the stored user id ("-1" if none), the time in Unix seconds, the fixed values "0" and
     * "phone", a text with the build user and the stored phone number, and the gate's sharer phone
     * and role.
     */
    void logOpening() {
        final SharedPreferences preferences = getSharedPreferences("setting_of_man", MODE_PRIVATE);
        LogEntry log = new LogEntry(
        gate.getSerial(),
        android.os.Build.SERIAL,
                preferences.getString("user id", "-1"), System.currentTimeMillis()/1000,
                "0",
                "phone",
                ("Phone Name : " +
                    Build.USER + "\r\n" +
                    "Phone : " + preferences.getString("phone", "") + "\r\n"),
                gate.getSharedByUserPhone(),
                gate.getRole()
        );

        // Add the log to the store:
         new LogStore(this).addLog(log);

    }

}
