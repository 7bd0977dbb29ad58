/*
 * Entry screen that makes sure the device has Bluetooth and that it is on. It then connects
 * straight to a saved paired device, lets the user choose one, or opens the demo. Connecting
 * starts MainActivity with the device address as an extra and finishes this screen. Enabling
 * Bluetooth goes through a system request whose answer arrives in onActivityResult, which resumes
 * the auto-connect check. mDisableAutoConnect is shared by onCreate, onSaveInstanceState and
 * checkAutoConnect, so the automatic connection is tried at most once per screen, including across
 * recreation, and a launcher can suppress it with the DISABLE_AUTO_CONNECT extra.
 */
package com.telbedor.turbocommander;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Set;

public class SplashActivity extends Activity implements View.OnClickListener,
		ConnectDeviceDialogFragment.ConnectDeviceDialogListener {
	/**
	 * Used both as an Intent extra by launchers and as the saved-state key for
	 * mDisableAutoConnect.
	 */
	public static final String DISABLE_AUTO_CONNECT = "disable_auto_connect";

	/**
	 * onActivityResult matches this request code to recognise the answer to the enable-Bluetooth
	 * request.
	 */
	private static final int REQUEST_ENABLE_BT = 100;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Once true, checkAutoConnect does nothing. It comes from the launching Intent or saved state,
	 * and checkAutoConnect sets it on its first run.
	 */
	private boolean mDisableAutoConnect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Get a reference to Bluetooth adapter we will be using
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter the device has no Bluetooth. Finishing inside onCreate means onStart,
		// which uses the adapter, is not run.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {
			Button connect = (Button) findViewById(R.id.button_connect);
			connect.setOnClickListener(this);

			Button demo = (Button) findViewById(R.id.button_demo);
			demo.setOnClickListener(this);

			// Initialize default settings
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

			// Check if we should disable auto connections
			mDisableAutoConnect = getIntent().getBooleanExtra(DISABLE_AUTO_CONNECT, false);

			// A saved value wins over the Intent extra, so after recreation an attempt already
			// made is not repeated.
			if (savedInstanceState != null) {
				mDisableAutoConnect = savedInstanceState.getBoolean(DISABLE_AUTO_CONNECT,
						mDisableAutoConnect);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(DISABLE_AUTO_CONNECT, mDisableAutoConnect);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Check that Bluetooth is available and enabled before using it
		if (checkBluetoothEnabled()) {
			checkAutoConnect();
		}
	}

	/**
	 * Returns true only when Bluetooth is already on. Otherwise it launches the system enable
	 * prompt and returns false, so callers must stop and rely on onActivityResult.
	 */
	public boolean checkBluetoothEnabled() {
		boolean btOK = true;

		if (!mBluetoothAdapter.isEnabled()) {
			btOK = false;

			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		return btOK;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes other than OK and CANCELED are ignored. Approval continues with
		// checkAutoConnect, not with any button action, so a Connect click that triggered the
		// prompt has to be repeated.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				checkAutoConnect();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.bt_disabled, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	/**
	 * Scans the bonded devices, comparing the saved address with String.equals, which is
	 * case-sensitive; an empty bonded set gives false.
	 */
	private boolean isPaired(String bluetooth_dev) {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			String address = device.getAddress();
			
			if (address.equals(bluetooth_dev)) {
				return true;
			}
		}
		
		return false;
	}

	private void checkAutoConnect() {
		// The flag is set before the preferences are read. A disabled preference, an empty address
		// or an unpaired device therefore still uses up the single attempt, and later onStart
		// calls skip it.
		if (!mDisableAutoConnect) {
			mDisableAutoConnect = true;
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean autoConnectPref = sharedPref.getBoolean("pref_connect_automatically", false);
			if (autoConnectPref) {
				// The "" default and the check below make a missing preference and an empty one
				// behave alike.
				String bluetooth_dev = sharedPref.getString("pref_bluetooth_dev", "");
				
				if ((bluetooth_dev != null ) && (!bluetooth_dev.equals(""))) {
					if (isPaired(bluetooth_dev)) {
						doConnect(bluetooth_dev);
					}
				}
			}
		}
	}
	
	/**
	 * Finishing removes this screen, so backing out of MainActivity does not return here.
	 */
	private void doConnect(String bluetooth_dev) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.BLUETOOTH_DEVICE_ADDRESS, bluetooth_dev);
		startActivity(intent);
		
		finish();
	}

	@Override
	public void onClick(View v) {
		Button connect = (Button) findViewById(R.id.button_connect);
		Button demo = (Button) findViewById(R.id.button_demo);

		// Buttons are matched by identity against fresh lookups of the same views.
		if (v == connect) {
			if (checkBluetoothEnabled()) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				String bluetooth_dev = sharedPref.getString("pref_bluetooth_dev", "");
				
				// A saved, paired address connects at once. A saved address that is no longer
				// paired falls through to the same chooser logic as having none saved.
				if ((bluetooth_dev != null ) && (!bluetooth_dev.equals(""))) {
					if (isPaired(bluetooth_dev)) {
						doConnect(bluetooth_dev);
					} else {
						Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
						// With nothing bonded the chooser would be empty, so the user is offered
						// the system Bluetooth settings to pair a device first.
						if (pairedDevices.size() == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(R.string.dialog_no_paired_devices)
									.setPositiveButton(R.string.button_pair, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											SplashActivity.this.startActivity(intent);
										}
									});
								builder.show();
						} else {
							// The user's choice comes back through onDeviceClick, which connects.
							DialogFragment dialog = new ConnectDeviceDialogFragment();
							dialog.show(getFragmentManager(), "device_connect");
						}
					}
				} else {
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					if (pairedDevices.size() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.dialog_no_paired_devices)
								.setPositiveButton(R.string.button_pair, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										SplashActivity.this.startActivity(intent);
									}
								});
						builder.show();
					} else {
						DialogFragment dialog = new ConnectDeviceDialogFragment();
						dialog.show(getFragmentManager(), "device_connect");
					}
				}
			}
		} else if (v == demo) {
			Intent intent = new Intent(this, DemoActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			result = true;
			
			break;
		default:
			result = super.onOptionsItemSelected(item);
			
			break;
		}
		
		return result;
	}

	@Override
	public void onDeviceClick(DialogFragment dialog, String device) {
		doConnect(device);
	}
}
