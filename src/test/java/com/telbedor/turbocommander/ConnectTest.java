/*
 * Drives the splash screen under Robolectric to check when it opens MainActivity for a saved
 * Bluetooth device, when it stays put, and how the device choice dialog and the no-paired-devices
 * prompt behave. Each test writes pref_connect_automatically and pref_bluetooth_dev into the
 * default shared preferences, pairs fake devices with pair, launches the splash screen and then
 * inspects the next intent that screen started. assertOpensMainFor and
 * assertOpensBluetoothSettings hold the two expected outcomes. openDeviceChoice clicks Connect and
 * fetches the dialog fragment by its tag, so the dialog tests can reach its list, checkbox and
 * buttons.
 */
package com.telbedor.turbocommander;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Auto-connect (job 2), the Connect button (job 3) and the device choice dialog (job 4). */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * ADDRESS is paired and saved in most tests; OTHER is a second device that, when paired alone,
     * leaves the saved address unpaired.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String OTHER = "66:77:88:99:AA:BB";

    /**
     * Robolectric gives each test a new application, so these preferences start empty;
     * uncheckedChoiceKeepsTheSavedAddress relies on that.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StartTest.enableBluetooth();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Pairs the given addresses, the first named "Turbo", the others "Phone". */
    static void pair(String... addresses) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // setBondedDevices replaces the whole bonded set, so each call to pair forgets the devices
        // of an earlier call, and a repeated address collapses into one entry.
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        for (String address : addresses) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // Only the first address is named Turbo, so pair(ADDRESS, OTHER) gives one Turbo and
            // one Phone, which the choice test tells apart by name.
            shadowOf(device).setName(address.equals(addresses[0]) ? "Turbo" : "Phone");
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    private static void assertOpensMainFor(Activity splash, String address) {
        // getNextStartedActivity removes the intent it returns, so a later call sees the next
        // start or null.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(address, next.getStringExtra(MainActivity.BLUETOOTH_DEVICE_ADDRESS));
        // Finishing means the splash screen gives way instead of staying under MainActivity.
        assertTrue(splash.isFinishing());
    }

    private static void assertOpensBluetoothSettings(Activity splash) {
        // Idles the main looper first so that a start posted from a dialog button's handler has
        // run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
    }

    /** The splash screen as MainActivity reopens it after a disconnect. */
    private static Activity toldNotToAutoConnect() {
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent().putExtra(SplashActivity.DISABLE_AUTO_CONNECT, true)).setup().get();
    }

    @Test
    public void autoConnectOpensMainForTheSavedPairedDevice() throws Exception {
        prefs.edit().putBoolean("pref_connect_automatically", true).putString("pref_bluetooth_dev", ADDRESS).commit();
        pair(ADDRESS);
        assertOpensMainFor(StartTest.launch().setup().get(), ADDRESS);

        // Told not to, or with the device no longer paired, the splash screen stays.
        Activity told = toldNotToAutoConnect();
        assertNull(shadowOf(told).getNextStartedActivity());
        // Pairing OTHER alone drops the saved address from the bonded set, so auto-connect finds
        // no paired match although both preferences are still set.
        pair(OTHER);
        Activity unpaired = StartTest.launch().setup().get();
        assertNull(shadowOf(unpaired).getNextStartedActivity());
        assertFalse(unpaired.isFinishing());
    }

    @Test
    public void connectButtonOpensTheSavedPairedDevice() throws Exception {
        prefs.edit().putString("pref_bluetooth_dev", ADDRESS).commit();
        pair(ADDRESS);
        Activity splash = StartTest.launch().setup().get();
        // Without pref_connect_automatically nothing starts at launch; only the click below does.
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.button_connect).performClick();
        assertOpensMainFor(splash, ADDRESS);
    }

    @Test
    public void connectButtonWithNoPairedDevicesOffersToPair() throws Exception {
        // No pair call here, so the bonded set is empty and Connect shows the prompt instead of
        // the device list, even with an address saved.
        prefs.edit().putString("pref_bluetooth_dev", ADDRESS).commit();
        Activity splash = StartTest.launch().setup().get();

        splash.findViewById(R.id.button_connect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.dialog_no_paired_devices),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpensBluetoothSettings(splash);
    }

    private ConnectDeviceDialogFragment openDeviceChoice(Activity splash) {
        splash.findViewById(R.id.button_connect).performClick();
        // The fragment is added through a transaction, so it can be found by its device_connect
        // tag only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        return (ConnectDeviceDialogFragment) splash.getFragmentManager().findFragmentByTag("device_connect");
    }

    @Test
    public void deviceChoiceListsPairedDevicesAndStoresTheChoice() throws Exception {
        prefs.edit().putBoolean("pref_connect_automatically", true).commit();
        pair(ADDRESS, OTHER);
        // A saved device that is no longer paired falls back to the choice, as none saved does.
        prefs.edit().putString("pref_bluetooth_dev", "12:34:56:78:9A:BC").commit();
        // Told not to auto-connect, the splash screen ignores the checked preference at launch,
        // which lets the dialog be opened with the box already checked.
        Activity splash = toldNotToAutoConnect();
        DialogFragment fragment = openDeviceChoice(splash);

        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ListView list = dialog.findViewById(R.id.deviceList);
        assertEquals(new HashSet<>(Arrays.asList("Turbo", "Phone")),
                new HashSet<>(Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1))));
        CheckBox autoConnect = dialog.findViewById(R.id.autoConnect);
        // The checkbox starts from the saved auto-connect preference.
        assertTrue(autoConnect.isChecked());

        // The rows come from a HashSet, so their order is not fixed: the Turbo index is looked up
        // as 0 or 1 rather than assumed.
        int turbo = "Turbo".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        list.performItemClick(null, turbo, turbo);
        // With the box checked, choosing a device stores both the auto-connect flag and the chosen
        // address.
        assertTrue(prefs.getBoolean("pref_connect_automatically", false));
        assertEquals(ADDRESS, prefs.getString("pref_bluetooth_dev", null));
        assertOpensMainFor(splash, ADDRESS);
    }

    @Test
    public void uncheckedChoiceKeepsTheSavedAddress() throws Exception {
        pair(ADDRESS);
        Activity splash = StartTest.launch().setup().get();
        ConnectDeviceDialogFragment fragment = openDeviceChoice(splash);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertFalse(((CheckBox) dialog.findViewById(R.id.autoConnect)).isChecked());

        ((ListView) dialog.findViewById(R.id.deviceList)).performItemClick(null, 0, 0);
        // The default of true makes this pass only if the key was written as false, not merely
        // left out.
        assertFalse(prefs.getBoolean("pref_connect_automatically", true));
        // Unchecked, the address is not stored, yet MainActivity still receives it through the
        // intent extra.
        assertFalse(prefs.contains("pref_bluetooth_dev"));
        assertOpensMainFor(splash, ADDRESS);
    }

    @Test
    public void deviceChoicePairButtonOpensBluetoothSettings() throws Exception {
        pair(ADDRESS);
        Activity splash = StartTest.launch().setup().get();
        AlertDialog dialog = (AlertDialog) openDeviceChoice(splash).getDialog();

        // The neutral button of the choice dialog is its pair action.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertOpensBluetoothSettings(splash);
    }
}
