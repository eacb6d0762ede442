/*
 * Robolectric tests that drive the add-gate screens end to end through their buttons against a
 * gate installed with StandInGate, then check the list rows and Gate records that result. Each
 * test first empties Gate.gates and sets up location permissions, the Bluetooth LE feature and
 * high-accuracy location mode. Helpers find views inside the currently shown step fragment and
 * advance the main looper in virtual time, so waits poll rather than sleep.
 */
package com.evvovel.gatemate.AddGateMateSenario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvovel.gatemate.AddGateMateSenario.addcode.AddCodeFragment;
import com.evvovel.gatemate.AddGateMateSenario.readdata.ReadDataFragment;
import com.evvovel.gatemate.MainActivity;
import com.evvovel.gatemate.R;
import com.evvovel.gatemate.data.Gate;
import com.evvovel.gatemate.host.StandInGate;
import com.evvovel.gatemate.host.StandInPlayServices;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPlayServices.class)
public class AddGateTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * A valid code is 32 hex digits; the tests show that 31 digits, or a non-hex character, keep
     * Next disabled.
     */
    static final String CODE = "00112233445566778899AABBCCDDEEFF";
    static final byte[] PIN = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
            (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gate.gates is static and outlives each test, so it is cleared to keep earlier gates from
        // hiding the beacon or adding rows.
        Gate.gates.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @Test
    public void addButtonWalksSixStepsToNewRowAndGatesFile() {
        // The gate advertises beacon major 4247 and minor 7, which the saved gate must carry as
        // the strings "4247" and "7".
        StandInGate.install(ADDRESS, "GateMate", PIN).beacon(4247, 7, -55);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the main screen's startup work finish before the add button is pressed.
        idle(4000);
        main.findViewById(R.id.add_button).performClick();
        // The add screen is built from the intent the main screen started, so its result can be
        // fed back with receiveResult.
        Intent addIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddGateMateActivity add = Robolectric.buildActivity(AddGateMateActivity.class, addIntent).setup().get();

        scan(add);
        // The last character is not hexadecimal, so Next must stay disabled until the valid code
        // replaces it.
        EditText code = typeCode(add, "00112233445566778899AABBCCDDEEFG");
        assertFalse(view(add, AddCodeFragment.class, R.id.next_button).isEnabled());
        code.setText(CODE);
        view(add, AddCodeFragment.class, R.id.next_button).performClick();
        nameIconColour(add);

        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Robolectric does not pass results back on its own; handing over the add screen's result
        // is what lets the main screen add the row.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        ListView list = main.findViewById(R.id.list);
        // The new gate is expected in the list's last row.
        assertTrue(texts(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).contains("Garage"));

        // Clearing and reloading proves the gate was written to storage, not only kept in memory.
        Gate.gates.clear();
        Gate.loadGates(app);
        Gate gate = Gate.gates.get(ADDRESS);
        assertEquals("Garage", gate.getName());
        assertEquals(4, gate.getIconId());
        assertEquals(app.getResources().getColor(R.color.green), gate.getColor());
        assertEquals("4247", gate.getIbeaconMajor());
        assertEquals("7", gate.getIbeaconMinor());
        assertEquals("Gate Mate|GM200012|1.0", gate.getModel() + "|" + gate.getSerial() + "|" + gate.getFirmwareVersion());
        assertArrayEquals(PIN, gate.getPin());
        assertArrayEquals("null".getBytes(), gate.getServerKey());
    }

    @Test
    public void proGateHandsItsFourKeyBlocksToTheGate() {
        // Four distinct 16-byte blocks let each key be matched to its position, from 0x21 for the
        // verification code to 0x24 for the server key.
        byte[][] blocks = {fill(0x21), fill(0x22), fill(0x23), fill(0x24)};
        StandInGate.install(ADDRESS, "GateMate", PIN).info("Evvovel", "Gate Mate Pro", "GP1", "2.0")
                .beacon(4247, 9, -60).blocks(blocks);
        AddGateMateActivity add = Robolectric.buildActivity(AddGateMateActivity.class).setup().get();
        scan(add);
        typeCode(add, CODE);
        view(add, AddCodeFragment.class, R.id.next_button).performClick();
        // Pro gates add a read-data step whose button starts the read and is relabelled Next once
        // the blocks arrive.
        View read = view(add, ReadDataFragment.class, R.id.next_button);
        read.performClick();
        waitFor(() -> getText(read).equals(add.getString(R.string.next)));
        read.performClick();
        nameIconColour(add);

        Gate gate = Gate.gates.get(ADDRESS);
        assertEquals("Gate Mate Pro", gate.getModel());
        assertArrayEquals(blocks[0], gate.getVerificationCode());
        assertArrayEquals(blocks[1], gate.getAdminGuestKey());
        assertArrayEquals(blocks[2], gate.getGuestKey());
        assertArrayEquals(blocks[3], gate.getServerKey());
    }

    @Test
    public void beaconAlreadyAddedAsGateIsNotOffered() {
        // Same address as a gate already in Gate.gates, so the scan must neither connect to it nor
        // show Next.
        StandInGate gate = StandInGate.install(ADDRESS, "GateMate", PIN).beacon(4247, 7, -50);
        Gate.gates.put(ADDRESS, new Gate());
        AddGateMateActivity add = Robolectric.buildActivity(AddGateMateActivity.class).setup().get();
        view(add, BeaconScanFragment.class, R.id.next_button).performClick();
        // Ten virtual seconds gives the scan ample time to find the beacon.
        idle(10000);
        assertEquals(0, gate.connections());
        assertEquals(View.INVISIBLE, view(add, BeaconScanFragment.class, R.id.next_button).getVisibility());
        BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers();  // the manager outlives the test
        BeaconManager.getInstanceForApplication(app).unbind(add);
    }

    @Test
    public void changingAValidCodeTurnsNextOffAgain() {
        StandInGate.install(ADDRESS, "GateMate", PIN).beacon(4247, 7, -55);
        AddGateMateActivity add = Robolectric.buildActivity(AddGateMateActivity.class).setup().get();
        scan(add);
        EditText code = typeCode(add, CODE);
        assertTrue(view(add, AddCodeFragment.class, R.id.next_button).isEnabled());
        // Shortening to 31 digits, then adding a non-hex 32nd character, must each turn Next back
        // off.
        code.setText(CODE.substring(0, 31));
        assertFalse(view(add, AddCodeFragment.class, R.id.next_button).isEnabled());
        code.setText(CODE.substring(0, 31) + "G");
        assertFalse(view(add, AddCodeFragment.class, R.id.next_button).isEnabled());
    }

    @Test
    public void aNearerGateAlreadyAddedDoesNotHideTheNewOne() {
        // A stronger beacon (-40 against -70) already saved as a gate; the scan must pass over it
        // and still connect once to the weaker new gate.
        StandInGate.install("C0:FF:EE:00:00:09", "GateMate", PIN).beacon(4247, 3, -40);
        Gate.gates.put("C0:FF:EE:00:00:09", new Gate());
        StandInGate gate = StandInGate.install(ADDRESS, "GateMate", PIN).beacon(4247, 7, -70);
        AddGateMateActivity add = Robolectric.buildActivity(AddGateMateActivity.class).setup().get();
        scan(add);
        assertEquals(1, gate.connections());
    }

    @Test
    public void leavingBeforeAGateIsFoundStopsTheBeaconScan() {
        StandInGate.install(ADDRESS, "GateMate", PIN).beacon(4247, 7, -95); // too weak to be offered
        ActivityController<AddGateMateActivity> add = Robolectric.buildActivity(AddGateMateActivity.class).setup();
        view(add.get(), BeaconScanFragment.class, R.id.next_button).performClick();
        idle(5000);
        // Destroying the screen mid-scan must leave no LE scan callback registered.
        add.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void turningTheScreenAfterNamingStillSavesTheWholeGate() {
        StandInGate.install(ADDRESS, "GateMate", PIN).beacon(4247, 7, -55);
        ActivityController<AddGateMateActivity> add = Robolectric.buildActivity(AddGateMateActivity.class).setup();
        scan(add.get());
        typeCode(add.get(), CODE);
        view(add.get(), AddCodeFragment.class, R.id.next_button).performClick();
        name(add.get());
        // recreate rebuilds the activity as a rotation would, between the name and icon steps; the
        // saved gate must still carry the name, device info and beacon minor from before.
        iconColour(add.recreate().get());

        Gate gate = Gate.gates.get(ADDRESS);
        assertEquals("Garage|4|Gate Mate|GM200012|7", gate.getName() + "|" + gate.getIconId() + "|" + gate.getModel()
                + "|" + gate.getSerial() + "|" + gate.getIbeaconMinor());
        assertArrayEquals(PIN, gate.getPin());
    }

    @Test
    public void aProKeyStepThatFailsOffersTryAgainOnAFreshLink() {
        StandInGate gate = StandInGate.install(ADDRESS, "GateMate", PIN).info("Evvovel", "Gate Mate Pro", "GP1", "2.0")
                .beacon(4247, 9, -60);
        AddGateMateActivity add = Robolectric.buildActivity(AddGateMateActivity.class).setup().get();
        scan(add);
        // A code that does not match the gate makes the read step fail and relabel its button Try
        // again.
        typeCode(add, "FFEEDDCCBBAA99887766554433221100"); // not this gate's code
        view(add, AddCodeFragment.class, R.id.next_button).performClick();
        View read = view(add, ReadDataFragment.class, R.id.next_button);
        read.performClick();
        waitFor(() -> getText(read).equals(add.getString(R.string.try_again)));

        // the gate now refuses links with status 8 (connection timeout)
        shadowOf(gate.device()).setGattConnectionInterceptor(g -> new Handler(Looper.getMainLooper()).post(
                () -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED)));
        // Retrying while every link fails: the button must become visible again and every gatt
        // opened to the device must have been closed.
        read.performClick();
        waitFor(() -> read.getVisibility() == View.VISIBLE);
        for (BluetoothGatt link : shadowOf(gate.device()).getBluetoothGatts())
            assertTrue(shadowOf(link).isClosed());
    }

    /**
     * Presses the scan step's button to start, waits until it reads Next, presses it again to move
     * on, then lets the next step settle.
     */
    private static void scan(AddGateMateActivity add) {
        View start = view(add, BeaconScanFragment.class, R.id.next_button);
        start.performClick();
        waitFor(() -> getText(start).equals(add.getString(R.string.next)));
        start.performClick();
        idle(1000);
    }

    private static EditText typeCode(AddGateMateActivity add, String text) {
        // Switches the code step to manual entry before typing.
        view(add, AddCodeFragment.class, R.id.manual_code_button).performClick();
        EditText code = (EditText) view(add, AddCodeFragment.class, R.id.manual_code_edit_text);
        code.setText(text);
        return code;
    }

    private static void nameIconColour(AddGateMateActivity add) {
        name(add);
        iconColour(add);
    }

    private static void name(AddGateMateActivity add) {
        // A second of virtual time lets the step change finish so the name fragment's view exists
        // before it is looked up.
        idle(1000);
        ((EditText) view(add, NameInputFragment.class, R.id.edit_text_name)).setText("Garage");
        view(add, NameInputFragment.class, R.id.next_button).performClick();
    }

    private static void iconColour(AddGateMateActivity add) {
        idle(1000);
        view(add, IconPickerFragment.class, R.id.home_image).performClick();
        view(add, IconPickerFragment.class, R.id.next_button).performClick();
        idle(1000);
        view(add, ColorPickerFragment.class, R.id.green_circle).performClick();
        view(add, ColorPickerFragment.class, R.id.save_button).performClick();
    }

    private static View view(AddGateMateActivity add, Class<? extends Fragment> step, int id) {
        // Searches the attached fragments for a shown instance of the step class; one whose view
        // is gone does not count, and none found fails the test with the step's name.
        for (Fragment f : add.getSupportFragmentManager().getFragments())
            if (step.isInstance(f) && f.getView() != null) return f.getView().findViewById(id);
        throw new AssertionError(step.getSimpleName() + " is not shown");
    }

    private static String getText(View view) {
        return ((Button) view).getText().toString();
    }

    private static String texts(View view) {
        // Depth-first: a TextView gives its text plus "|", a ViewGroup the texts of its children
        // in order, any other view nothing; a group holding TextViews "A" and "B" yields "A|B|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private static byte[] fill(int value) {
        // Sixteen bytes, all equal to the value.
        byte[] b = new byte[16];
        java.util.Arrays.fill(b, (byte) value);
        return b;
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls up to 300 times with 100 ms of virtual time each, about 30 seconds in all, then
        // asserts so a timeout fails with the condition still false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) idle(100);
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long ms) {
        // Runs queued main-looper tasks as the virtual clock advances; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
