/*
 * Drives the account-sharing screens end to end under Robolectric against an in-process ApiServer
 * seeded with JSON users, gates, roles and logs. Each test seeds the server through start, opens
 * ListOfAccont, SettingShare, GetPassword or ListLog as the app would, and then checks both the
 * screens and the server's state, read through role and api.state(). A small contacts provider
 * answers the picker's queries when a contact is chosen. The Before method fills the static
 * Gate.gates map with one local gate whose MAC and serial match the seeded gate, so screens keyed
 * by getMac and server records keyed by serial describe the same gate.
 */
package com.evvovel.gatemate.SharingPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.ApiServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * MAC is the local gate's key and also the macAddress inside the seeded gate's setting; SERIAL
     * ties the local gate to the seeded gate and to its roles and logs.
     */
    static final String MAC = "C4:7C:8D:6A:11:02", SERIAL = "GMP00042";
    /**
     * Numbers in international form; ANN is the signed-in owner, and its +98 prefix is the country
     * that contact numbers are normalised into.
     */
    static final String ANN = "+989121111111", BOB = "+989122222222", CY = "+989123333333";
    /**
     * Seed fragment with three users; only ANN and BOB get tokens, which start uses to sign in as
     * ANN and the first test reuses to sign in as BOB.
     */
    static final String USERS = "\"users\":[{\"name\":\"Ann\",\"phone\":\"" + ANN + "\",\"password\":\"p\",\"tokens\":[\"tok-ann\"]},"
            + "{\"name\":\"Bob\",\"phone\":\"" + BOB + "\",\"password\":\"p\",\"tokens\":[\"tok-bob\"]},"
            + "{\"name\":\"Cy\",\"phone\":\"" + CY + "\",\"password\":\"p\"}]";
    /**
     * The gate setting is itself a JSON string stored as a string value, so its quotes are escaped
     * twice, once for Java and once for the outer JSON.
     */
    static final String SETTING = "{\\\"macAddress\\\":\\\"" + MAC + "\\\"}";
    /**
     * One seeded gate owned by ANN; its nested setting carries MAC, the key under which the gate
     * later shows up in Gate.gates after a fetch.
     */
    static final String GATES = "\"gates\":[{\"serial\":\"" + SERIAL + "\",\"owner\":\"" + ANN + "\",\"model\":\"Gate Mate Pro\",\"gatemate_setting\":\"" + SETTING + "\"}]";

    /**
     * Server for the running test, set by start and stopped after each test.
     */
    ApiServer api;

    /** The phone's contacts app: contact 7 is Bob, stored as a national number with spaces, with a photo. */
    public static class Contacts extends ContentProvider {
        /**
         * Nothing to prepare; returning true reports the provider as created.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Only two kinds of query get rows: the contact itself, and phone rows for that contact or
         * for a lookup by the number.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String path = uri.getPath();
            if (path.startsWith("/contacts/")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "has_phone_number"});
                c.addRow(new Object[]{7, 1});
                return c;
            }
            // Every other query gets phone-data columns, with the number in data1 and a photo URI
            // that openFile serves.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "data1", "display_name", "data3", "photo_thumb_uri"});
            // Rows come only for the phone table or a path ending in the national number, so any
            // other lookup sees an empty cursor.
            if (path.startsWith("/data/phones") || path.endsWith("0912 222 2222"))
                c.addRow(new Object[]{7, "0912 222 2222", "Bob", null, "content://com.android.contacts/contacts/7/photo"});
            return c;
        }
        /**
         * Serves the contact photo: every URI gets the same freshly written 8 by 8 PNG, opened
         * read-only.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File photo = File.createTempFile("photo", ".png");
                // The file is removed when the test JVM exits.
                photo.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // FileNotFoundException is the only checked exception openFile may throw, so write
                // failures are rewrapped as one.
                throw new FileNotFoundException(e.toString());
            }
        }
        /**
         * No MIME type and no writes: insert returns null, and delete and update report zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The seed string is the whole starting server state as JSON; call this before building any
     * activity so the URL property and the stored session are already in place.
     */
    void start(String seed) throws Exception {
        api = ApiServer.start(seed);
        // Publishes the server's URL under gatemate.apiUrl so the app's requests reach this
        // server.
        System.setProperty("gatemate.apiUrl", api.url());
        // Signs in as ANN with tok-ann, the token the seed gives ANN, under the setting_of_man
        // keys the tests read the session from.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting_of_man", Context.MODE_PRIVATE).edit()
                .putString("access_token", "tok-ann").putString("phone", ANN).putBoolean("login or sign up", true).commit();
    }

    @Before
    public void gate() {
        // Gate.gates is static and outlives each test, so it is emptied before the single local
        // gate is added.
        Gate.gates.clear();
        // A local gate that matches the seeded one: MAC as its key and the same SERIAL.
        Gate g = new Gate();
        g.setUid(MAC);
        g.setName("Front");
        g.setModel("Gate Mate Pro");
        g.setRole("local");
        g.setSerial(SERIAL);
        g.setManufacturer("Evvovel");
        g.setFirmwareVersion("1.0");
        g.setIbeaconMajor("1");
        g.setIbeaconMinor("2");
        g.setColor(0xFF2E7D32);
        g.setPin(new byte[16]);
        g.setVerificationCode(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        g.setServerKey(new byte[16]);
        g.setGuestKey(new byte[16]);
        g.setAdminGuestKey(new byte[16]);
        // Keyed by MAC, the value the screens receive as the getMac extra.
        Gate.gates.put(MAC, g);
    }

    @After
    public void stop() {
        // api stays null when a test never calls start, as in the sorting and normalising tests.
        if (api != null) api.stop();
    }

    /** Runs the main looper (and its delayed steps, e.g. MainActivity's intro) until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds, each advancing the looper by 100 ms and sleeping 50 ms of real time,
        // so a condition gets about 10 real seconds for the server threads to answer.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the server's role entry for a phone number, in any gate, or null if there is none.
     */
    JSONObject role(String phone) {
        // JSON exceptions are rewrapped unchecked so role can be called inside the BooleanSupplier
        // lambdas given to waitFor.
        try {
            // Parses a fresh snapshot on every call, so repeated calls inside waitFor see the
            // server's latest state.
            JSONArray roles = new JSONObject(api.state()).getJSONArray("roles");
            for (int i = 0; i < roles.length(); i++)
                if (roles.getJSONObject(i).getString("phone").equals(phone)) return roles.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Consumes the next started intent, checks it targets the expected class, then builds that
     * activity with the same intent so its extras arrive.
     */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Opens the account list for MAC and waits until exactly rows entries are shown; any other
     * count makes waitFor fail on timeout.
     */
    ListOfAccont openList(int rows) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListOfAccont.class).putExtra("getMac", MAC);
        ListOfAccont list = Robolectric.buildActivity(ListOfAccont.class, intent).setup().get();
        ListView view = list.findViewById(R.id.list_view);
        waitFor(() -> view.getAdapter().getCount() == rows);
        return list;
    }

    static View row(ListOfAccont list, int i) {
        ListView view = list.findViewById(R.id.list_view);
        // Builds a fresh view with no recycled view, so it reflects the adapter's current item.
        return view.getAdapter().getView(i, null, view);
    }

    /**
     * Returns the drawable resource the role icon was created from, e.g. R.drawable.geust_icon for
     * a shared_guest row.
     */
    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img_role)).getDrawable()).getCreatedFromResId();
    }

    /** Presses share, types the password in GetPassword and hands its answer back. */
    static void shareWithPassword(SettingShare share) {
        // Share does not send at once; it first asks GetPassword for a result.
        share.findViewById(R.id.share_btn).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(share).getNextStartedActivityForResult();
        GetPassword password = Robolectric.buildActivity(GetPassword.class, asked.intent).setup().get();
        ((EditText) password.findViewById(R.id.editText)).setText("secret");
        password.findViewById(R.id.next_button).performClick();
        // Hands GetPassword's result code and data back to SettingShare as if that activity had
        // returned, which is what triggers the send.
        shadowOf(share).receiveResult(asked.intent, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
    }

    /**
     * Full path: pick contact 7, share as a guest limited to 3 opens, see the row in the list,
     * then sign in as BOB and see the gate.
     */
    @Test
    public void sharePickedContactAsGuestForThreeOpensThenContactSeesGate() throws Exception {
        start("{" + USERS + "}");
        // Registers Contacts under the real contacts authority so the picker's result URI resolves
        // to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // With READ_CONTACTS granted, the add button goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ListOfAccont list = openList(0);

        list.findViewById(R.id.float_button_add).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns contact 7's URI as the pick; the provider gives its number 0912 222 2222, which
        // with ANN's +98 country becomes BOB.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // After the pick the list opens SettingShare for that contact.
        SettingShare share = follow(list, SettingShare.class);
        assertTrue(((TextView) share.findViewById(R.id.txt_name)).getText().toString().contains(BOB));

        // Guest mode with swt1 on, then three presses of btn1_2; the role's count of 3 below is
        // the result.
        share.findViewById(R.id.img_back_guest).performClick();
        ((Switch) share.findViewById(R.id.swt1)).setChecked(true);
        for (int i = 0; i < 3; i++) share.findViewById(R.id.btn1_2).performClick();
        // leaving the password screen without a password sends nothing
        share.findViewById(R.id.share_btn).performClick();
        // A cancelled password result carries no data.
        ShadowActivity.IntentForResult asked = shadowOf(share).getNextStartedActivityForResult();
        shadowOf(share).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // The seed has no gates and the server still holds none, so nothing was sent.
        assertEquals(0, new JSONObject(api.state()).getJSONArray("gates").length());

        shareWithPassword(share);
        // The send is asynchronous; wait until the server holds a role for BOB.
        waitFor(() -> role(BOB) != null);
        assertEquals("shared_guest", role(BOB).getString("role"));
        assertEquals(3, role(BOB).getInt("count"));

        // Reopening the list shows one guest row with all 3 of 3 opens left.
        View shown = row(openList(1), 0);
        assertEquals(R.drawable.geust_icon, icon(shown));
        assertEquals("remain :3/3", ((TextView) shown.findViewById(R.id.txt_remain)).getText().toString());

        // Bob signs in on his own phone (no stored gates) and MainActivity's list fetches the gate
        Gate.gates.clear();
        // Switches the stored session to BOB's token; with Gate.gates cleared, the app starts as
        // BOB's own phone would.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting_of_man", Context.MODE_PRIVATE).edit()
                .putString("access_token", "tok-bob").putString("phone", BOB).commit();
        ListView gates = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        // The adapter is checked for null before counting, since the list may not have one yet.
        waitFor(() -> gates.getAdapter() != null && gates.getAdapter().getCount() == 1);
        Gate seen = (Gate) gates.getAdapter().getItem(0);
        assertEquals("shared_guest", seen.getRole());
        // The fetched gate is the same object stored in Gate.gates under MAC, the macAddress from
        // the seeded setting.
        assertEquals(seen, Gate.gates.get(MAC));
    }

    /**
     * Seeded shares are listed with role icons, change role when resent with another role, and
     * disappear after delete.
     */
    @Test
    public void listedSharesChangeByPutAndDelete() throws Exception {
        // BOB is a guest limited to 3 opens; CY is an admin with count and dates all set to -1.
        start("{" + USERS + "," + GATES + ",\"roles\":["
                + "{\"serial\":\"" + SERIAL + "\",\"phone\":\"" + BOB + "\",\"role\":\"shared_guest\",\"count\":3,\"remain_count\":3,\"from_date\":-1,\"to_date\":-1},"
                + "{\"serial\":\"" + SERIAL + "\",\"phone\":\"" + CY + "\",\"role\":\"shared_admin\",\"count\":-1,\"remain_count\":-1,\"from_date\":-1,\"to_date\":-1}]}");
        ListOfAccont list = openList(2);
        assertEquals(R.drawable.geust_icon, icon(row(list, 0)));
        // Role icons: shared_guest shows geust_icon and shared_admin shows admin_icon.
        assertEquals(R.drawable.admin_icon, icon(row(list, 1)));

        ListView view = list.findViewById(R.id.list_view);
        // Clicking a row opens SettingShare filled from that share; BOB's count shows as Count :3.
        view.performItemClick(row(list, 0), 0, 0);
        SettingShare share = follow(list, SettingShare.class);
        assertEquals("Count :3", ((TextView) share.findViewById(R.id.txt1_1_view1)).getText().toString());
        // Resending with the member role changes BOB's role on the server in place; the list still
        // has two rows.
        share.findViewById(R.id.img_back_member).performClick();
        shareWithPassword(share);
        waitFor(() -> role(BOB).optString("role").equals("shared_member"));
        assertEquals(R.drawable.memeber, icon(row(openList(2), 0)));

        // A new list instance for the delete step, whose row 1 is CY's admin share.
        list = openList(2);
        view = list.findViewById(R.id.list_view);
        view.performItemClick(row(list, 1), 1, 0);
        share = follow(list, SettingShare.class);
        // Delete removes the share with no password step.
        share.findViewById(R.id.delete_btn2).performClick();
        waitFor(() -> role(CY) == null);
        // The list then waits for exactly one row, BOB's.
        openList(1);
    }

    /**
     * Opens the date picker behind a field and confirms a day in May 2030; updateDate's month is
     * zero-based, so 4 is May, shown as 2030/5/10.
     */
    static void pickDate(SettingShare share, int viewId, int day) {
        share.findViewById(viewId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2030, 4, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK click's work run before the caller reads the field.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A dated guest share is refused while its start is after its end and sent once the start is
     * before; an admin share is sent as well.
     */
    @Test
    public void newSharesByDatesOnlyWhenStartIsBeforeEndAndAsAdminReachServer() throws Exception {
        start("{" + USERS + "," + GATES + "}");
        // SettingShare is built directly with the getMac, contact and flag extras instead of
        // through the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingShare.class).putExtra("getMac", MAC)
                .putExtra("name karbari", "Bob").putExtra("shomare mobile", BOB).putExtra("ghablan add nashode", true);
        SettingShare share = Robolectric.buildActivity(SettingShare.class, intent).setup().get();
        share.findViewById(R.id.img_back_guest).performClick();
        ((Switch) share.findViewById(R.id.swt2)).setChecked(true);
        // Start on the 10th, end on the 1st: start after end.
        pickDate(share, R.id.txt2_1_2_2, 10);
        pickDate(share, R.id.txt2_2_2_2, 1);
        assertEquals("2030/5/10", ((TextView) share.findViewById(R.id.txt2_1_2_2)).getText().toString());
        shareWithPassword(share);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The refusal shows a toast and leaves the progress dialog closed.
        assertEquals("start time is next of end time !!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // End moved to the 20th, ten days after the start.
        pickDate(share, R.id.txt2_2_2_2, 20);
        shareWithPassword(share);
        waitFor(() -> role(BOB) != null);
        // A dated share keeps count at -1; the dates differ by 10 days of 86400 seconds, 864000,
        // so the server holds them in seconds.
        assertEquals(-1, role(BOB).getInt("count"));
        assertEquals(10 * 86400, role(BOB).getLong("to_date") - role(BOB).getLong("from_date"));

        // putExtra changes intent in place, so the admin share reuses the same extras with CY's
        // number.
        share = Robolectric.buildActivity(SettingShare.class, intent.putExtra("shomare mobile", CY)).setup().get();
        share.findViewById(R.id.img_back_admin).performClick();
        shareWithPassword(share);
        waitFor(() -> role(CY) != null);
        assertEquals("shared_admin", role(CY).getString("role"));
    }

    /**
     * The log screen lists the gate's seeded openings with each user's name and role icon.
     */
    @Test
    public void proGateLogListShowsOpens() throws Exception {
        // Two openings 100 seconds apart: BOB's as shared_guest first, then ANN's as owner.
        start("{" + USERS + "," + GATES + ",\"logs\":["
                + "{\"gatemate_serial\":\"" + SERIAL + "\",\"user_role\":\"shared_guest\",\"datetime\":1700000000,\"user_name\":\"Bob\",\"user_phone\":\"" + BOB + "\"},"
                + "{\"gatemate_serial\":\"" + SERIAL + "\",\"user_role\":\"owner\",\"datetime\":1700000100,\"user_name\":\"Ann\",\"user_phone\":\"" + ANN + "\"}]}");
        ListOfAccont list = openList(0);
        list.findViewById(R.id.btn_show_log).performClick();
        ListLog log = follow(list, ListLog.class);
        ListView view = log.findViewById(R.id.list_log);
        waitFor(() -> view.getAdapter().getCount() == 2);
        // BOB's earlier opening sits at index 1, so the later opening is listed first.
        View bob = view.getAdapter().getView(1, null, view);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.txt_name)).getText().toString());
        // A shared_guest opening uses the same geust_icon as a guest row in the account list.
        assertEquals(R.drawable.geust_icon, icon(bob));
    }

    /**
     * A share the server refuses still closes its progress dialog.
     */
    @Test
    public void shareRefusedByTheServerClosesItsProgress() throws Exception {
        // The seed has no gates and no user with the shared number; the server's refusal reaches
        // the user as a toast starting with Not Found.
        start("{" + USERS + "}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingShare.class).putExtra("getMac", MAC)
                .putExtra("name karbari", "Dan").putExtra("shomare mobile", "+989124444444").putExtra("ghablan add nashode", true);
        SettingShare share = Robolectric.buildActivity(SettingShare.class, intent).setup().get();
        share.findViewById(R.id.img_back_admin).performClick();
        shareWithPassword(share);
        // String.valueOf turns a missing toast into the text null, so startsWith can run before
        // any toast appears.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Not Found"));
        // Lets any delayed dismissal run before the dialog is checked.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * After one refusal, pressing add requests READ_CONTACTS again.
     */
    @Test
    public void addAsksAgainForContactsRefusedOnce() throws Exception {
        start("{" + USERS + "}");
        ListOfAccont list = openList(0);
        // Marks the permission as refused before, the case in which Android offers a rationale.
        shadowOf(list.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        list.findViewById(R.id.float_button_add).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * sortItems orders rows by count, highest first.
     */
    @Test
    public void logRowsSortByCountMostFirst() {
        ContactInfo few = new ContactInfo("guest", "null", "", null, "few"), many = new ContactInfo("guest", "null", "", null, "many");
        few.count = 1;
        many.count = 3;
        // The adapter gets a mutable copy so sortItems can reorder it.
        AccountRoleAdapter adapter = new AccountRoleAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(few, many)));
        adapter.sortItems();
        // Items with counts 1 and 3 come out as many, then few.
        assertEquals(Arrays.asList(many, few), adapter.items);
    }

    /**
     * Contact numbers are turned into international form using the country of the owner's stored
     * phone.
     */
    @Test
    public void contactNumbersNormaliseInTheOwnersCountry() {
        // Only constructed, not created: normalizePhone is called without running the lifecycle
        // and reads the owner's phone from setting_of_man.
        ListOfAccont list = Robolectric.buildActivity(ListOfAccont.class).get();
        list.getSharedPreferences("setting_of_man", Context.MODE_PRIVATE).edit().putString("phone", "+447911123456").commit();
        // With a +44 owner, the leading 0 of 07700 900123 gives way to the country code:
        // +447700900123.
        assertEquals("+447700900123", list.normalizePhone("07700 900123"));
        // A number already in international form keeps its own country and only loses its spaces.
        assertEquals(BOB, list.normalizePhone("+98 912 222 2222"));
        list.getSharedPreferences("setting_of_man", Context.MODE_PRIVATE).edit().putString("phone", ANN).commit();
        // With ANN's +98 number stored, 0912 222 2222 becomes BOB.
        assertEquals(BOB, list.normalizePhone("0912 222 2222"));
        // Text with no usable number returns the string error.
        assertEquals("error", list.normalizePhone("abc"));
    }
}
