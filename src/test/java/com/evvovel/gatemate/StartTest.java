/*
 * Checks the first steps of the app: the introduction pager, skipping it through CreatePatternLock
 * into MainActivity, and the gate list's empty state. Each test starts with an empty static
 * Gate.gates map and a fresh, empty in-process ApiServer whose URL the app is pointed at.
 */
package com.evvovel.gatemate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evvovel.gatemate.checkPatternLock.CreatePatternLock;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.ApiServer;
import com.evvovel.gatemate.host.StartApp;
import com.evvovel.gatemate.introduction.introduction;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MyApplication app;

    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        // Robolectric's application is the app's own MyApplication, which lets a test rerun its
        // onCreate.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Gate.gates is static and would otherwise keep gates from earlier tests.
        Gate.gates.clear();
        api = ApiServer.start(null);
        // Routes the app's calls to the empty server.
        System.setProperty("gatemate.apiUrl", api.url());
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Advances the main looper's clock, running delayed tasks due within ms.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void firstLaunchShowsTutorialAndNextReachesStartLabel() {
        introduction intro = Robolectric.buildActivity(introduction.class).setup().get();
        Button next = intro.findViewById(R.id.btn_next);
        Button skip = intro.findViewById(R.id.btn_skip);
        assertEquals(intro.getString(R.string.next), next.getText().toString());
        // Eleven presses go from the first page to the last, where next reads start.
        for (int i = 1; i < 12; i++) next.performClick();
        assertEquals(intro.getString(R.string.start), next.getText().toString());
        assertEquals(View.GONE, skip.getVisibility());
        // Reaching the last page starts nothing by itself.
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void skipWithPatternOffReachesListWithStoredGates() {
        // Persists one gate, then empties the map and reruns onCreate, so the list can only show
        // the gate if it was loaded back from storage.
        StartApp.storeGate(app, "C4:7C:8D:6A:11:01", "Front gate", 0xFF2E7D32, 1);
        Gate.gates.clear();
        app.onCreate();

        introduction intro = Robolectric.buildActivity(introduction.class).setup().get();
        intro.findViewById(R.id.btn_skip).performClick();
        CreatePatternLock lock = follow(intro, CreatePatternLock.class);
        MainActivity main = follow(lock, MainActivity.class);
        // Four seconds of looper time let MainActivity's delayed start finish before the list is
        // read.
        idle(4000);
        ListView list = main.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(textsOf(row).contains("Front gate"));
        // With a gate listed, the no-door text is hidden.
        assertTrue(main.findViewById(R.id.text_no_door).getVisibility() != View.VISIBLE);
    }

    @Test
    public void emptyListShowsNoDoorText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Same delay; with no gates the no-door text is shown.
        idle(4000);
        TextView noDoor = main.findViewById(R.id.text_no_door);
        assertEquals(View.VISIBLE, noDoor.getVisibility());
    }

    /**
     * Flattens a row's text: a TextView gives its text, a group joins its children's texts each
     * followed by a bar, and anything else gives an empty string.
     */
    private static String textsOf(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(textsOf(group.getChildAt(i))).append('|');
        }
        return all.toString();
    }
}
