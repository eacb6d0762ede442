/*
 * Drives one gate's control screen. The gate is looked up from the intent. Holding the central
 * circle for 300 ms plays a sound and spins the arcs, and after a further 300 ms it starts and
 * binds the BLE service to that gate's address. The service reports back through local broadcasts
 * that bleReceiver handles: a connection is followed 800 ms later by sending the gate's pin, and
 * result, disconnect or error broadcasts show the success or error icon and start resetTimer. The
 * touch listener, the timers and the receiver share pushState, which blocks new presses until
 * resetTimer brings back the idle pulsing circles.
 */
package com.evvovel.gatemate;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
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

import com.evvovel.gatemate.SharingPro.ListOfAccont;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.config.DebugFlags;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.serviceBle.BlinkyService;
import com.evvovel.gatemate.setting.SettingGatemate;
import com.evvovel.gatemate.view.icons.IconMapper;

import java.io.IOException;

public class GateMateActivity extends LockingActivity {
    private static final String TAG = GateMateActivity.class.getCanonicalName();

    private Gate gate;
    private ImageView circleView, statusView, arcsView;
    private MediaPlayer mediaPlayer;
    /**
     * Press state, one of "RELEASED", "PUSHING" or "DONE_PUSHING". It is compared with ==, which
     * matches because every assignment here uses those same literals, so any new state must also
     * be set from a literal.
     */
    private String pushState;
    /**
     * Runs 2 s after a result and then waits 1 s more before the screen goes idle; onBackPressed
     * sets it to null, which is why every start checks for null first.
     */
    private CountDownTimer resetTimer;
    /**
     * Length of hold needed to count as a press: 300 ms, the same as the circle's grow animation,
     * so the press registers as the circle reaches full size.
     */
    private CountDownTimer pushTimer;
    /**
     * Started when a connection attempt begins and cancelled on a disconnect that follows a
     * connection; its finish does nothing.
     */
    private CountDownTimer connectTimer;
    /**
     * Boxed flag that starts null and is first set by startIdleAnimations, run from onStart. False
     * means the next back press first cleans up and retries; true lets the press close the screen.
     */
    private Boolean backPressConfirmed;
    private ImageView[] circleViews;
    /**
     * The activity itself, used as the Context for toasts shown from posted runnables and timers.
     */
    private Context activity;
    private boolean nonceSent=false;
    private boolean serviceBound = false;
    /**
     * Cleared by connection state 20 and read when error code 133 arrives, to choose the GPS hint.
     */
    boolean deviceNearby=true;
    /**
     * Set when the service reports state 1, so a later state 0 counts as the end of an exchange
     * rather than a failed attempt.
     */
    boolean connected =false;
    /**
     * Binder of the running BlinkyService; null until onServiceConnected, and again after
     * onServiceDisconnected or onDestroy.
     */
    private BlinkyService.BlinkyBinder serviceBinder;

