/*
 * Holds one person shown in a list: role, name, phone, a date string and an optional photo URI.
 * When given a real phone number, the constructor searches the device contacts for it, first as
 * given, then in national and then international form. On the first match it replaces name with
 * the contact's display name plus its DATA3 text and records the thumbnail URI. The search runs
 * synchronously through activity's content resolver, so activity is assigned before it starts.
 */
package com.evvovel.gatemate.SharingPro;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class ContactInfo {
    public Uri photoUri = null;
    public String role = "";
    public String name = "";
    public String phone = "";
    public String date = "";
    public TextView nameView;
    public TextView phoneView;
    public TextView dateView;
    public ImageView photoView;
    public ImageView roleIcon;
    public int count;
    public Activity activity;

    public ContactInfo(String role, String phone, String date, Activity activity, String name) {
        this.name = name;
        this.role = role;
        this.phone = phone;
        this.date = date;
        this.activity = activity;
        // The literal string "null" marks an entry with no phone, as LogActivity passes for log
        // rows; such entries keep the name given here and never query the contacts provider.
        if(!phone.equals("null")){
            lookupContact(0, phone);
        }



    }
    /**
     * Parses with IR as the default region for numbers without a country code and returns the
     * NATIONAL layout; a number libphonenumber cannot parse yields an empty string, which the next
     * lookup step then queries.
     */
    String formatNational(String phone) {
        String val="";
        val = phone;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedNumber = null;
        try {
            parsedNumber = phoneUtil.parse(val, "IR");
            val = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
            val = "";
        }
        return val;
    }


    /**
     * Makes up to three queries: step 0 with the raw number, 1 with the national form, 2 with the
     * international form. Any exception counts as no match and moves on to the next step; step 2
     * ends the chain.
     */
    void lookupContact(int step, String val) {

        Cursor c = null;
        try {
            ContentResolver cr = activity.getContentResolver();
            Uri uriAdress = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(val));
            c = cr.query(uriAdress, null, ContactsContract.Data.CONTACT_ID, null, null);
            Log.d("devTagNew", "i send query for phone number");
            // moveToFirst is false when no contact has this number in the tried form; that falls
            // through to the close and the next step.
            if (c.moveToFirst()) {
                Log.d("devTagNew", "i send query for phone number and ok shod:)");
                // loadContactPhones closes c itself, which is why the return skips the close
                // below.
                loadContactPhones(c);
                Log.d("devTagNew", "i send query for phone number and ok shod:)");
                return;
            }


        } catch (Throwable e) {
            Log.e("devTagNew", "error in parse halate " + step + " is:" + e.getMessage());
        }
        // The isClosed check covers a failure thrown after loadContactPhones already closed the
        // lookup cursor.
        if (c != null && !c.isClosed()) c.close();
        if (step == 0) {// not found, try the national format
            lookupContact(1, formatNational(val));
        } else if (step == 1) {// still not found, try the international format
            // val here is the step-1 national string, so the chain is lookupContact(0, p), then
            // lookupContact(1, formatNational(p)), then lookupContact(2,
            // formatInternational(formatNational(p))).
            lookupContact(2, formatInternational(val));
        }


    }

    /**
     * Reads the matching contact's _ID from the lookup row, closes that cursor, then queries every
     * phone data row of that contact; readContactDetails uses only the first row.
     */
    void loadContactPhones(Cursor cursor) {

        // Get Contact ID
        int idx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        String contactId = cursor.getString(idx);
        Log.d("devTagNew", " i get contact id :):" + contactId);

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
        // With no phone rows the fields keep their earlier values; otherwise the display name is
        // replaced, DATA3 is appended with no separator, and a photo value that is null or
        // contains "null" clears photoUri.
        if (phonesCursor.moveToFirst()) {
            this.name = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            String extra = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts.Data.DATA3));
            String photo = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            Log.d("devTagNew", " ta in ja tonestim contact begirim");
            if (photo != null && !photo.contains("null")) {
                this.photoUri = Uri.parse(photo);
            } else {
                this.photoUri = null;
            }
            if (extra == null || extra.contains("null")) {
                extra = "";
            }

            this.name = this.name+extra;
        }
        phonesCursor.close();
    }
}
