/*
 * Runs the main screen: a chained intro animation, then the gate list loaded through the inherited
 * fetch and refresh methods. onCreate wires the views and schedules the logo move; when it ends
 * the add and more buttons fade in, then the list appears, then the suggest button, then the
 * bottom buttons, each step started from the previous one's animation-end callback. Only the last
 * step sets introFinished and, while introPending is set, fetches the gates; onPause sets
 * introPending again so each later onResume refetches. Tapping a row opens ActivityGuest or
 * GateMateActivity2 for that gate with a shared-element transition.
 */
package com.evvovel.gatemate;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.evvovel.gatemate.AddGateMateSenario.AddGateMateActivity;
import com.evvovel.gatemate.OpenTheDoor.GateMateActivity2;
import com.evvovel.gatemate.OpenTheDoor.Guest.ActivityGuest;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.setting.SettingApp;
import com.evvovel.gatemate.util.LocationPermissionChecker;
import com.evvovel.gatemate.view.GateItemViewHolder;

/**
 * this is the MainActivity of app that we can show the list of doors to user, it extend
 * from Base Gate Activity
 */
public class  MainActivity extends BaseGateActivity {

    /**
     * Delay before the logo starts moving; this and the two durations below are in milliseconds
     * and set the pace of the whole intro chain.
     */
    private final int initialDelayMs = 1000;
    private final int fadeDurationMs = 350;

    private final int logoDurationMs = 400;

    /**
     * Starts true so the first gate fetch happens when the intro ends; a fetch clears it and
     * onPause sets it again.
     */
    boolean introPending = true;

    /**
     * Set once this screen has asked for location, so that a denial is not asked again on every
     * resume.
     */
    private boolean locationPermissionAsked;

    private Button suggestButton;
    private Button buyButton;


    /**
     * Sums top offsets up the parent chain until the parent is the root view, e.g. a view 30 px
     * down inside a layout placed 100 px down in the root gives 130.
     */
    private int getAbsoluteTop(View v) {
        if(v.getParent() == v.getRootView())
            return v.getTop();
        else
            return v.getTop() + getAbsoluteTop((View)(v.getParent()));
    }

