/*
 * Walks each account flow through its real screens under Robolectric while an in-process ApiServer
 * answers the network calls. startApi seeds the server and publishes its URL; tearDown stops it
 * and removes the property. Verification codes are read back from the server with api.code and
 * typed into the app's code dialog by enterCode, so sign up and sign in finish as a user would.
 * Results are checked in the setting_of_man preferences and against api.state(), while await
 * drives the main looper until server replies have arrived.
 */
package com.evvovel.gatemate.SignUpSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.host.ApiServer;
import com.evvovel.gatemate.setting.SettingApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Sign up, sign in with device verification, the settings screen and sign out, against ApiServer. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Seed with one user holding token tok-ann and one known device, first-phone; secret1 is long
     * enough to pass the app's password length check.
     */
    private static final String ANN = "{\"users\":[{\"name\":\"Ann\",\"phone\":\"+15550001\",\"password\":\"secret1\","
            + "\"tokens\":[\"tok-ann\"],\"devices\":[\"first-phone\"]}]}";

    /**
     * Server for the current test; tests that never call startApi leave it null.
     */
    private ApiServer api;

    /**
     * A null seed is used by sign up, which needs no existing user.
     */
    private void startApi(String seed) throws Exception {
        api = ApiServer.start(seed);
        System.setProperty("gatemate.apiUrl", api.url());
    }

    @After
    public void tearDown() {
        if (api != null) api.stop();
        // Removes the URL as well, so no later test reads the stopped server's address.
        System.clearProperty("gatemate.apiUrl");
    }

    /**
     * All session values the tests check live in setting_of_man.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (clock included) until the condition holds; Volley answers from its own threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 100 ms looper time plus 20 ms of real sleep, about 5 real seconds
        // for replies to arrive.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails with timed out if the condition never held.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Peeks so the wait does not consume the intent, which is then taken and returned.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the code dialog, types the code and presses OK. */
    private static void enterCode(String code) throws InterruptedException {
        // Both checks matter: another dialog may be the latest one, and the code dialog must
        // actually be showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code field is the first EditText found in the dialog's view tree.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search returning the first view of the type, the given view included, or null
     * when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void signUpVerifiesSmsCodeAndLandsSignedIn() throws Exception {
        startApi(null);
        SettingApp setting = Robolectric.buildActivity(SettingApp.class).setup().get();
        setting.findViewById(R.id.setting_sign_up).performClick();
        Choose choose = Robolectric.buildActivity(Choose.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        choose.findViewById(R.id.signup_button).performClick();
        SignIn signUp = Robolectric.buildActivity(SignIn.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        type(signUp, R.id.username_edit, "Bob");
        type(signUp, R.id.phone_edit, "+15550002");
        type(signUp, R.id.password_edit, "secret2");
        type(signUp, R.id.repassword_edit, "secret2");
        signUp.findViewById(R.id.next_button).performClick();

        // Once api.code returns a value the server has issued a code for the number; that code is
        // typed back as the user would.
        await(() -> api.code("+15550002") != null);
        enterCode(api.code("+15550002"));

        // A successful check opens MainActivity from the sign-up screen.
        Intent main = awaitStarted(signUp);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(prefs().getBoolean("login or sign up", false));
        assertEquals("Bob", prefs().getString("user name", null));
        assertEquals("+15550002", prefs().getString("phone", null));
        // The user id is whatever the server assigned, so only its presence is checked.
        assertNotNull(prefs().getString("user id", null));
        // The stored token must be one the server knows.
        assertTrue(api.state().contains(prefs().getString("access_token", "none")));
    }

    @Test
    public void signInOnNewDeviceAsksForTheCodeAndSavesSession() throws Exception {
        // A seeded user signs in and the server still issues a code before the session is saved.
        startApi(ANN);
        LogIn logIn = Robolectric.buildActivity(LogIn.class).setup().get();
        type(logIn, R.id.phone_edit, "+15550001");
        type(logIn, R.id.password_edit, "secret1");
        logIn.findViewById(R.id.next_button).performClick();

        await(() -> api.code("+15550001") != null);
        enterCode(api.code("+15550001"));

        Intent main = awaitStarted(logIn);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Ann", prefs().getString("user name", null));
        assertTrue(prefs().getBoolean("login or sign up", false));
        // No stored preference value equals the password.
        assertFalse(prefs().getAll().containsValue("secret1"));
        assertTrue(api.state().contains(prefs().getString("access_token", "none")));
    }

    /** Waits for the code dialog, presses Cancel: the screen is usable again and no dialog stays up. */
    private static void cancelCodeAndExpectRetry(Activity a) throws InterruptedException {
        // Same wait as in enterCode.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Two seconds of looper time let the dismissal and the button reset run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Button next = a.findViewById(R.id.next_button);
        assertTrue(next.isEnabled());
        assertEquals(a.getString(R.string.try_again), next.getText().toString());
        // Every dialog shown so far is closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /**
     * Cancelling the code dialog leaves both sign up and sign in ready for another try.
     */
    @Test
    public void cancellingTheCodeDialogLetsTheUserTryAgain() throws Exception {
        startApi(ANN);
        // Built directly without an intent.
        SignIn signUp = Robolectric.buildActivity(SignIn.class).setup().get();
        type(signUp, R.id.username_edit, "Bob");
        type(signUp, R.id.phone_edit, "+15550002");
        type(signUp, R.id.password_edit, "secret2");
        type(signUp, R.id.repassword_edit, "secret2");
        signUp.findViewById(R.id.next_button).performClick();
        cancelCodeAndExpectRetry(signUp);

        LogIn logIn = Robolectric.buildActivity(LogIn.class).setup().get();
        type(logIn, R.id.phone_edit, "+15550001");
        type(logIn, R.id.password_edit, "secret1");
        logIn.findViewById(R.id.next_button).performClick();
        cancelCodeAndExpectRetry(logIn);
    }

    @Test
    public void signInRefusesBadInputAndWrongPassword() throws Exception {
        startApi(ANN);
        LogIn logIn = Robolectric.buildActivity(LogIn.class).setup().get();
        Button next = logIn.findViewById(R.id.next_button);
        EditText password = logIn.findViewById(R.id.password_edit);
        String tryAgain = logIn.getString(R.string.try_again);

        type(logIn, R.id.phone_edit, "+15550001");
        // A five-letter password is refused locally, before any request.
        type(logIn, R.id.password_edit, "short");
        next.performClick();
        assertEquals("the password is very short :(", ShadowToast.getTextOfLatestToast());
        // Index 2 of the relative compound drawables is the end position, where an error icon is
        // set.
        assertNotNull(password.getCompoundDrawablesRelative()[2]);
        assertEquals(tryAgain, next.getText().toString());

        // A long enough but wrong password goes to the server, whose refusal returns as a toast.
        type(logIn, R.id.password_edit, "wrong-password");
        next.performClick();
        await(() -> "The phone number or password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(tryAgain, next.getText().toString());
        assertTrue(next.isEnabled());
        // No activity starts after the failure.
        assertNull(shadowOf(logIn).getNextStartedActivity());
    }

    /**
     * Switches are saved as preferences, and the language entry answers with a toast and an
     * animation.
     */
    @Test
    public void settingSwitchesAreStoredAndUntaggedViewsShake() {
        SettingApp setting = Robolectric.buildActivity(SettingApp.class).setup().get();
        ((Switch) setting.findViewById(R.id.switch_Pincode)).performClick();
        ((Switch) setting.findViewById(R.id.notification_swt)).performClick();
        // Each click turns a switch from off to on; the tutorial key stays unset.
        assertTrue(prefs().getBoolean("switch_pincode", false));
        assertTrue(prefs().getBoolean("switch_show_notification", false));
        assertFalse(prefs().getBoolean("switch_show_tutorial", false));

        ArrayList<View> found = new ArrayList<>();
        // The language entry is found by its visible text.
        setting.getWindow().getDecorView().findViewsWithText(found, setting.getString(R.string.language), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals("Comming Soon", ShadowToast.getTextOfLatestToast());
        // A non-null animation shows the view was animated.
        assertNotNull(found.get(0).getAnimation());
    }

    /**
     * Log out works for a live token and for one the server has already revoked.
     */
    @Test
    public void logOutSignsOutAndStaleTokenIsUnauthenticated() throws Exception {
        startApi(ANN);
        for (int round = 0; round < 2; round++) {
            // the second round keeps the token the first one logged out: the server answers Unauthenticated
            prefs().edit().putBoolean("login or sign up", true).putString("access_token", "tok-ann")
                    .putString("user name", "Ann").putString("phone", "+15550001").commit();
            // The screen reads the stored session, so its button reads Log out and the name shows
            // Ann.
            SettingApp setting = Robolectric.buildActivity(SettingApp.class).setup().get();
            Button button = setting.findViewById(R.id.setting_sign_up);
            assertEquals("Log out", button.getText().toString());
            assertEquals("Ann", ((TextView) setting.findViewById(R.id.user_name_txt)).getText().toString());
            button.performClick();
            // Logging out clears the login flag; waiting on it covers the server round trip.
            await(() -> !prefs().getBoolean("login or sign up", true));
            assertEquals("Sign Up", button.getText().toString());
            // Once signed out, the phone label falls back to three dots.
            assertEquals("...", ((TextView) setting.findViewById(R.id.phone_number_txt)).getText().toString());
            // After round one the server no longer holds tok-ann, and round two still ends signed
            // out.
            assertFalse(api.state().contains("tok-ann"));
        }
    }

    /**
     * The choose screen needs a network before anything opens; then its buttons open SignIn or
     * LogIn.
     */
    @Test
    public void chooseNeedsNetworkThenOpensSignUpOrSignIn() {
        Choose choose = Robolectric.buildActivity(Choose.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) choose.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are set to no network info.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        choose.findViewById(R.id.signup_button).performClick();
        assertEquals("you do not have access internet :(", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());

        // One connected Wi-Fi network is enough.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        choose.findViewById(R.id.signup_button).performClick();
        // signup_button opens SignIn and signin_button opens LogIn.
        assertEquals(SignIn.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        choose.findViewById(R.id.signin_button).performClick();
        assertEquals(LogIn.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
    }
}
