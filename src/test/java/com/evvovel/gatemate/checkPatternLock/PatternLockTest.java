/*
 * Checks CreatePatternLock under Robolectric by sending touch sequences to its PatternLockView,
 * with the pattern switch turned on before each test. One test creates a pattern and then checks
 * it, one draws a wrong pattern first, and one sends SettingApp to the background and back so that
 * it hands over to the lock screen. Every accepted pattern must start the expected activity and
 * finish the lock screen.
 */
package com.evvovel.gatemate.checkPatternLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.app.LockingActivity;
import com.evvovel.gatemate.setting.SettingApp;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    private SharedPreferences prefs;

    @Before
    public void switchPatternOn() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the activity built next already sees the switch.
        prefs.edit().putBoolean("switch_pincode", true).commit();
    }

    /** Draws a finger from dot to dot (ids row * 3 + column) over the lock screen's pattern view. */
    private static void draw(CreatePatternLock lock, int... dots) {
        PatternLockView view = lock.findViewById(R.id.pattern_lock_view);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // For example, dot 7 is row 2, column 1, so it lands at x = width * 1.5 / 3 and y =
            // height * 2.5 / 3, the centre of that cell.
            float x = view.getWidth() * (dots[i] % 3 + 0.5f) / 3, y = view.getHeight() * (dots[i] / 3 + 0.5f) / 3;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // All events share one down time and are 50 ms apart, and an up event 10 ms after the
            // last move ends the pattern on the final dot.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, x, y, 0));
            if (i == dots.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static String text(CreatePatternLock lock) {
        return ((TextView) lock.findViewById(R.id.textViewToShow)).getText().toString();
    }

    private static CreatePatternLock lockScreen(Intent intent) {
        return Robolectric.buildActivity(CreatePatternLock.class, intent).setup().get();
    }

    private static void assertOpened(CreatePatternLock lock, Class<?> target) {
        // Advancing the looper one second first lets any delayed start happen before the started
        // intent is read.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void createThenCheckSamePatternReachesMain() {
        CreatePatternLock create = lockScreen(null);
        assertEquals("Create the Pattern for this App", text(create));
        draw(create, 0, 3, 6, 7, 8);
        // The stored password is the dot ids in drawing order: 0, 3, 6, 7, 8 give "03678".
        assertEquals("03678", prefs.getString("Password", ""));
        assertOpened(create, MainActivity.class);

        CreatePatternLock check = lockScreen(null);
        assertEquals("check the Pattern for This App", text(check));
        draw(check, 0, 3, 6, 7, 8);
        assertEquals("OK", text(check));
        assertOpened(check, MainActivity.class);
    }

    @Test
    public void wrongPatternStaysOnLockScreenInErrorState() {
        prefs.edit().putString("Password", "03678").commit();
        CreatePatternLock check = lockScreen(null);
        draw(check, 0, 1, 2);
        draw(check, 0, 3, 6, 7, 8); // drawn while the wrong one shows: not taken
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // After the idle the prompt text is back and nothing was started, so neither drawing let
        // the user through.
        assertEquals("check the Pattern for This App", text(check));
        assertNull(shadowOf(check).getNextStartedActivity());
        assertFalse(check.isFinishing());
        draw(check, 0, 3, 6, 7, 8); // cleared after 900 ms: taken again
        assertOpened(check, MainActivity.class);
    }

    @Test
    public void relockAfterBackgroundOpensLockScreenForCaller() {
        prefs.edit().putString("Password", "03678").commit();
        ActivityController<SettingApp> settings = Robolectric.buildActivity(SettingApp.class).setup();
        // 20 is ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN; together with the restart that follows,
        // it must make SettingApp finish and start the lock screen.
        settings.get().onTrimMemory(20);
        settings.pause().stop().restart().start().resume();
        assertTrue(settings.get().isFinishing());
        Intent relock = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(CreatePatternLock.class.getName(), relock.getComponent().getClassName());
        // The caller's simple name travels in EXTRA_CALLER, and the lock screen built from that
        // intent opens SettingApp instead of MainActivity.
        assertEquals("SettingApp", relock.getStringExtra(LockingActivity.EXTRA_CALLER));

        CreatePatternLock check = lockScreen(relock);
        draw(check, 0, 3, 6, 7, 8);
        assertOpened(check, SettingApp.class);
    }
}
