/*
 * Lists the accounts a gate is shared with and lets the user add one from the phone's contacts.
 * onCreate builds the list, reads the gate key from the "getMac" extra and loads the roles.
 * Tapping a row opens SettingShare for that existing role, while the add button goes through the
 * contacts permission to the system contact picker. The picked contact's first number is
 * normalised to E.164 and sent to SettingShare, together with whether rolesByPhone already has a
 * role for it. The log button opens ListLog for the same gate and is hidden for models whose name
 * lacks "Pro".
 */
package com.evvovel.gatemate.SharingPro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.Phonenumber;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;

import java.util.Vector;

/*this page shows the accounts a gate is shared with*/
public class ListOfAccont extends SharingRolesActivity {
    FloatingActionButton addButton, showLogButton;
    /**
     * Both request codes are final with constant values so they can serve as case labels in the
     * switch statements below: 919 marks the picker result and 123 the permission request.
     */
    public final int pickContactRequestCode = 919;
    public final int optionCode = 2;
    final int permissionRequestCode = 123;

    /**
     * Returns the number in E.164 form, or the string "error" when parsing fails. The user's own
     * saved phone is parsed with IR as the default region to find its region, and the contact's
     * number is then parsed in that region. A local number therefore gets that region's country
     * code, while one written with a leading + keeps its own. An empty or unparsable saved phone
     * also makes the result "error".
     */
    String normalizePhone(String number) {
        com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        SharedPreferences prefs = getSharedPreferences(
                "setting_of_man", Context.MODE_PRIVATE
        );
        String userPhone =
                prefs.getString("phone", "");
        Phonenumber.PhoneNumber num = null;
        try {
            num = phoneUtil.parse(number, phoneUtil.getRegionCodeForNumber(
                    phoneUtil.parse(userPhone, "IR")
            ));
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return num != null ? phoneUtil.format(num, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164) : "error";
    }

    void initViews() {
        SharedPreferences pref = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        Log.d("safajonNew", "the accses toke is : " + (pref.getString("access_token", "").isEmpty() ? "empty" : "<hidden>"));
        addButton = findViewById(R.id.float_button_add);
        showLogButton = findViewById(R.id.btn_show_log);
        roleList = findViewById(R.id.list_view);
        Vector<RoleItem> roles = new Vector<>();
        emptyText = findViewById(R.id.txt_notif);
        roleAdapter = new RoleAdapter(getApplicationContext(), roles);
        roleList.setAdapter(roleAdapter);
        // Opens SettingShare for an existing role. The extras carry the row's name, phone, role,
        // remaining count and dates, with both flags set as for a number that is already shared.
        roleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapter, View view, int index, long id) {

                Intent intent = new Intent(ListOfAccont.this, SettingShare.class);

                RoleItem item = roleAdapter.roles.get(index);
                intent.putExtra("name karbari", item.name);
                // The photo extra is left out when the row has no photo.
                if (item.photoUri != null)
                    intent.putExtra("aks profile", item.photoUri.toString());
                intent.putExtra("shomare mobile", item.phone);
                intent.putExtra("ghablan add nashode", false);
                intent.putExtra("getMac", getIntent().getStringExtra("getMac"));
                intent.putExtra("ghablan in shomare create shode barash role", true);
                intent.putExtra("role", item.role);
                intent.putExtra("remain_count", item.count);
                intent.putExtra("from_date", item.fromDate);
                intent.putExtra("to_date", item.toDate);

                startActivity(intent);
            }
        });
    }

    /**
     * The result comes back in onActivityResult under pickContactRequestCode.
     */
    void showContactPicker() {
        Log.d("safajonNew", "start to show contact view:)");
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, pickContactRequestCode);
    }

    //opens the contact picker, asking for the contacts permission first if needed
    void checkContactPermission() {
        Log.e("safajoNew", "Check permition:)");
        // When the permission is already granted, the picker opens at once; otherwise it opens
        // only from onRequestPermissionsResult after the user grants it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // refused before: say why the permission is needed, then ask again
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                Log.e("safajoNew", "error in show permition:(");
                Toast.makeText(this, "the contacts permission is needed to share with your contacts", Toast.LENGTH_LONG).show();
            }
            // The request is made whether or not the explanation toast was shown.
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    permissionRequestCode);
        } else {
            showContactPicker();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Other request codes get only the superclass call above.
            case pickContactRequestCode:
                Log.d("safajonNew", "cumming to activity result :)111");
                if (resultCode == RESULT_OK) {
                    Log.d("safajonNew", "cumming to activity result :)222");
                    // Only a RESULT_OK result carries the contact URI. Its row gives the contact
                    // id and whether the contact has a phone number.
                    Uri contactData = data.getData();//get detail of contact(number)
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        Log.d("safajonNew", "cumming to activity result :)333");
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        Log.d("safajonNew", "check the id and has number ?:" + id + "  " + hasNumber);

                        // HAS_PHONE_NUMBER comes back as a string, where "1" means the contact has
                        // at least one number.
                        if (Integer.valueOf(hasNumber) == 1) {
                            // Phone rows are filtered by the contact id and only the first row is
                            // used, so for a contact with several numbers, only the first is
                            // shared.
                            Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            if (numbers.moveToNext()) {
                                String number_of_contact = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                String nameOfContact = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                String familNameOfContact = numbers.getString(numbers.getColumnIndex("data3"));
                                String photoThumb = numbers.getString(numbers.getColumnIndex("photo_thumb_uri"));
                                // A missing thumbnail, or a string containing "null", gives no
                                // URI.
                                Uri profileUrl = (photoThumb != null && !photoThumb.contains("null")) ? Uri.parse(photoThumb) : null;
                                // A missing family name becomes empty, so the name extra then ends
                                // in a trailing space.
                                if (familNameOfContact == null || familNameOfContact.contains("null")) familNameOfContact = "";
                                Log.e("safajonNew", "Number=" + number_of_contact + " name is:" + nameOfContact + "Family name is:" + familNameOfContact + " URl Photo:" + profileUrl);
                                Intent intent = new Intent(this, SettingShare.class);
                                intent.putExtra("name karbari", nameOfContact + " " + familNameOfContact);
                                intent.putExtra("aks profile", photoThumb);
                                // The normalised number is both sent and used as the rolesByPhone
                                // key; "error" is passed on unchanged when parsing fails.
                                String normal = normalizePhone(number_of_contact);
                                intent.putExtra("shomare mobile", normal);
                                intent.putExtra("ghablan add nashode", true);
                                intent.putExtra("getMac", getIntent().getStringExtra("getMac"));
                                // The flag is true only when rolesByPhone already has an entry for
                                // the normalised number.
                                if (rolesByPhone.get(normal) != null)
                                    intent.putExtra("ghablan in shomare create shode barash role", true);
                                else
                                    intent.putExtra("ghablan in shomare create shode barash role", false);

                                startActivity(intent);

                            }
                            // Closed whether or not a phone row was found; c is closed the same
                            // way below.
                            numbers.close();
                        }
                    }
                    c.close();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_accont);

        initViews();
        // Read after initViews, so showLogButton already exists before it may be hidden.
        macAddress = getIntent().getStringExtra("getMac");
        // A gate missing from Gate.gates leaves the log button visible.
        if (Gate.gates.get(macAddress) != null) {
            if (!Gate.gates.get(macAddress).getModel().contains("Pro"))
                showLogButton.setVisibility(View.INVISIBLE);
        }
        loadRoles();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkContactPermission();//add contact

            }
        });

        showLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListOfAccont.this, ListLog.class);
                //here we send mac Adress to other page
                intent.putExtra("getMac", getIntent().getStringExtra("getMac"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only a grant continues to the picker; after a denial the toast is shown and the user
            // has to tap add again.
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showContactPicker();

                } else {
                    Toast.makeText(this, "you can not share by account of your contact list", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
