/*
 * Opens DemoActivity the way a user does, through the splash screen's Demo button, and checks that
 * both pages fill with readings and that the units and keep-screen-on preferences take effect at
 * once. The static helpers listRows, listText and text turn list rows and display fields into
 * strings, and ConnectionTest and ReadingRulesTest use them too. Each preference change is
 * committed and read back straight away, with no looper idling in between, so the activity has to
 * react to the change itself.
 */
package com.telbedor.turbocommander;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Demo (job 5), units (job 7) and keep screen on (job 8), from the splash screen's Demo button. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    /**
     * Kept so tearDown can destroy the activity; still null when a test failed before opening it.
     */
    private ActivityController<DemoActivity> demo;

    private DemoActivity openDemo() throws Exception {
        StartTest.enableBluetooth();
        Activity splash = StartTest.launch().setup().get();
        splash.findViewById(R.id.button_demo).performClick();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        demo = Robolectric.buildActivity(DemoActivity.class, intent).setup();
        // Runs one second of queued main-looper work so the pages hold values when the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return demo.get();
    }

    @After
    public void tearDown() {
        if (demo != null) {
            demo.pause().stop().destroy();
        }
    }

    /** The list page's rows, each as label=value. */
    static List<String> listRows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Asks the adapter for a fresh view per index instead of reading the list's children,
            // so rows count even when the list was never laid out.
            View row = adapter.getView(i, null, list);
            // Each row becomes label=value, as in "Shaft speed=60.0 krpm"; a two-line value keeps
            // its newline, as in "Charge=25.0 psi\n212 °F".
            rows.add(((TextView) row.findViewById(R.id.label)).getText() + "="
                    + ((TextView) row.findViewById(R.id.value)).getText());
        }
        return rows;
    }

    static String listText(Activity activity) {
        // The bracketed, comma-separated form suits contains checks and serves as a readable
        // failure message.
        return listRows(activity).toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void demoFillsBothPages() throws Exception {
        DemoActivity activity = openDemo();

        ListView list = activity.findViewById(android.R.id.list);
        // The demo's stream info enables every part, and its actuators have cruise mode, so the
        // throttle row shows too: all 13 rows, each with a value.
        assertEquals(13, list.getAdapter().getCount());
        for (int i = 0; i < 13; i++) {
            // Reads the adapter's items rather than the row views, and prints the whole list when
            // one item is empty.
            assertFalse(listText(activity), ((String) list.getAdapter().getItem(i)).isEmpty());
        }
        assertTrue(listText(activity).contains("Shaft speed="));
        assertTrue(text(activity, R.id.shaftSpeedText).endsWith("krpm"));
        assertTrue(text(activity, R.id.inletText).contains("kPa") || text(activity, R.id.inletText).contains("psi"));
        assertFalse(text(activity, R.id.canText).isEmpty());
        assertFalse(text(activity, R.id.stepperText).isEmpty());
        assertFalse(text(activity, R.id.solenoidText).isEmpty());
    }

    @Test
    public void unitsChangeAtOnce() throws Exception {
        DemoActivity activity = openDemo();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        prefs.edit().putString("pref_units", "3").commit();
        // The leading space keeps each check to a unit written after a number.
        assertTrue(listText(activity).contains(" kPa"));
        assertTrue(listText(activity).contains(" °C"));
        assertTrue(listText(activity).contains(" g/s"));
        assertTrue(text(activity, R.id.chargeText).contains(" kPa"));

        prefs.edit().putString("pref_units", "2").commit();
        assertTrue(listText(activity).contains(" psi"));
        assertTrue(listText(activity).contains(" °F"));
        assertTrue(listText(activity).contains(" lb/min"));
        assertFalse(listText(activity).contains(" kPa"));
        assertTrue(text(activity, R.id.chargeText).contains(" psi"));

        // Switching to metric first makes the change to 1 a real one, so the checks below show
        // that following the controller undoes metric rather than merely keeping psi from value 2.
        prefs.edit().putString("pref_units", "3").commit();
        // Follow controller: the demo's stream info is not metric.
        prefs.edit().putString("pref_units", "1").commit();
        assertTrue(listText(activity).contains(" psi"));
        assertFalse(listText(activity).contains(" kPa"));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFlag() throws Exception {
        DemoActivity activity = openDemo();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        prefs.edit().putBoolean("pref_keep_screen_on", true).commit();
        // The flag is checked right after commit, so the window has to be updated during the
        // preference change itself.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        prefs.edit().putBoolean("pref_keep_screen_on", false).commit();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
