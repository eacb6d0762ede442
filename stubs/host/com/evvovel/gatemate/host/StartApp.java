/*
 * The start command's host: a stand-in for the phone that runs the app. It starts the manifest's
 * launcher under Robolectric (the application is MyApplication), with two gates stored in
 * gates.dat and the door-service API stand-in (ApiServer) behind apiUrl, walks the screens a new
 * user reaches (tutorial slides, Next to the last slide, then the gate list), saves a picture of
 * each under target/screens/ and prints their names.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.evvovel.gatemate.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evvovel.gatemate.MyApplication;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private int shot;

    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.start(null);
        System.setProperty("gatemate.apiUrl", api.url());
        try {
            MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
            storeGate(app, "C4:7C:8D:6A:11:01", "Front gate", 0xFF2E7D32, 1);
            storeGate(app, "C4:7C:8D:6A:11:02", "Garage", 0xFF1565C0, 2);
            Gate.gates.clear();
            app.onCreate();   // the app's start loads the stored gates

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = start(launch);
            save(screen, "tutorial-first-slide");
            View next = screen.findViewById(R.id.btn_next);
            for (int i = 1; i < 12; i++) {
                next.performClick();
                idle(400);
            }
            save(screen, "tutorial-last-slide");
            next.performClick();
            // the tutorial hands over to the pattern lock, which opens the gate list when the
            // pattern switch is off
            while ((launch = shadowOf((Application) app).getNextStartedActivity()) != null) {
                if (launch.getComponent() != null) screen = start(launch);
            }
            idle(4000);
            save(screen, "gate-list");
        } finally {
            api.stop();
        }
    }

    /** Stores a gate with all its keys in gates.dat, as the add flow leaves one. */
    public static void storeGate(MyApplication app, String uid, String name, int color, int icon) {
        Gate gate = new Gate();
        gate.setUid(uid);
        gate.setName(name);
        gate.setColor(color);
        gate.setIconId(icon);
        gate.setIBeaconId(icon);
        gate.setRole("owner");
        gate.setDoorType("Open/Close");
        gate.setPin(new byte[16]);
        gate.setVerificationCode(new byte[16]);
        gate.setAdminGuestKey(new byte[16]);
        gate.setGuestKey(new byte[16]);
        gate.setServerKey(new byte[16]);
        Gate.gates.put(uid, gate);
        Gate.saveGates(app);
    }

    private Activity start(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        idle(200);
        return activity;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file.getPath());
    }
}
