/*
 * Robolectric tests that start the app the way the launcher does and check where the splash screen
 * leads. With Bluetooth on, it shows the connect and demo buttons. With Bluetooth off, it asks to
 * enable it and either closes on refusal or goes on to MainActivity with the saved device. With no
 * adapter, it toasts and closes. Each test sets the shadow Bluetooth state and preferences before
 * driving the lifecycle, because the splash reads them when it is created.
 */
package com.telbedor.turbocommander;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Start (job 1) and settings (job 6). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Opens what the launcher names, as Android does at the app's start. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Resolving the launcher intent, rather than naming SplashActivity, checks which activity
        // the manifest really marks for launch; setPackage limits the lookup to this app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity, failing
        // the test early.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Only the controller is built here; no lifecycle method runs until the caller calls
        // setup() or create().
        return Robolectric.buildActivity(cls, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    static void enableBluetooth() {
        // Without this the adapter reads as off and the splash asks to enable Bluetooth, which is
        // the path bluetoothOffAsksToEnableAndRefusalCloses depends on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void launcherOpensSplashWithBothButtons() throws Exception {
        enableBluetooth();
        Activity splash = launch().setup().get();

        assertTrue(splash instanceof SplashActivity);
        assertFalse(splash.isFinishing());
        Button demo = splash.findViewById(R.id.button_demo);
        assertEquals("Connect", ((Button) splash.findViewById(R.id.button_connect)).getText().toString());
        assertTrue(splash.findViewById(R.id.button_connect).hasOnClickListeners());
        demo.performClick();
        assertEquals(DemoActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalCloses() throws Exception {
        // Bluetooth is left off here, so the splash starts the enable request for a result rather
        // than a plain activity.
        Activity splash = launch().setup().get();

        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(splash.isFinishing());

        // RESULT_CANCELED plays the user refusing the enable dialog; the splash must then toast
        // and finish.
        shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(splash.getString(R.string.bt_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bluetoothEnabledOnRequestCarriesOn() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes at once, so both values are stored before the splash reads them during
        // setup().
        prefs.edit().putBoolean("pref_connect_automatically", true).putString("pref_bluetooth_dev", "00:11:22:33:44:55").commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The saved address is made a bonded device; the test expects it to reach MainActivity
        // unchanged as an extra.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        Activity splash = launch().setup().get();
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;

        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", next.getStringExtra(MainActivity.BLUETOOTH_DEVICE_ADDRESS));
    }

    @Test
    public void noAdapterToastsAndCloses() throws Exception {
        // With Bluetooth unsupported, the shadow reports no default adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Robolectric runs onStart even after finish(), so the controller stops after create().
        Activity splash = launch().create().get();

        assertEquals(splash.getString(R.string.bt_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void settingsItemOpensTheThreePreferences() throws Exception {
        enableBluetooth();
        Activity splash = launch().setup().get();
        // The test never writes pref_units, so the value "1" shows that starting the app stores
        // the preference defaults.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(splash).getString("pref_units", null));

        shadowOf(splash).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The settings screen is built from the very intent the menu item started, so any extras
        // it carries reach SettingsActivity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListPreference units = (ListPreference) settings.findPreference("pref_units");
        assertEquals("1", units.getValue());
        assertEquals("Follow controller", units.getEntry().toString());
        // The stored value "1" maps to the first entry, "Follow controller", of three choices.
        assertArrayEquals(new CharSequence[] {"1", "2", "3"}, units.getEntryValues());
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_keep_screen_on")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_connect_automatically")).isChecked());
    }
}
