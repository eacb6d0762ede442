/*
 * Lets the user pick how a gate is shared with one contact (admin, member, or guest limited by a
 * use count or a date range), then sends that share to the server. onCreate calls initViews, which
 * wires the controls and then runs readIntentExtras to set the screen from the intent's contact
 * and role extras. The selected role is held only in the enabled flags of the three role images,
 * and optional rows are shown or hidden by removing and re-adding cached child views of two
 * layouts. Pressing share asks GetPassword for a password under request code 2, and
 * onActivityResult then calls createShare. createShare encrypts the gate keys with that password,
 * builds the request and hands it to the inherited request methods.
 */
package com.evvovel.gatemate.SharingPro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.util.CryptoUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingShare extends SharingActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Stays true until readIntentExtras finishes. While it is true, onclickAdmin skips its
     * permission check and leaves the admin image at normal scale.
     */
    boolean initializing = true;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the one used by the share button. The password has to be stored
        // before createShare runs, because encrypt hashes it.
        if (requestCode == 2 &&
                resultCode == Activity.RESULT_OK) {
            password = data.getStringExtra("PASSWORD");
            Log.d("gateLogNew", "password for encrypt is set");
            showProgress(SettingShare.this,
                    "Share", "create share in the server...");
            createShare();
        }
    }

    float selectedScale = 1.2f;
    float unselectedScale = 1.1f;

    ImageView imgBackAdmin, imgBackGuest, imgBackMember, imgProfile;
    TextView txtName, txtEndDate, txtStartDate;
    LinearLayout layoutFirst ,layoutSecond;
    View firstRowView, dateHeader,startDateRow,endDateRow, countHeader;
    ImageView btnIncrease, btnDecrease;
    DatePickerDialog datePicker;
    TextView txtCount;
    /**
     * Kept between 0 and 1000 by onclickCounterBtn. When it is read from the intent, -1 means the
     * share is limited by date range instead of by count.
     */
    int guestCount = 0;
    AppCompatButton shareBtn, deleteBtn;
    Switch switchFirst, switchSecond;
    Intent intent;
    Gate device;
    /**
     * A single date dialog serves both date fields, and these flags tell onDateSet which field and
     * which time value to update.
     */
    boolean pickingStart = false;
    boolean pickingEnd = false;
    /**
     * Seconds since the epoch for the chosen local day at 11:11:11. Both start at 0, so a
     * date-range share fails the start-before-end check unless both dates were picked or loaded.
     */
    long startTime, endTime;
    /**
     * Makes the first onclickAdmin call remove the headers and rows even though guest was never
     * selected.
     */
    boolean firstAdminSwitch = true;
    String password;

    /**
     * Parses a string of seconds since the epoch, shows it as year/month/day with the zero-based
     * month shifted up by one (March shows as 3), and returns the same local day at 11:11:11 in
     * seconds. The 11 milliseconds are lost in the division by 1000. A non-numeric string throws
     * NumberFormatException.
     */
    long updateDateView(String date, TextView dateView){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(date) * 1000);
        String year = "" + cal.get(Calendar.YEAR);
        String month = "" + (cal.get(Calendar.MONTH) + 1);
        String day = "" + cal.get(Calendar.DATE);
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 11);
        cal.set(Calendar.SECOND, 11);
        cal.set(Calendar.MILLISECOND, 11);
        dateView.setText(year+ "/" + month + "/" + day);
        return cal.getTimeInMillis() / 1000;
    }


    /**
     * Derives the key from the password (the first 16 bytes of its SHA-256), encrypts the buffer
     * with CryptoUtils, copies the result into a 16-byte array and returns toHex of it with "ff"
     * appended. The password must already be set by onActivityResult, because a null password
     * throws here.
     */
    String encrypt(byte[] srcBuff){
        byte[] result = new byte[16];
        Log.d("gateLogNew","in encrypt :" + srcBuff.length);
        byte[] hash = CryptoUtils.sha256(password.getBytes());
        Log.d("gateLogNew", ""+ srcBuff.length);
        Log.d("gateLogNew", ""+ hash.length);
        // the first 16 bytes of the password hash are the key
        byte[] key = new byte[16];
        int i;

        for(i=0; i<16; i++) {
            key[i] = hash[i];
        }

        byte[] dstBuff = CryptoUtils.encrypt(key, srcBuff);
        Log.d("gateLogNew", "in as S:" + Arrays.toString(dstBuff));
        Log.e("gateLogNew", dstBuff.length + "tool encript");

        for(i=0; i<dstBuff.length; i++) {
            result[i] = dstBuff[i];
        }
        return toHex(result) + "ff";
    }

    /**
     * Copies the bitmap as mutable and clears every pixel outside a centred circle whose radius is
     * half the width. For a 100x100 image the centre is (50,50) and the radius 50: corner (0,0)
     * has distSq 5000 ≥ 2500 and turns transparent, while (50,10) has 1600 and is kept. The masked
     * copy replaces the profile image.
     */
    void applyCircleMask(Bitmap mBitmap){

        // This is the final image we display.
        Bitmap dbmp = mBitmap.copy(mBitmap.getConfig(), true);
        // Marks the copy as having alpha so that pixels set to TRANSPARENT are kept see-through.
        dbmp.setHasAlpha(true);

        int radius = dbmp.getWidth()/2;
        int cx = dbmp.getWidth()/2;
        int cy = dbmp.getHeight()/2;

        // For all pixels in the image...
        for (int x=0; x < dbmp.getWidth(); x++)
        {
            for (int y=0; y < dbmp.getHeight(); y++)
            {
                // Find the distance from the center
                int distSq = (x-cx)*(x-cx) + (y-cy)*(y-cy);

                // If we are outside the circle, make transparent
                if (distSq >= radius*radius)
                {
                    dbmp.setPixel(x,y, Color.TRANSPARENT );
                }
            }
        }

        imgProfile.setImageBitmap(dbmp);
    }

    /**
     * Drops alpha and packs the colour as 0xRRGGBB: r=255, g=128, b=0 gives 255*65536 + 128*256 =
     * 16744448.
     */
    int packColor(int rgb){
        int r = Color.red(rgb);
        int g = Color.green(rgb);
        int b = Color.blue(rgb);

        return r*256*256 + g*256 + b;
    }

    /**
     * Must run after setContentView, because every lookup reads the inflated activity layout.
     * readIntentExtras is called last because it depends on all the views, listeners and the date
     * dialog set up here.
     */
    void initViews(){

        layoutFirst = findViewById(R.id.linearLayout1);
        layoutSecond = findViewById(R.id.linearLayout2);

        switchFirst = findViewById(R.id.swt1);
        switchSecond = findViewById(R.id.swt2);

        txtStartDate = findViewById(R.id.txt2_1_2_2);
        txtEndDate = findViewById(R.id.txt2_2_2_2);

        imgBackAdmin = findViewById(R.id.img_back_admin);
        imgBackMember = findViewById(R.id.img_back_member);
        imgBackGuest = findViewById(R.id.img_back_guest);

        imgProfile = findViewById(R.id.img_profile);

        txtName = findViewById(R.id.txt_name);

        shareBtn = findViewById(R.id.share_btn);
        deleteBtn = findViewById(R.id.delete_btn2);
        btnDecrease = findViewById(R.id.btn1_1);
        // The tag strings are the step sizes that onclickCounterBtn parses and adds to guestCount.
        btnDecrease.setTag("-1");
        btnIncrease = findViewById(R.id.btn1_2);
        btnIncrease.setTag("1");
        txtCount = findViewById(R.id.txt1_1_view1);

        // The count switch and the date switch exclude each other. Turning one on unchecks the
        // other, which runs that switch's listener with false, so its hide method runs a second
        // time.
        switchFirst.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    restoreFirstRow();
                    if(switchSecond.isChecked()){
                        hideGuestRows();
                        switchSecond.setChecked(false);
                    }
                }else{
                    hideFirstRow();
                }
            }
        });

        switchSecond.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    showGuestRows();
                    if(switchFirst.isChecked()) {
                        hideFirstRow();
                        switchFirst.setChecked(false);
                    }
                }else{
                    hideGuestRows();
                }
            }
        });

        // Sharing does not start here. It waits for the password that comes back through
        // onActivityResult.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingShare.this, GetPassword.class);
                startActivityForResult(intent, 2);
            }
        });

        // Looks the gate up again by the "getMac" extra and copies its uid and the stored access
        // token into the inherited fields before calling deleteRole.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mac = intent.getStringExtra("getMac");
                Gate device = Gate.gates.get(mac);
                gateMateId = device.getUid();
                SharedPreferences prefs = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
                accessToken = prefs.getString("access_token", "");
                deleteRole();

            }
        });

        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickEndTime(view);
            }
        });

        txtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickStartTime(view);
            }
        });
        // The dialog opens on today's date, and this activity receives its onDateSet callback.
        Calendar cal = Calendar.getInstance();
        datePicker = new DatePickerDialog(this,
                this,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        readIntentExtras();
    }

    /**
     * Every path first hides all optional rows and deselects all roles, then applies the stored
     * role if one exists. The setChecked calls here fire the switch listeners, which add the
     * matching rows.
     */
    void readIntentExtras(){

        intent = getIntent();
        // The device must be present in Gate.gates, because the role handlers call methods on it.
        device = Gate.gates.get(intent.getStringExtra("getMac"));

        if( intent.getStringExtra("aks profile") != null) {
            Uri photoUri = Uri.parse(intent.getStringExtra("aks profile"));
            if (photoUri != null) {
                // Saves the placeholder bitmap, loads the URI only to get its bitmap, puts the
                // placeholder back, then lets applyCircleMask display the masked copy. Both
                // drawables must be BitmapDrawable instances for the casts to work.
                Bitmap beforeBitmap = ((BitmapDrawable) imgProfile.getDrawable()).getBitmap();
                imgProfile.setImageURI(photoUri);
                Bitmap mBitmap = ((BitmapDrawable) imgProfile.getDrawable()).getBitmap();
                imgProfile.setImageBitmap(beforeBitmap);
                applyCircleMask(mBitmap);
            }
        }
        String userName = intent.getStringExtra("name karbari");
        userPhone = intent.getStringExtra("shomare mobile");

        // Order matters. hideFirstRow and hideGuestRows cache the rows as children 1 and 1–2 while
        // the headers are still child 0, and only then does onclickAdmin (via firstAdminSwitch)
        // cache and remove the headers. Re-disabling admin and hiding the share button afterwards
        // leaves no role selected.
        if(intent.getBooleanExtra("ghablan add nashode", true)){
            hideFirstRow();
            hideGuestRows();
            imgBackGuest.setEnabled(false);
            imgBackMember.setEnabled(false);
            imgBackAdmin.setEnabled(false);
            onclickAdmin(null);
            imgBackAdmin.setEnabled(false);
            hideShareButton();

        }else{
            hideFirstRow();
            hideGuestRows();
            imgBackGuest.setEnabled(false);
            imgBackMember.setEnabled(false);
            imgBackAdmin.setEnabled(false);
            onclickAdmin(null);
            imgBackAdmin.setEnabled(false);
            hideShareButton();
            // A missing "role" extra throws here. For a guest, onclickGeust re-adds the headers,
            // and a remain_count of -1 switches to date mode, with the dates loaded from the
            // from_date and to_date seconds strings.
            if(getIntent().getStringExtra("role").contains("shared_guest")){
                onclickGeust(null);
                guestCount = getIntent().getIntExtra("remain_count", 0);
                if(guestCount == -1){
                    switchSecond.setChecked(true);
                    startTime = updateDateView(getIntent().getStringExtra("from_date"), txtStartDate);
                    endTime = updateDateView(getIntent().getStringExtra("to_date"), txtEndDate);

                }else{
                    switchFirst.setChecked(true);
                    txtCount.setText("Count :" + guestCount);
                }
            }else if(getIntent().getStringExtra("role").contains("shared_member")){
                onclickMember(null);
            }else{
                // onclickAdmin resets the admin image to normal scale while initializing, so the
                // selected scale is applied again here.
                onclickAdmin(null);
                imgBackAdmin.setScaleY(1.1f);
                imgBackAdmin.setScaleX(1.1f);
            }


        }

        // An existing role turns the share button into an update button. Otherwise the delete
        // button is hidden.
        if(intent.getBooleanExtra("ghablan in shomare create shode barash role", false)){
            shareBtn.setText("update this rule");
        }else{
            deleteBtn.setVisibility(View.INVISIBLE);
        }

        txtName.setText(userName + "\n" + userPhone);
        // From here on, onclickAdmin enforces its permission check.
        initializing = false;

    }

    /**
     * Relies on hideFirstRow having cached the row. The row is appended after whatever children
     * layoutFirst holds at that moment.
     */
    void restoreFirstRow(){
        layoutFirst.addView(firstRowView);
    }

    /**
     * The row is cached only on the first call, as child 1, so that first call must happen while
     * the count header is still child 0.
     */
    void hideFirstRow(){
        if(firstRowView == null)
            firstRowView = layoutFirst.getChildAt(1);
        layoutFirst.removeView(firstRowView);
        Log.d("gateLogNew","the view is removed:)");
    }

    /**
     * Appends start and then end, so they appear in that order below whatever children remain.
     */
    void showGuestRows(){
        layoutSecond.addView(startDateRow);
        layoutSecond.addView(endDateRow);
    }

    /**
     * Only sets the flags. The selected date arrives later through onDateSet.
     */
    public void onClickEndTime(View v) {

        datePicker.show();
        pickingStart = false;
        pickingEnd = true;
        return;

    }
    public void onClickStartTime(View v) {

        datePicker.show();
        pickingStart = true;
        pickingEnd = false;
        return;

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_share);
        initViews();


    }

    /**
     * Builds the picked local day at 11:11:11.011 and stores it in seconds in whichever field the
     * flags select. If neither flag is set, nothing changes. The month arrives zero-based, so 2 is
     * shown as 3.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, dayOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 11);
        cal.set(Calendar.SECOND, 11);
        cal.set(Calendar.MILLISECOND, 11);

        if(pickingStart){
            txtStartDate.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
            startTime = cal.getTimeInMillis() / 1000;;
            Log.d("gateLogNew", "time of the start is:" + startTime);
        }else if(pickingEnd){
            txtEndDate.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
            endTime = cal.getTimeInMillis() / 1000;;
            Log.d("gateLogNew", "time of the end is:" + endTime);
        }else
            return;

    }




    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both guest rows are cached together on the first call, as children 1 and 2, so that call
     * must come before the date header is removed.
     */
    void hideGuestRows(){
        if(startDateRow ==null ){
            startDateRow = layoutSecond.getChildAt(1);
            endDateRow = layoutSecond.getChildAt(2);
        }
        layoutSecond.removeView(endDateRow);
        layoutSecond.removeView(startDateRow);


    }


    /**
     * After initialization, admin can be chosen only when the device role is "local" and its model
     * contains "Pro". If admin is already selected, nothing changes. Switching from guest, or the
     * very first call, removes the guest rows and both headers, and each header is cached once
     * from child 0.
     */
    public void onclickAdmin(View view){
        if((!device.getRole().equals("local") || !device.getModel().contains("Pro")) && !initializing){
            Toast.makeText(SettingShare.this,
                    "you are not permitted share this rule:(", Toast.LENGTH_SHORT).show();

        }else if(!imgBackAdmin.isEnabled()){
            showShareButton();
            if(imgBackGuest.isEnabled() || firstAdminSwitch){
                firstAdminSwitch = false;
                if(dateHeader == null) {
                    dateHeader = layoutSecond.getChildAt(0);
                    countHeader = layoutFirst.getChildAt(0);
                }
                hideGuestRows();
                hideFirstRow();
                layoutSecond.removeView(dateHeader);
                layoutFirst.removeView(countHeader);

            }
            imgBackAdmin.setEnabled(true);
            imgBackGuest.setEnabled(false);
            imgBackMember.setEnabled(false);

            // make selected bigger
            imgBackAdmin.setScaleX(1.1f);
            imgBackAdmin.setScaleY(1.1f);

            // make unselected normal
            imgBackGuest.setScaleY(1.0f);
            imgBackGuest.setScaleX(1.0f);

            imgBackMember.setScaleY(1.0f);
            imgBackMember.setScaleX(1.0f);

            selectedScale = 1.0f;
            unselectedScale = 1.2f;

        }
        // During initialization the admin image stays at normal scale, so no role looks selected.
        if(initializing){
            imgBackAdmin.setScaleX(1.0f);
            imgBackAdmin.setScaleY(1.0f);
        }

    }

    /**
     * Adds the button's tag step and clamps the result to 0–1000, showing a toast on overflow. For
     * example, at 0 a decrease gives -1, which is reset to 0.
     */
    public void onclickCounterBtn(View view){

        guestCount += Integer.parseInt(view.getTag().toString());
        if(guestCount < 0){
            guestCount = 0;
            Toast.makeText(SettingShare.this, "you can not!!!", Toast.LENGTH_SHORT).show();

        }
        if(guestCount > 1000){
            guestCount = 1000;
            Toast.makeText(SettingShare.this, "you can not!!!", Toast.LENGTH_SHORT).show();
        }
        txtCount.setText("Count :" + guestCount );
    }

    /**
     * Guest is offered only for models containing "Pro". It depends on the headers cached by
     * onclickAdmin or onclickMember, and it appends them before the rows so each header stays
     * above its rows; only the rows whose switch is on are restored.
     */
    public void onclickGeust(View view){
        if(device.getModel().contains("Pro")){
            if(!imgBackGuest.isEnabled()) {
                showShareButton();
                imgBackAdmin.setEnabled(false);
                imgBackGuest.setEnabled(true);
                imgBackMember.setEnabled(false);

                imgBackGuest.setScaleX(1.1f);
                imgBackGuest.setScaleY(1.1f);

                imgBackAdmin.setScaleY(1.0f);
                imgBackAdmin.setScaleX(1.0f);

                imgBackMember.setScaleY(1.0f);
                imgBackMember.setScaleX(1.0f);

                layoutSecond.addView(dateHeader);
                layoutFirst.addView(countHeader);
                if(switchFirst.isChecked())
                    restoreFirstRow();
                if(switchSecond.isChecked()){
                    showGuestRows();
                }


            }
        }else {
            Toast.makeText(SettingShare.this,
                    "you are not permitted share this rule:(", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Member has no permission check. Guest rows and headers are removed only when switching away
     * from guest.
     */
    public void onclickMember(View view){
        if(!imgBackMember.isEnabled()) {
            showShareButton();
            if(imgBackGuest.isEnabled() ) {
                if(dateHeader == null) {
                    dateHeader = layoutSecond.getChildAt(0);
                    countHeader = layoutFirst.getChildAt(0);
                }
                hideGuestRows();
                hideFirstRow();
                layoutSecond.removeView(dateHeader);
                layoutFirst.removeView(countHeader);

            }
            imgBackAdmin.setEnabled(false);
            imgBackMember.setEnabled(true);
            imgBackGuest.setEnabled(false);

            imgBackAdmin.setScaleX(1.0f);
            imgBackAdmin.setScaleY(1.0f);

            imgBackMember.setScaleY(1.1f);
            imgBackMember.setScaleX(1.1f);

            imgBackGuest.setScaleY(1.0f);
            imgBackGuest.setScaleX(1.0f);

            selectedScale = 1.0f;
            unselectedScale = 1.2f;

        }

    }

    void hideShareButton(){
        shareBtn.setVisibility(View.INVISIBLE);
    }

    void showShareButton(){
        shareBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Collects the form fields and a JSON setting, then stores the headers, fields, uid, token and
     * setting in inherited fields before sending. The date check can return early after dismissing
     * the progress dialog, in which case nothing is stored or sent. An unknown MAC also sends
     * nothing.
     */
    void createShare(){
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences prefs = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        String macAddress = intent.getStringExtra("getMac");
        Gate device = Gate.gates.get(macAddress);
        String serialCode;
        if(device != null) {
            if (device.getModel().contains("Pro")) {
                params.put("gatemate_serial", device.getSerial());
                // A verification code of 2 bytes or fewer counts as absent and is sent as an empty
                // string. The same threshold decides the request made at the end.
                if (device.getVerificationCode().length <= 2) {
                    params.put("gatemate_code", "");
                    Log.e("gateLogNew", "the gate mate code is empty");
                }
                else {
                    serialCode = toHex(device.getVerificationCode());
                    params.put("gatemate_code", serialCode);
                }
            }else {
                // For non-Pro models the serial is "GM2" plus the minor padded with zeros to 5
                // digits, so "42" becomes "GM200042". The code is the hex of the first 16 bytes of
                // a SHA-256 over a fixed prefix plus the minor.
                String minor = device.getIbeaconMinor();
                while(minor.length() < 5){
                    minor = "0" + minor;
                }
                params.put("gatemate_serial", "GM2" + minor);
                Log.d("gateLogNew", "the srial of basic is mirror:" + device.getIbeaconMinor());
                String strCode = "Ya Ali : " + device.getIbeaconMinor();
                byte[] key = CryptoUtils.sha256(
                        strCode.getBytes());
                byte[] resultKey = new byte[16];
                for(int i=0; i<16; i++) {
                    if (i < key.length) {
                        resultKey[i] = key[i];
                    }
                }
                serialCode = toHex(resultKey);
                params.put("gatemate_code", serialCode);
            }

            String phone = intent.getStringExtra("shomare mobile");
            Log.e("gateLogNew", "phone is :" + phone);
            // Removes spaces from the phone number, so "12 34 56" becomes "123456".
            String[] phoneSpace = phone.split(" ");
            phone = "";
            for (String token: phoneSpace)
                phone += token;
            params.put("username", phone);
            Log.e("gateLog", "phone is :" + phone);

            JSONObject setting = new JSONObject();

            try {
                setting.put("uid",  "ce9a7365-6d1d-41fa-b973-9079737c160e");
                // Major and minor are stored as integers, so they must parse as numbers.
                setting.put("major", Integer.parseInt(device.getIbeaconMajor()));
                setting.put("minor", Integer.parseInt(device.getIbeaconMinor()));
                // The guest key is included for admin and guest shares but not for member shares.
                if(!imgBackMember.isEnabled()) {
                    Log.e("gateLogNew", "guest key device is :" + encrypt(device.getGuestKey()));
                    setting.put("guestKey", encrypt(device.getGuestKey()));
                }
                // sefat color

                setting.put("Color", packColor(device.getColor()));
                Log.e("gateLogNew", "color is :" + packColor(device.getColor()));

                // sefat tasvir
                setting.put("Icon", "Door Icon " + device.getIconId());
                setting.put("Name", device.getName());
                setting.put("macAddress", device.getUid());

                // Fixed door defaults. A JSONException here is swallowed, which can leave
                // "setting" and "Model" out of the JSON.
                JSONObject doorSetting = new JSONObject();
                try {
                    doorSetting.put("pushNotification", true);
                    doorSetting.put("closeAfter",  0);
                    doorSetting.put("doorType", "Open/Close");
                    doorSetting.put("pulseTime", 0);
                    doorSetting.put("autoOpenDone", false);
                    doorSetting.put("autoOpen", false);
                    doorSetting.put("needPinCode", false);
                    doorSetting.put("autoModeRange", 0);
                    doorSetting.put("needTouchID", false);
                    doorSetting.put("autoClose", false);
                    doorSetting.put("doubleTapMode", false);
                    doorSetting.put("exitRangeCount", 0);
                    setting.put("setting", doorSetting);
                    setting.put("Model", device.getModel());
                } catch (JSONException ex) {
                }

                // The role comes from whichever image is enabled. A date-range guest needs
                // startTime < endTime; both left at 0 fails, shows a toast and returns. A count
                // guest sends its count with -1 for both dates.
                if(imgBackAdmin.isEnabled()) {
                    params.put("role", "shared_admin");
                    setting.put("adminGuestKey",  encrypt(device.getAdminGuestKey()));
                }else if(imgBackGuest.isEnabled()){
                    params.put("role", "shared_guest");
                    if(switchSecond.isChecked()){
                        params.put("count", "-1");
                        if(startTime >= endTime){
                            Toast.makeText(SettingShare.this,
                                    "start time is next of end time !!", Toast.LENGTH_SHORT).show();
                            dismissProgress();
                            return;
                        }
                        params.put("from_date", "" + startTime);
                        params.put("to_date", "" + endTime);

                    }else {
                        params.put("count", "" + guestCount);
                        params.put("from_date", "-1");
                        params.put("to_date", "-1");

                    }
                }else if(imgBackMember.isEnabled()){
                    params.put("role", "shared_member");
                    // Pro models encrypt the admin guest key for members, while other models
                    // encrypt the PIN instead.
                    if(device.getModel().contains("Pro"))
                        setting.put("adminGuestKey", encrypt(device.getAdminGuestKey()));
                    else
                        setting.put("adminGuestKey", encrypt(device.getPin()));
                    Log.e("gateLogNew", "the share is member:)");
                }
                // Serialized only after every key has been added, so the form field and the stored
                // copy hold the same JSON.
                params.put("gatemate_setting", setting.toString());

                params.put("gatemate_name", device.getName());
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + prefs.getString("access_token", ""));
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                this.headers = headers;
                this.params = params;
                this.gateMateId = device.getUid();
                this.accessToken= prefs.getString("access_token", "");
                this.gateMateSetting = setting.toString();
                Log.d("gateLog", "i make this gate mate:)" + this.gateMateSetting);
                // Gates with a real verification code go through createGateMate. Otherwise the
                // role is posted directly with the prepared headers and fields.
                if(device.getVerificationCode().length > 2)
                    createGateMate();
                else {
                    sendRoleRequest(this.headers, this.params, Request.Method.POST);
                }
            } catch (JSONException e) {
                Log.e("gateLogNew", "error e3" + e.getMessage());
            }

            Log.e("gateLogNew", "didid" + params.toString());


        }



    }
}
