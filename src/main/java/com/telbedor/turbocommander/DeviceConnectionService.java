package com.telbedor.turbocommander;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.telbedor.turbocommander.BluetoothConnectionThread.State;

/**
 * The connection service keeps a bluetooth connection open once a connection is established
 */
public class DeviceConnectionService extends Service {

	/**
	 * Both startForeground and every notify() use this id, so each update replaces the one
	 * foreground notification instead of adding a second one.
	 */
	public static final int FOREGROUND_ID = 100;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * The no-argument Handler uses the looper of the thread building the service, the main thread,
	 * so delayedShutdown runs there.
	 */
	private final Handler handler = new Handler();

	private BluetoothConnectionThread mConnection;

	private StreamInfo mStreamInfo;

	NotificationCompat.Builder mNotificationBuilder;

	public class LocalBinder extends Binder {
		DeviceConnectionService getService() {
			return DeviceConnectionService.this;
		}
	}

	@Override
	public void onCreate() {

		// Register to receive state messages from bluetooth connection
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(BluetoothConnectionThread.ACTION_STATE_CHANGED));

		LocalBroadcastManager.getInstance(this).registerReceiver(mStreamInfoReceiver,
				new IntentFilter(BluetoothConnectionThread.ACTION_STREAM_INFO));

		// Make a notification for starting this as a foreground service
		// Customize the look of the notification here
		mNotificationBuilder = new NotificationCompat.Builder(this);
		// The builder is kept so later updates change only the text or content intent and keep the
		// title, icon, priority and ongoing flag.
		mNotificationBuilder.setContentTitle(getText(R.string.notification_title))
				.setContentText(getText(R.string.notification_initial_text))
				.setWhen(System.currentTimeMillis()).setAutoCancel(false).setOngoing(true)
				.setPriority(Notification.PRIORITY_HIGH).setSmallIcon(R.drawable.ic_stat_notify);

		// With null, the activity intent carries a null device_address extra.
		Notification foregroundNotification = updateNotification(null);
		// Put a request in to make the notification foreground
		startForeground(FOREGROUND_ID, foregroundNotification);
	}

	@Override
	public void onDestroy() {
		// Unregister service as receivers
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		// Unregister before cancelling so no state broadcast updates the notification after the
		// service is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mStreamInfoReceiver);

		// Disconnect the bluetooth connection to avoid leaking resources
		if (mConnection != null) {
			mConnection.cancel();
			mConnection = null;
			mStreamInfo = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Stop the last shutdown
		cancelShutdown();

		// Get the device address from the intent
		String deviceAddress = intent.getStringExtra(MainActivity.BLUETOOTH_DEVICE_ADDRESS);

		// Update the notification if a device address was given
		if (deviceAddress != null) {
			Notification note = updateNotification(deviceAddress);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(FOREGROUND_ID, note);
		}

		// If this service is terminated, only restart with the last intent
		return START_NOT_STICKY | START_REDELIVER_INTENT;
	}

	/**
	 * Update the notification with a new device address
	 * 
	 * @param deviceAddress
	 *            the device address to put in the notification
	 * @return the notification for the device address
	 */
	private Notification updateNotification(String deviceAddress) {
		// An open activity intent
		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.putExtra(MainActivity.BLUETOOTH_DEVICE_ADDRESS, deviceAddress);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A fresh request code makes getActivity create a new PendingIntent. With flags 0, a
		// matching existing one would be returned with its old device_address extra.
		int requestID = (int) System.currentTimeMillis();
		PendingIntent pendIntent = PendingIntent.getActivity(this, requestID, mainIntent, 0);
		mNotificationBuilder.setContentIntent(pendIntent);

		// Mark this as a foreground service notification
		Notification note = mNotificationBuilder.build();
		// build() returns a new Notification each time, so this flag must be set again after every
		// build.
		note.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		return note;
	}

	private void updateNotificationText(CharSequence charSeq) {
		mNotificationBuilder.setContentText(charSeq);

		// Mark this as a foreground service notification
		Notification note = mNotificationBuilder.build();
		note.flags |= Notification.FLAG_FOREGROUND_SERVICE;

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(FOREGROUND_ID, note);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Stop the last shutdown
		cancelShutdown();

		// Return the binder to get this service back
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		// Stop the last shutdown
		cancelShutdown();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Plan on cleaning up this service if it doesn't get stopped
		handler.postDelayed(delayedShutdown, 2000);

		// Returning true makes later binds go through onRebind, which cancels the shutdown queued
		// here.
		return true;
	}

	/**
	 * Shuts down this service after a brief delay
	 */
	private Runnable delayedShutdown = new Runnable() {
		@Override
		public void run() {
			// stopSelf does not destroy the service while any client is still bound.
			stopSelf();
		}
	};

	/**
	 * Stops the last shutdown from being executed
	 */
	private void cancelShutdown() {
		// Removes every pending post of delayedShutdown, and does nothing if none is queued.
		handler.removeCallbacks(delayedShutdown);
	}

	/**
	 * Begin the Bluetooth connection thread for the device
	 * 
	 * @param device
	 *            the device to connect to
	 */
	public void connect(BluetoothDevice device) {

		// The stream info belonged to the old device, so it is cleared along with the old thread.
		if (mConnection != null) {
			// Cancel the connection if it's already going
			mConnection.cancel();
			mStreamInfo = null;
		}

		// Start a new connection thread for the device
		mConnection = new BluetoothConnectionThread(this, device);
		mConnection.start();
	}

	/**
	 * Disconnect the bluetooth connection
	 */
	public void disconnect() {
		if (mConnection != null) {
			mConnection.cancel();
			mConnection = null;
			mStreamInfo = null;
		}
	}

	/**
	 * @return the stream info or null if not yet initialized
	 */
	public StreamInfo getStreamInfo() {
		return mStreamInfo;
	}

	/**
	 * Gets the connection state of the connection thread
	 */
	public State getConnectionState() {
		if (mConnection != null) {
			// This is read straight from the thread's field, without synchronisation.
			return mConnection.state;
		} else {
			return State.NONE;
		}
	}

	/**
	 * Event receiver for local broadcasts. Updates the notification text when the connection
	 * state changes
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newStateString = intent
					.getStringExtra(BluetoothConnectionThread.NEW_STATE);

			// Convert the state name back to the enum
			State newState = State.valueOf(newStateString);

			if (newState == State.CONNECTING) {

				updateNotificationText(getText(R.string.notification_connecting_text));

			} else if (newState == State.CONNECTED) {

				updateNotificationText(getText(R.string.notification_connected_text));

			} else if (newState == State.DISCONNECTED) {

				updateNotificationText(getText(R.string.notification_disconnected_text));

			} else if (newState == State.ERROR) {

				updateNotificationText(getText(R.string.notification_error_text));

			}
		}
	};

	// Update the local copy of the stream info
	private BroadcastReceiver mStreamInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This is replaced on every broadcast and becomes null if the extra is absent.
			mStreamInfo = intent.getParcelableExtra(BluetoothConnectionThread.STREAM_INFO);
		}
	};
}