    /**
     * Matches the four actions that bleReceiver's switch handles; a new action must be added both
     * here and there.
     */
    private static IntentFilter createBroadcastFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.nrfblinky.BROADCAST_LED_STATE_CHANGED");
        filter.addAction("no.nordicsemi.android.nrfblinky.BROADCAST_BUTTON_STATE_CHANGED");
        filter.addAction("no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE");
        filter.addAction("no.nordicsemi.android.nrfblinky.BROADCAST_ERROR");
        return filter;
    }

    /**
     * Binding only stores or clears the binder; the device address reaches the service through the
     * intent passed to startService in connectDevice.
     */
    private ServiceConnection serviceConnection                 = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Log.d("safajon","call service of back end in activity");
            serviceBinder = (BlinkyService.BlinkyBinder) service;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBinder = null;
        }
    };

    /**
     * Starts a connection attempt, with the address given as the BLE device address. If the binder
     * reports an existing connection, it disconnects instead and starts nothing. Otherwise
     * startService runs the service and bindService with flags 0 attaches to it without creating
     * it, which is why the start call comes first. serviceBound is set in both branches so that
     * onDestroy unbinds.
     */
    private void connectDevice(String name, String address) {
        final Intent serviceIntent = new Intent(this, BlinkyService.class);
        serviceIntent.putExtra("no.nordicsemi.android.nrfblinky.EXTRA_DEVICE_ADDRESS", address);
        if (DebugFlags.getDebug())Log.d("safajon","pin of this device is : ***");
        if (this.serviceBinder != null && this.serviceBinder.isConnected()) {
            this.serviceBinder.disconnect();
            if (DebugFlags.getDebug())Log.d("safajon","start ble but it device is not null");
        }else {
            startService(serviceIntent);
            bindService(serviceIntent, this.serviceConnection, 0);
            if (DebugFlags.getDebug())Log.d("safajon","i try to start connection");
        }

        this.serviceBound = true;
    }


    private void showToast (String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void loadGate() {
        // The uid doubles as the device address: pushTimer later reads the same extra and passes
        // it to connectDevice.
        final String uid = getIntent().getStringExtra("gateMateUid");

        // A missing extra or unknown uid ends the screen. Because finish is called inside
        // onCreate, the system goes straight to onDestroy, so onStart and onResume never touch the
        // unfilled views.
        if (uid == null) {
            Toast.makeText(this, R.string.gate_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final Gate gate = Gate.gates.get(uid);
        if (gate == null) {
            Toast.makeText(this, R.string.gate_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        this.gate = gate;


        ((TextView) findViewById(R.id.name)).setText(gate.getName());

        final ImageView icon = findViewById(R.id.icon);
        // A result of 0 means IconMapper has no resource for the id; the icon is then cleared
        // rather than left showing the layout's image.
        final int iconId = IconMapper.getIconResource(gate.getIconId());

        if (iconId == 0) {
            icon.setImageDrawable(null);
            Log.w(TAG, "Can not find gate icon");
        } else {
            final Drawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getResources().getDrawable(iconId);
            } else {
                drawable = AppCompatResources.getDrawable(this, iconId);
            }
            // MULTIPLY tints the drawable with the gate color; the same filter goes on the ring
            // and circle views below.
            drawable.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);

            icon.setImageDrawable(drawable);
        }

        // Fills the three pulse rings. circleViews must already be an array of length 3, which
        // onCreate creates before calling this.
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                circleViews[i] = findViewById(R.id.circle1);
            }
            if (i == 1) {
                circleViews[i] = findViewById(R.id.circle2);
            }
            if (i == 2) {
                circleViews[i] = findViewById(R.id.circle3);
            }
            circleViews[i].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
        }

        circleView = findViewById(R.id.circle);
        circleView.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
        circleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // DOWN or MOVE begins a press. MOVE events that arrive during a press hit the
                // PUSHING check and are swallowed, so a held finger starts only one timer.
                if (e.getAction() == MotionEvent.ACTION_DOWN | e.getAction() == MotionEvent.ACTION_MOVE) {

                    if (pushState == "PUSHING") {
                        return true;
                    }
                    if (pushState == "DONE_PUSHING") {
                        return true;
                    }
                    // Example: a finger down at 0 ms sets PUSHING and starts the 300 ms grow and
                    // pushTimer. Lifting at 200 ms cancels both and returns to RELEASED; holding
                    // past 300 ms lets pushTimer move to DONE_PUSHING.
                    resetAnimations();
                    pushState = "PUSHING";
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(300);
                    scaleAnimation.setFillAfter(true);
                    circleView.setAnimation(scaleAnimation);
                    circleView.startAnimation(scaleAnimation);

                    pushTimer.start();
                }

                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // After DONE_PUSHING the release is ignored. Only resetTimer's follow-up sets
                    // RELEASED again, so no new press can begin until the result has been shown
                    // and cleared.
                    if (pushState != "DONE_PUSHING") {
                        pushTimer.cancel();
                        circleView.clearAnimation();
                        startIdleAnimations();
                        pushState = "RELEASED";
                    }
                }

                // Returning true consumes every event, so the circle keeps receiving the rest of
                // the gesture.
                return true;
            }
        });

        final FloatingActionButton back = findViewById(R.id.float_button_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GateMateActivity.this.onBackPressed();
            }
        });

        final FloatingActionButton setting = findViewById(R.id.float_button_setting);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(GateMateActivity.this, SettingGatemate.class);
                // The settings screen and the share list both receive the uid under the "getMac"
                // key.
                intent.putExtra("getMac",uid);
                if (DebugFlags.getDebug())Log.d("safajon","I try to go Setting of GateMate and send Uid : " + uid);
                startActivity(intent);
            }
        });

        final FloatingActionButton share = findViewById(R.id.float_button_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the gate up again by uid at click time and logs its details before opening
                // the account list.
                final com.evvovel.gatemate.data.Gate gate = com.evvovel.gatemate.data.Gate.gates.get(uid);

                Log.e("safajonNew","information of Device: UUID: " + gate.getUid() + " Name :" + gate.getName() +
                        " Verification Code :" + gate.getFirmwareVersion() + " Frimvare :" + gate.getFirmwareVersion() +
                        " Manufactorure :" + gate.getManufacturer() + " model is :" + gate.getModel() + " Serial is:" +
                        gate.getSerial() +
                        " Ibecon :" + gate.getIBeaconId() + " state :" + gate.getConnectionState());

                final Intent intent = new Intent(GateMateActivity.this, ListOfAccont.class);
                intent.putExtra("getMac",uid);
                startActivity(intent);
            }

        });

        arcsView = findViewById(R.id.turningArcs);

    }

    ;

    /**
     * The rings pulse from 1.0 to 1.2, 1.3 and 1.4 for circle1, circle2 and circle3 respectively.
     * Each grows over 1000 ms and shrinks back, forever. Each method clears the ring first, so
     * calling it again restarts the pulse rather than stacking a second one.
     */
    private void animateCircle1() {
        circleViews[0].clearAnimation();
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Log.v("GateMateActivity", circleViews[0].toString());
        scaleAnimation.setDuration(1000);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        circleViews[0].startAnimation(scaleAnimation);
    }

    ;

    private void animateCircle2() {
        circleViews[1].clearAnimation();
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Log.v("GateMateActivity", circleViews[1].toString());
        scaleAnimation.setDuration(1000);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        circleViews[1].startAnimation(scaleAnimation);
    }

    ;

    private void animateCircle3() {
        circleViews[2].clearAnimation();
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Log.v("GateMateActivity", circleViews[2].toString());
        scaleAnimation.setDuration(1000);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        circleViews[2].startAnimation(scaleAnimation);
        circleViews[2].setAnimation(scaleAnimation);
    }



    private void animateArcs() {

        arcsView.clearAnimation();
        // One full turn around the view's center per second, repeated while the connection attempt
        // runs; showSuccess, showError and resetAnimations stop it.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        arcsView.startAnimation(rotateAnimation);
    }

    ;

    public void playSound(String sound) {

        AssetFileDescriptor descriptor = null;
        try {
            // A missing asset or a failed prepare throws IOException, which is only logged, so the
            // flow goes on without sound.
            descriptor = getAssets().openFd(sound + ".wav");
            // Each call replaces the field with a new player, which releases itself when done.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            // prepare blocks until the player is ready, so start can follow directly.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IOException e) {
            Log.v("BOZ", e.toString());
        }
    }

    /**
     * Stops every animation and hides the arcs without restarting anything; both the press handler
     * and startIdleAnimations call it first.
     */
    public void resetAnimations() {
        arcsView.clearAnimation();
        arcsView.setVisibility(View.INVISIBLE);
        circleView.clearAnimation();

        for (int i = 0; i < 3; i++) {
            circleViews[i].clearAnimation();
        }
    }

    /**
     * Returns to the idle look: after a reset, the rings start pulsing in turn at 1500, 1800 and
     * 2300 ms, the ring with the largest scale first. Posted runnables are never removed, so two
     * calls close together schedule two sets; the clear in each animateCircle method keeps only
     * the latest pulse.
     */
    public void startIdleAnimations() {

        resetAnimations();

        arcsView.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateCircle3();
            }
        }, 1500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateCircle2();
            }
        }, 1800);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateCircle1();
            }
        }, 2300);

        // Re-arms the two-pass back handling, so the next back press starts with cleanup again.
        backPressConfirmed = false;

    }

    /*
     Sends the gate's pin over the bound BLE service.
 */
    void sendNonceRequest(){
        if (DebugFlags.getDebug())Log.d("safajon","run is started");
        if (DebugFlags.getDebug())Log.d("safajon","I am connceted and start to recive nounce");
        // Runs 800 ms after connection state 1 and needs serviceBinder to still be set by then.
        this.nonceSent = true;
        this.serviceBinder.sendPin(this.gate.getPin());

    }
    /**
     * Fades the success icon in over 500 ms and keeps it shown through fillAfter until resetTimer
     * hides it. statusView is pointed at this icon so that the reset hides the right one.
     */
    void showSuccess(){
        this.statusView = findViewById(R.id.success);
        this.statusView.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.01f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);

        this.statusView.setAnimation(alphaAnimation);
        this.statusView.startAnimation(alphaAnimation);

        this.arcsView.clearAnimation();
        this.arcsView.setVisibility(View.INVISIBLE);

        playSound("success");
    }

    /**
     * Same steps as showSuccess, with the error icon and the "unsuccess" sound.
     */
    void showError(){
        this.statusView = findViewById(R.id.error);

        this.statusView.setVisibility(View.VISIBLE);


        AlphaAnimation alphaAnimation = new AlphaAnimation(0.01f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);

        this.statusView.setAnimation(alphaAnimation);
        this.statusView.startAnimation(alphaAnimation);

        this.arcsView.clearAnimation();
        this.arcsView.setVisibility(View.INVISIBLE);

        playSound("unsuccess");
    }

    @Override
    public void onBackPressed() {

        if (resetTimer != null) {
            Log.d("safajonCheck","nemidonam chera null mikone?");
            resetTimer.cancel();
            resetTimer=null;


        }
        if (pushTimer != null) {
            pushTimer.cancel();
            pushTimer=null;
        }
        if (backPressConfirmed) {
            super.onBackPressed();
            return;
        }
        circleView.clearAnimation();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressConfirmed = true;
                GateMateActivity.this.onBackPressed();
            }
        }, 100);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity= this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gate_mate_v2);
        // Order matters: pushState and the circleViews array must exist before loadGate wires the
        // touch listener and fills the array.
        pushState = "RELEASED";
        circleViews = new ImageView[3];
        loadGate();
        // Ticks are unused. A result at time 0 hides the status icon at 2 s and reaches the idle
        // look and RELEASED at 3 s.
        resetTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // statusView is whichever icon showSuccess or showError last looked up, and null
                // when neither has run yet (a run that ended without a result).
                if (statusView != null) {
                    statusView.clearAnimation();
                    statusView.setVisibility(View.INVISIBLE);
                }

                // If the circle still carries the press animation, its repeat is changed to a
                // single reversed pass.
                if (circleView.getAnimation()!=null) {
                    circleView.getAnimation().setRepeatCount(1);
                    circleView.getAnimation().setRepeatMode(Animation.REVERSE);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startIdleAnimations();
                        pushState = "RELEASED";
                    }
                }, 1000);
            }
        };

        pushTimer = new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (pushState == "PUSHING") {
                    pushState = "DONE_PUSHING";
                    // Reads the gate uid again; it is the address handed to connectDevice.
                    final String uid = getIntent().getStringExtra("gateMateUid");
                    playSound("pressed");
                    animateArcs();

                    arcsView.setVisibility(View.VISIBLE);

                   // 300 ms after the press registers, the connection starts if Bluetooth is on.
                   // Otherwise the error icon is shown and resetTimer returns the screen to idle.
                   new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectTimer.start();
                            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter.isEnabled()){
                                connectDevice("GM",uid);
                            }
                            else{
                                Toast.makeText(activity, "Please Turn On Bluetooth ", Toast.LENGTH_LONG).show();
                                showError();
                                if (resetTimer!=null){
                                    resetTimer.start();
                                }


                            }
                        }
                    }, 300);
                }
            }
        };

        connectTimer = new CountDownTimer(12000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                ;
            }
        };

        // Registered once here and removed in onDestroy. LocalBroadcastManager delivers only
        // broadcasts sent within this app's process.
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        final IntentFilter filter = createBroadcastFilter();
        manager.registerReceiver(bleReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // serviceBound is set by the first connectDevice call, so a screen closed without any
        // press does not unbind.
        if (this.serviceBound) {
            unbindService(serviceConnection);
        }

        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(bleReceiver);

        serviceConnection = null;
        serviceBinder = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only stops the animations; onStart restarts them through startIdleAnimations when the
        // screen returns.
        circleView.clearAnimation();
        circleViews[0].clearAnimation();
        circleViews[1].clearAnimation();
        circleViews[2].clearAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DebugFlags.getDebug())Log.d("safajon","kie resum mishe");
        // gate is null only when loadGate gave up.
        if (gate == null) return;
        ((TextView) findViewById(R.id.name)).setText(gate.getName());
        final ImageView icon = findViewById(R.id.icon);
        final int iconId = IconMapper.getIconResource(gate.getIconId());

        if (iconId != 0) {
            final Drawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getResources().getDrawable(iconId);
            } else {
                drawable = AppCompatResources.getDrawable(this, iconId);
            }
            drawable.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);

            icon.setImageDrawable(drawable);
        }




        circleViews[0] = findViewById(R.id.circle1);
        circleViews[0].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
        circleViews[1] = findViewById(R.id.circle2);
        circleViews[1].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
        circleViews[2] = findViewById(R.id.circle3);
        circleViews[2].setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
        circleView = findViewById(R.id.circle);
        circleView.setColorFilter(gate.getColor(), PorterDuff.Mode.MULTIPLY);
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, and after onCreate on first start. It relies on
        // the views filled by loadGate, and it gives backPressConfirmed its first value.
        startIdleAnimations();
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(activity, "Please Turn on Bluetooth", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * KITKAT_WATCH is API level 20.
     */
    private boolean isApiAtLeast20 (){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (DebugFlags.getDebug())Log.d("safajon","in broad cast i see this:" + action);
            switch (action) {
                case "no.nordicsemi.android.nrfblinky.BROADCAST_LED_STATE_CHANGED": {
                    // A false EXTRA_DATA shows the success icon; true only logs. In both cases an
                    // open connection is then closed through the binder.
                    final boolean isAccessed = intent.getBooleanExtra("no.nordicsemi.android.nrfblinky.EXTRA_DATA", false);
                    if(isAccessed){
                        if (DebugFlags.getDebug())Log.d("safajon","in activity i recive broad cast : "+ isAccessed);
                    }
                    else {
                        if (DebugFlags.getDebug())Log.d("safajon","in activity i recive broad cast : " + isAccessed);
                        showSuccess();
                    }
                    if (serviceBinder != null && serviceBinder.isConnected() ) serviceBinder.disconnect();
                    break;
                }
                case "no.nordicsemi.android.nrfblinky.BROADCAST_BUTTON_STATE_CHANGED": {
                    // Button state is read but not acted on.
                    final boolean isPressed = intent.getBooleanExtra("no.nordicsemi.android.nrfblinky.EXTRA_DATA", false);

                    break;
                }
                case "no.nordicsemi.android.nrfblinky.BROADCAST_CONNECTION_STATE": {

                    // A missing extra reads as 0, the same as a disconnect.
                    final int state = intent.getIntExtra("no.nordicsemi.android.nrfblinky.EXTRA_CONNECTION_STATE", 0);
                    switch (state) {
                        case 0: {
                            Toast.makeText(getApplicationContext(),"I am Disconnect ",Toast.LENGTH_SHORT).show();
                            Log.d("safajon","Broad Cast I am Disconnect");
                            // After a state 1, this disconnect only cancels connectTimer and
                            // schedules the reset, leaving whichever icon was chosen earlier.
                            // Without a prior connection, it counts as a failed attempt and shows
                            // the error.
                            if (connected){
                                connectTimer.cancel();
                                if (resetTimer!=null){
                                    resetTimer.start();
                                }
                                connected=false;
                            }
                            else {
                                showError();
                                Toast.makeText(context,"Please Go to near",Toast.LENGTH_LONG).show();
                                if (resetTimer!=null){
                                    resetTimer.start();
                                }
                            }


                            break;
                        }
                        case 1: {
                            Toast.makeText(getApplicationContext(),"I am connected",Toast.LENGTH_SHORT).show();
                            Log.d("safajon","Broad Cast I am connected");
                            connected=true;
                           // Waits 800 ms after connecting before sending the pin.
                           new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                   sendNonceRequest();
                                }
                            }, 800);

                            break;
                        }
                        // Code 19 shows the error and schedules the reset.
                        case 19:{
                            Toast.makeText(context,"Please try again",Toast.LENGTH_LONG).show();
                            showError();
                            if (resetTimer!=null){
                                resetTimer.start();
                            }
                            break;
                        }
                        // Code 20 only marks the device as away and prompts the user. The screen
                        // stays in DONE_PUSHING until another broadcast schedules the reset.
                        case 20:{
                            deviceNearby=false;
                            Toast.makeText(context,"Please go to near",Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    break;
                }
                case "no.nordicsemi.android.nrfblinky.BROADCAST_ERROR": {

                    final String message = intent.getStringExtra("no.nordicsemi.android.nrfblinky.EXTRA_ERROR_MESSAGE");
                    final int code = intent.getIntExtra("no.nordicsemi.android.nrfblinky.EXTRA_ERROR_CODE", 0);
                    // display an error

                    showError();

                    // Any error broadcast shows the error icon and schedules the reset before the
                    // message is chosen.
                    if (resetTimer!=null){
                        resetTimer.start();
                    }

                    // Code 133, with the device marked away and an API level below 20, prompts for
                    // GPS. Any other 133 asks the user to try again, and every other code gets the
                    // same request with a different message text.
                    if (code==133 && !deviceNearby && !isApiAtLeast20()){
                        showToast("Please Turn On GPS and try Again  :(");
                    }
                    else {
                        if (code==133){
                            showToast("Please Try Again");
                        }
                        else{
                            showToast("Please try Again  :(");
                        }
                    }
                    Log.e("safajon","I see ERROR bad :( " + message +code);
                    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter.isEnabled()){
                        bluetoothAdapter.disable();
                    }

                    break;
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Intent intent = new Intent(this, MainActivity.class);
        if (DebugFlags.getDebug())Log.e("safajon","Activity Minimized");
    }
}
