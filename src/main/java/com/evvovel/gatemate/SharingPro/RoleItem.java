/*
 * Models one row of the sharing-roles list. The constructor stores the server values and, unless
 * phone is the string "null", searches device contacts for the number in up to three forms. On a
 * hit, name becomes the contact's display name with its DATA3 text appended and photoUri its
 * thumbnail. RoleAdapter reads role, name, phone, remain and photoUri to fill each row.
 */
package com.evvovel.gatemate.SharingPro;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class RoleItem {
    String role = "";
    String name = "";
    Uri photoUri = null;
    String phone = "";
    /**
     * Holds the ready-made third line of the row, passed in as date, such as "finish at:..." or
     * "remain :3/5" from SharingRolesActivity.
     */
    String remain = "";
    /**
     * Total use count for count-limited roles; SharingRolesActivity passes -1 for shared and timed
     * roles.
     */
    int count=-1;
    Activity activity;
    /**
     * fromDate and toDate keep the raw server values for timed roles; shared roles get empty
     * strings and count-based roles "...".
     */
    String fromDate;
    String toDate;
    public RoleItem(String role, String phone, String date, Activity activity, String name, int count, String fromDate, String toDate) {
        this.name = name;
        this.role = role;
        this.phone = phone;
        this.remain = date;
        this.activity = activity;
        this.count = count;
        this.fromDate = fromDate;
        this.toDate = toDate;

        if(!phone.equals("null")){
            lookupContact(0, phone);
        }



    }
    String formatNational(String phone) {
        String val="";
        val = phone;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedNumber = null;
        try {
            // A failed parse returns an empty string instead of throwing, so a bad number does not
            // stop the lookup chain.
            parsedNumber = phoneUtil.parse(val, "IR");
            val = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
            val = "";
        }

        return val;
    }
    /**
     * step 0 queries the raw number, 1 the national form and 2 the international form, then
     * stops, so there are at most three lookups. An exception in any step is logged and treated as
     * no match.
     */
    void lookupContact(int step, String val) {

        Cursor c = null;
        try {
            ContentResolver cr = activity.getContentResolver();
            Uri uriAdress = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(val));
            c = cr.query(uriAdress, null, ContactsContract.Data.CONTACT_ID, null, null);
            Log.d("devTagNew", "i send query for phone number");
            // No row means no contact has this number in the tried form; the cursor is closed
            // below before the next form is tried.
            if (c.moveToFirst()) {
                Log.d("devTagNew", "i send query for phone number and ok shod:)");
                // The return skips the close below because loadContactPhones has already closed
                // this cursor.
                loadContactPhones(c);
                Log.d("devTagNew", "i send query for phone number and ok shod:)");
                return;
            }


        } catch (Throwable e) {
            Log.e("devTagNew", "error in parse halate " + step + " is:" + e.getMessage());
        }
        if (c != null && !c.isClosed()) c.close();
        if (step == 0) {// not found, try the national format
            lookupContact(1, formatNational(val));
        } else if (step == 1) {// still not found, try the international format
            // Step 2 formats the step-1 string, not the raw phone, so an empty national string
            // gives an empty one here too.
            lookupContact(2, formatInternational(val));
        }


    }

    /**
     * Uses the _ID of the first lookup row to select all phone data rows of that contact;
     * readContactDetails reads the first and closes the cursor.
     */
    void loadContactPhones(Cursor cursor){

        // Get Contact ID
        int idx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        String contactId = cursor.getString(idx);
        Log.d("devTagNew", " i get contact id :):"+contactId);




        cursor.close();

        ContentResolver cr = activity.getContentResolver();
        Cursor phonesCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
        readContactDetails(phonesCursor);

    }
    String formatInternational(String phone) {
        String val="";
        val = phone;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedNumber = null;
        try {
            parsedNumber = phoneUtil.parse(val, "IR");
            val = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
            val = "";
        }
        return val;
    }

    void readContactDetails(Cursor phonesCursor){
        Log.d("devTagNew", "comming to get photo");
        if (phonesCursor.moveToFirst()) {
            this.name = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            String extra = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts.Data.DATA3));
            String photo = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            Log.d("devTagNew", " ta in ja tonestim contact begirim");
            // A photo value containing "null" counts as no photo, and a match without one resets
            // photoUri to null.
            if (photo != null && !photo.contains("null") ) {
                this.photoUri = Uri.parse(photo);
            }else{
                this.photoUri = null;
            }
            if(extra == null || extra.contains("null")){
                extra = "";
            }

            // DATA3 is joined to the name with no separator; null or "null" values add nothing.
            this.name = this.name+extra;
        }
        phonesCursor.close();
    }
}
