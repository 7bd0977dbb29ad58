package com.telbedor.turbocommander;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Live connection (job 9), its errors (10), Disconnect (11) and the service (12). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * The one socket Robolectric returns for the device, shared by the test and the connection
     * thread, so anything set on it here is what the app meets.
     */
    private BluetoothSocket socket;
    /**
     * Null unless startController ran; tearDown closes it only then.
     */
    private ControllerStandIn controller;
    /**
     * Set by openMain; tearDown takes the activity down through it, and skips that when the test
     * never opened one.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws IOException {
        StartTest.enableBluetooth();
        ConnectTest.pair(ConnectTest.ADDRESS);
        // Robolectric hands every device this one socket.
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ConnectTest.ADDRESS)
                .createRfcommSocketToServiceRecord(BluetoothConnectionThread.TURBO_UUID);
    }

    @After
    public void tearDown() throws IOException {
        if (main != null) {
            // Unbound, the service shuts itself down 2 s later and its receivers go with it.
            main.pause().stop().destroy();
            // Three seconds of looper time covers the two-second shutdown delay with room to
            // spare.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        if (controller != null) {
            controller.close();
        }
    }

    /** A controller with charge pressure, reading 60 krpm and 25 psi of charge. */
    private void startController() {
        StreamData data = ReadingRulesTest.data();
        controller = new ControllerStandIn(shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder(), 1, 2, 3, "test build",
                ReadingRulesTest.info(128, 0), data);
        controller.start();
    }

    /** Runs the main looper while the connection thread works in real time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, then one last check that fails the test
        // if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Broadcasts and view updates the thread posts to the main looper run only when the
            // looper is idled, so each round must idle it or the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Connects through the splash screen's Connect button with the saved paired device. */
    private MainActivity openMain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_bluetooth_dev", ConnectTest.ADDRESS).commit();
        Activity splash = StartTest.launch().setup().get();
        splash.findViewById(R.id.button_connect).performClick();
        // Built from the intent the splash screen started, so MainActivity receives the device
        // address extra just as it does in use.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        return main.get();
    }

    private static CharSequence notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null before the service has posted; String.valueOf then turns the missing text into
        // "null" in the waitFor checks.
        Notification notification = shadowOf(manager).getNotification(DeviceConnectionService.FOREGROUND_ID);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static void assertBackToSplash(Activity main) {
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The flag keeps the reopened splash screen from connecting straight back, as ConnectTest
        // shows.
        assertTrue(splash.getBooleanExtra(SplashActivity.DISABLE_AUTO_CONNECT, false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void liveReadingsOnBothPages() throws Exception {
        startController();
        // Holding connect keeps the progress dialog up long enough to assert that it is showing.
        shadowOf(socket).blockConnect();
        MainActivity activity = openMain();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        shadowOf(socket).unblockConnect();
        waitFor(() -> !progress.isShowing());
        waitFor(() -> DemoTest.listText(activity).contains("Shaft speed=60.0 krpm"));
        assertTrue(DemoTest.listText(activity).contains("Charge=25.0 psi"));
        assertEquals("60.0 krpm", DemoTest.text(activity, R.id.shaftSpeedText));
        assertEquals("25.0 psi", DemoTest.text(activity, R.id.chargeText));
        assertEquals("Connected", notificationText().toString());

        // Units and keep screen on apply on this screen too, at once.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Units value 3 switches to metric: 25 psi shows as 172.4 kPa, 25 × 6.895 rounded to one
        // decimal.
        prefs.edit().putString("pref_units", "3").putBoolean("pref_keep_screen_on", true).commit();
        assertEquals("172.4 kPa", DemoTest.text(activity, R.id.chargeText));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Value 1 follows the controller, whose stream info here is not metric, so psi comes back.
        prefs.edit().putString("pref_units", "1").commit();
        assertEquals("25.0 psi", DemoTest.text(activity, R.id.chargeText));

        StreamData faster = ReadingRulesTest.data();
        // Halving the raw value from 32000 to 16000 doubles the shown speed from 60 to 120 krpm,
        // so the raw value acts as a period.
        faster.rawShaftSpeed = 16000;
        controller.setData(faster);
        waitFor(() -> DemoTest.text(activity, R.id.shaftSpeedText).equals("120.0 krpm"));

        // Back keeps the connection: the task only moves back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    private void assertErrorShownThenSplash(MainActivity activity, int message) throws Exception {
        // ProgressDialog is itself an AlertDialog, so it has to be excluded explicitly to wait for
        // the error dialog that replaces it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());

        // The neutral button acknowledges the error and leads back to the splash screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertBackToSplash(activity);
    }

    @Test
    public void failedOpenShowsItsMessage() throws Exception {
        // Closed and told to throw on connect, the socket fails the opening step, which gives the
        // opening message rather than the handshake one.
        socket.close();
        shadowOf(socket).setConnectException(new IOException("refused"));
        MainActivity activity = openMain();
        assertErrorShownThenSplash(activity, R.string.opening_error_msg);
        assertEquals("Disconnected", notificationText().toString());
    }

    @Test
    public void badHandshakeReplyShowsItsMessage() throws Exception {
        // The version request is answered with another command.
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {2, 0x02});
        assertErrorShownThenSplash(openMain(), R.string.connecting_error_msg);
    }

    @Test
    public void brokenStreamShowsItsMessage() throws Exception {
        startController();
        MainActivity activity = openMain();
        waitFor(() -> DemoTest.text(activity, R.id.shaftSpeedText).equals("60.0 krpm"));

        controller.close();
        assertErrorShownThenSplash(activity, R.string.connected_error_msg);
    }

    @Test
    public void disconnectItemStopsTheServiceAndReturnsToSplash() throws Exception {
        startController();
        MainActivity activity = openMain();
        waitFor(() -> "Connected".equals(String.valueOf(notificationText())));
        // Captured before the click so the service can still be checked after the activity has
        // finished.
        DeviceConnectionService service = activity.mService;

        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        assertBackToSplash(activity);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The connection state is NONE right after the click, while the notification switches to
        // Disconnected only once the looper runs.
        assertEquals(BluetoothConnectionThread.State.NONE, service.getConnectionState());
        waitFor(() -> "Disconnected".equals(String.valueOf(notificationText())));
    }

    @Test
    public void serviceShutsDownTwoSecondsAfterTheLastUnbind() {
        // Started directly, without MainActivity, so the service's own timing can be checked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceConnectionService.class)
                .putExtra(MainActivity.BLUETOOTH_DEVICE_ADDRESS, ConnectTest.ADDRESS);
        ServiceController<DeviceConnectionService> controller =
                Robolectric.buildService(DeviceConnectionService.class, intent).create().startCommand(0, 1);
        DeviceConnectionService service = controller.get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // Before any connection progress, the foreground notification reads Starting.
        assertEquals("Starting", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification reopens MainActivity for the device.
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reopen = shadowOf(shadowOf(manager).getNotification(DeviceConnectionService.FOREGROUND_ID)
                .contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(ConnectTest.ADDRESS, reopen.getStringExtra(MainActivity.BLUETOOTH_DEVICE_ADDRESS));

        // Bind then unbind starts the two-second countdown; rebinding one second in must cancel
        // it, as the three seconds that follow show.
        controller.bind().unbind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.rebind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(shadowOf(service).isStoppedBySelf());

        controller.unbind();
        // Counting from the final unbind, 1999 ms is not enough and one more millisecond is: the
        // stop falls exactly at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