    private void scheduleLogoAnimation() {

        // Cleared first so that refreshGateList and onResume hold off until showBottomButtons sets
        // it again.
        introFinished = false;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                animateLogo();
            }
        }, initialDelayMs);
    }

    private void animateLogo() {

        // logoImage is assigned here, before any fetch can tint it, because fetches only start
        // once this chain reaches showBottomButtons.
        logoImage = findViewById(R.id.logo_image);


        // Shifts the logo up by its absolute top less 20 px and shrinks it to 39 percent over
        // logoDurationMs; the next step starts only when this ends.
        logoImage.animate().translationY(0 - getAbsoluteTop(logoImage) + 20).scaleX(0.39f).scaleY(0.39f).setDuration(logoDurationMs)
                .setListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animation) {}
                    public void onAnimationRepeat(Animator animation){}
                    public void onAnimationStart(Animator animation) {}
                    public void onAnimationEnd(Animator animation) {
                        fadeInAddButtons();
                    }
                }).start();
    }

    private void fadeInAddButtons() {

        final FloatingActionButton btnAdd = findViewById(R.id.add_button);
        final ImageView addBack = findViewById(R.id.add_back_image_view);
        final FloatingActionButton btnMore = findViewById(R.id.more_button);
        final ImageView moreBack = findViewById(R.id.more_back_image_view);
        btnMore.setVisibility(View.VISIBLE);
        moreBack.setVisibility(View.VISIBLE);

        btnAdd.setVisibility(View.VISIBLE);
        addBack.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeIn).duration(fadeDurationMs).playOn(btnAdd);
        YoYo.with(Techniques.FadeIn).duration(fadeDurationMs).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showGateList();
            }
        }).playOn(btnMore);
    }

    private void showGateList() {

        gateList.setVisibility(View.VISIBLE);

        // Shows the stored gates at once; with none stored nothing changes yet, because
        // introFinished is still false.
        refreshGateList(Gate.gates);
        YoYo.with(Techniques.FadeIn).duration(fadeDurationMs).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeInSuggestButton();
            }
        }).playOn(gateList);
    }

    /**
     * Returns true only when permission is already held; otherwise it asks once per activity
     * instance, for coarse and fine location under request code 214, and returns false.
     */
    private boolean checkLocationPermission() {
        if (!LocationPermissionChecker.hasLocationPermission(this)) {
            if (locationPermissionAsked)
                return false;
            locationPermissionAsked = true;
            Log.d(this.getClass().getSimpleName(), "Requesting location permission");

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        214);

            return false;
        } else {
            return true;
        }
    }

    private void fadeInSuggestButton() {

        suggestButton.setVisibility(View.VISIBLE);

        YoYo.with(Techniques.FadeIn).duration(fadeDurationMs).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showBottomButtons();
            }
        }).playOn(suggestButton);
    }

    private void showBottomButtons() {

        buyButton.setVisibility(View.VISIBLE);
        final Button buyImageButton=findViewById(R.id.image_buy);
        buyImageButton.setVisibility(View.VISIBLE);
         YoYo.with(Techniques.FadeIn).duration(fadeDurationMs).playOn(buyButton);
         YoYo.with(Techniques.FadeIn).duration(fadeDurationMs).playOn(buyImageButton);
        // See if we need to give the "no doors" prompt or not
        if (gateAdapter == null || gateAdapter.isEmpty()) {
            noDoorText.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).duration(fadeDurationMs).playOn(noDoorText);
        }

        // Finally indicate that the intro animation of the buttons has finished.
        introFinished = true;

        // If a refresh is pending, fetch and show the gate list now that the animation has finished.
        if (introPending) {
            // The fetch is asynchronous, so the refresh right after redraws stored gates at once
            // and the response redraws again after merging.
            fetchGateMates(noDoorText);
            refreshGateList(Gate.gates);
            introPending = false;
        }
    }

    public void addClick(View view) {
        // Request code 526 is matched in onActivityResult to pick up the gate returned under
        // added_gatemate.
        startActivityForResult(new Intent(this, AddGateMateActivity.class), 526);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // The new gate is appended to the adapter's list directly, not through Gate.gates; with no
        // adapter yet the list is rebuilt from Gate.gates instead.
        if (requestCode == 526 && intent != null && intent.hasExtra("added_gatemate")) {
            // only if add is done then we can use this code
            Gate gate = intent.getParcelableExtra("added_gatemate");
            if (gateAdapter == null) {
                refreshGateList(Gate.gates);
                Log.d("appdebug", "if");
            } else {
                Log.d("appdebug", "else");
                gateAdapter.getItems().add(gate);
                gateAdapter.notifyDataSetChanged();
            }
        }
        // A result with request code 2 replays the chain from the button fade-in, which ends in
        // showBottomButtons and a fetch if one is pending.
        if (requestCode == 2) {
            fadeInAddButtons();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyApplication application = (MyApplication)this.getApplication();
        // Calls the application's range callback with no beacons; in MyApplication it only writes
        // a log line.
        application.didRangeBeaconsInRegion(null,null);
        // Find all the items we want to work with.
        noDoorText = findViewById(R.id.text_no_door);

        suggestButton = findViewById(R.id.button_suggest);
        suggestButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Go get your gate-mate at opener-shop.example");
                sendIntent.setType("text/html");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.suggest_a_friend)));
            }
        });



        buyButton = findViewById(R.id.button_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://opener-shop.example"));
                startActivity(browserIntent);
            }
        });

        gateList = findViewById(R.id.list);
        gateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent;
                // Rows with role shared_guest open ActivityGuest and all others GateMateActivity2;
                // both receive the gate's uid under gateMateUid.
                if(((gateAdapter.getItemAt(position)).getRole()).equals("shared_guest")){

                     intent = new Intent(MainActivity.this,  ActivityGuest.class);
                }else{
                     intent = new Intent(MainActivity.this,  GateMateActivity2.class);
                }
                intent.putExtra("gateMateUid", gateAdapter.getItemAt(position).getUid());

                int version = Build.VERSION.SDK_INT;
                // The row's view holder supplies the four views paired with shared-element
                // transition names for the opening screen.
                GateItemViewHolder holder = (GateItemViewHolder)view.getTag();

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this,
                        Pair.create(holder.iconView,MainActivity.this.getString(R.string.gate_icon_shared_element)),
                        Pair.create(holder.nameView,MainActivity.this.getString(R.string.back_circle_shared_element)),
                        Pair.create(holder.characterView,MainActivity.this.getString(R.string.gatemate_character_shared_element)),
                        Pair.create(holder.circleView,MainActivity.this.getString(R.string.gatemate_character_back_shared_element)));

                ActivityCompat.startActivity(MainActivity.this, intent, options.toBundle());
            }
        });


        scheduleLogoAnimation();

        Typeface robotoLight = Typeface.createFromAsset(getAssets(),"fonts/ROBOTO-LIGHT2.TTF");
        noDoorText.setTypeface(robotoLight);
        suggestButton.setTypeface(robotoLight);
        buyButton.setTypeface(robotoLight);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks a refresh as due so the next onResume after the intro fetches the gates again.
        introPending = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Any request code is handled; beacon scanning starts when either of the two requested
        // permissions was granted and it is not already running.
        if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            MyApplication application = (MyApplication)getApplication();
            // check if it is running already by any chance
            if(!application.isBeaconScanning())
                application.startBeaconScanning(application);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // On the first resume introFinished is still false, so the initial fetch is left to
        // showBottomButtons.
        if (introFinished && introPending) {
            // The intro has finished and a refresh is pending, so load the gate list now.
            fetchGateMates(noDoorText);
            refreshGateList(Gate.gates);
            introPending = false;
        }
        // Request location permission if needed
        checkLocationPermission();
    }

    public void setting_man_float(View view) {
        startActivity(new Intent(this, SettingApp.class));
    }

}
