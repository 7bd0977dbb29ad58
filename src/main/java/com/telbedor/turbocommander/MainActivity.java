/*
 * Runs the screen shown while a Bluetooth device link is live. It reads a device address from its
 * launch intent, starts and binds DeviceConnectionService, and shows a spinner until a CONNECTED
 * state arrives. Connection-state and data local broadcasts are relayed to registered
 * StreamListeners, together with stream info fetched from the bound service. A units preference
 * decides whether listeners show metric, imperial or the controller's own units, and a two-page
 * ViewPager hosts the list and display fragments. State broadcasts are ignored until
 * onServiceConnected sets mBluetoothStarted.
 */
package com.telbedor.turbocommander;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the StreamProvider for listeners: each one added gets the current units and stream info
 * at once, then every later data broadcast.
 */
public class MainActivity extends Activity implements StreamProvider {

  /**
   * Extra key used both on the launch intent and on the intent passed to the service.
   */
  public static final String BLUETOOTH_DEVICE_ADDRESS = "device_address";

  /**
   * True from onServiceConnected until unbind or onServiceDisconnected; mService is only used
   * while this is true.
   */
  boolean mBound = false;

  DeviceConnectionService mService;

  private BluetoothDevice mDevice;
  private ProgressDialog progressDialog;

  /**
   * Gates mMessageReceiver: state broadcasts that arrive before the service is bound are dropped.
   */
  private boolean mBluetoothStarted;
  /**
   * Tells bluetoothDisconnected whether the connecting spinner is still up and must be dismissed.
   */
  private boolean mBluetoothConnected;

  /**
   * True when the units preference is 1, so units come from mStreamInfo instead of mDisplayMetric.
   */
  private boolean mUseControllerSettings;
  private boolean mDisplayMetric;
  /**
   * Fetched lazily from the service on the first data broadcast and cleared on unbind, so it is
   * fetched again after a rebind.
   */
  private StreamInfo mStreamInfo;
  private List<StreamListener> streamListenerList = new LinkedList<StreamListener>();

  /**
   * Mirrors whether FLAG_KEEP_SCREEN_ON is currently set on the window.
   */
  private boolean keepScreenOn;

  private ServiceConnection mConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
          // We've bound to DeviceConnectionService, cast the IBinder and get the service instance
          DeviceConnectionService.LocalBinder binder = (DeviceConnectionService.LocalBinder) service;
          mService = binder.getService();
          mBound = true;

          // A service that is already CONNECTED or CONNECTING is left running; only an idle or
          // failed one is reset and pointed at mDevice.
          BluetoothConnectionThread.State state = mService.getConnectionState();
          if (state == BluetoothConnectionThread.State.CONNECTED) {
            mBluetoothStarted = true;
            bluetoothConnected();
          } else if (state == BluetoothConnectionThread.State.CONNECTING) {
            mBluetoothStarted = true;
          } else {
            //Not connected or connecting: call disconnect to clear any previous connection
            //and start connecting to the device that's selected now.
            mService.disconnect();
            mBluetoothStarted = true;
            mService.connect(mDevice);
          }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
          mBound = false;
          mStreamInfo = null;
      }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(getFragmentManager());
    ViewPager pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);

    // Both receivers are registered before any address check, and onDestroy always unregisters
    // them, even when the activity falls back to the splash screen.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter(BluetoothConnectionThread.ACTION_STATE_CHANGED));

    LocalBroadcastManager.getInstance(this).registerReceiver(mDataReceiver,
        new IntentFilter(BluetoothConnectionThread.ACTION_DATA));

    Intent intent = getIntent();
    String address = intent.getStringExtra(BLUETOOTH_DEVICE_ADDRESS);
    // With no usable address, no service, preference listener or spinner is set up; progressDialog
    // stays null.
    if ((address != null) && (!address.isEmpty())) {
      BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
      mDevice = bta.getRemoteDevice(address);

      Intent serviceIntent = new Intent(this, DeviceConnectionService.class);
      serviceIntent.putExtra(BLUETOOTH_DEVICE_ADDRESS, address);
      // Starting the service as well as binding keeps it running after unbind; backToSplash ends
      // it with stopSelf.
      this.startService(serviceIntent);
      bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      prefs.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
      updateDisplayMetric(prefs);
      keepScreenOn = false; //Start from the off state so updateKeepScreenOn only sets the flag when enabled.
      updateKeepScreenOn(prefs);

      progressDialog = new ProgressDialog(MainActivity.this);
      // Cannot be cancelled by the user; only bluetoothConnected or bluetoothDisconnected
      // dismisses it.
      progressDialog.setCancelable(false);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage(getString(R.string.progress_dialog_connecting));
      progressDialog.show();
    } else {
      backToSplash(false);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.action_settings:
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
        break;
      case R.id.action_disconnect:
        backToSplash(true);
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (mBound) {
      unbindService(mConnection);
      mBound = false;
      mStreamInfo = null;
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mDataReceiver);
  }

  /**
   * Stops the connection only when bound. An explicit disconnect or an error dialog passes true so
   * the splash screen does not reconnect at once.
   */
  private void backToSplash(boolean disableAutoConnect) {
    if (mBound) {
      mService.disconnect();
      mService.stopSelf();
    }
    Intent splashIntent = new Intent(this, SplashActivity.class);
    if (disableAutoConnect) {
      splashIntent.putExtra(SplashActivity.DISABLE_AUTO_CONNECT, true);
    }
    startActivity(splashIntent);
    finish();
  }

  private void setDisplayMetric(boolean metric) {
    for(StreamListener listener : streamListenerList) {
      listener.setDisplayMetric(metric);
    }
  }

  /**
   * Brings a late listener up to date. With preference 1 and no stream info yet, it gets no units
   * call here; it gets them once the first data broadcast loads mStreamInfo.
   */
  @Override
  public void addStreamListener(StreamListener listener) {
    streamListenerList.add(listener);
    if (mUseControllerSettings) {
      if (mStreamInfo != null) {
        listener.setDisplayMetric(mStreamInfo.isDisplayMetric());
      }
    } else {
      listener.setDisplayMetric(mDisplayMetric);
    }
    if (mStreamInfo != null) {
      listener.setStreamInfo(mStreamInfo);
    }
  }

  @Override
  public void removeStreamListener(StreamListener listener) {
    streamListenerList.remove(listener);
  }

  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Enum.valueOf throws if the extra is missing or names no State constant.
      String newStateString = intent.getStringExtra(BluetoothConnectionThread.NEW_STATE);
      BluetoothConnectionThread.State newState = BluetoothConnectionThread.State.valueOf(newStateString);
      if (mBluetoothStarted) {
        if (newState == BluetoothConnectionThread.State.CONNECTED) {
          bluetoothConnected();
        } else if (newState == BluetoothConnectionThread.State.DISCONNECTED) {
          String reasonString = intent.getStringExtra(BluetoothConnectionThread.REASON);
          BluetoothConnectionThread.DisconnectReason disconnectReason = null;
          if (reasonString != null) {
            disconnectReason = BluetoothConnectionThread.DisconnectReason.valueOf(reasonString);
          }
          bluetoothDisconnected(disconnectReason);
        } else if (newState == BluetoothConnectionThread.State.ERROR) {
          bluetoothDisconnected(null);
        }
      }
    }
  };

  private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Data is dropped until the service can supply stream info; the first broadcast that finds
      // it pushes units and info to every listener before the data.
      StreamData dataObj = intent.getParcelableExtra(BluetoothConnectionThread.DATA);
      if (mStreamInfo == null) {
        if (mBound) {
          mStreamInfo = mService.getStreamInfo();
        }
        if (mStreamInfo == null) {
          return;
        }
        if (mUseControllerSettings) {
          setDisplayMetric(mStreamInfo.isDisplayMetric());
        }
        for(StreamListener listener : streamListenerList) {
          listener.setStreamInfo(mStreamInfo);
        }
      }
      for(StreamListener listener : streamListenerList) {
        listener.onStreamData(dataObj);
      }
    }
  };

  private void bluetoothConnected() {
    mBluetoothConnected = true;
    progressDialog.dismiss();
  }

  /**
   * If no connection was ever made, the spinner is still up and is dismissed here. CANCEL shows no
   * dialog and the screen stays; every other reason, including null, shows a dialog.
   */
  private void bluetoothDisconnected(BluetoothConnectionThread.DisconnectReason reason) {
    if(!mBluetoothConnected) {
      progressDialog.dismiss();
    }
    mBluetoothConnected = false;

    String errorMessage = null;
    if (reason == BluetoothConnectionThread.DisconnectReason.CANCEL) {
      //No error message
    } else if (reason == BluetoothConnectionThread.DisconnectReason.OPENING_ERROR) {
      errorMessage = getString(R.string.opening_error_msg);
    } else if (reason == BluetoothConnectionThread.DisconnectReason.CONNECTING_ERROR) {
      errorMessage = getString(R.string.connecting_error_msg);
    } else if (reason == BluetoothConnectionThread.DisconnectReason.CONNECTED_ERROR) {
      errorMessage = getString(R.string.connected_error_msg);
    } else {
      errorMessage = getString(R.string.other_error_msg);
    }

    //Pop up an error dialog
    if (errorMessage != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
      builder.setMessage(errorMessage);
      builder.setNeutralButton(R.string.error_dialog_close, null); //Dismissing the dialog returns to the splash screen.
      AlertDialog dialog = builder.create();
      // Whether closed by its button or otherwise, the dialog returns to the splash screen with
      // auto-connect disabled.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            backToSplash(true);
        }
      });
      dialog.show();
    }
  }

  @Override
  public void onBackPressed() {
    // The back key sends the task to the background instead of finishing, so the activity and its
    // binding stay alive.
    moveTaskToBack(true);
  }

  /**
   * Any key change re-reads both settings; each update method tolerates an unchanged value.
   */
  SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          updateDisplayMetric(sharedPreferences);
          updateKeepScreenOn(sharedPreferences);
      }
  };

  /**
   * Touches the window only when the stored value differs from keepScreenOn, so repeated calls
   * with the same setting do nothing.
   */
  private void updateKeepScreenOn(SharedPreferences prefs) {
    boolean keepScreenOnValue = prefs.getBoolean("pref_keep_screen_on", false);
    if (keepScreenOnValue != keepScreenOn) {
      keepScreenOn = keepScreenOnValue;
      if (keepScreenOn) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  /**
   * Parses the units setting. Example: "3" gives metric, "2" imperial; a missing, non-numeric ("")
   * or out-of-range ("5") value falls back to 1, follow controller.
   */
  private void updateDisplayMetric(SharedPreferences prefs) {
    String prefValue = prefs.getString("pref_units", "");
    int preference = 1;
    try {
      preference = Integer.valueOf(prefValue);
    } catch (NumberFormatException nfe) {
      //Just ignore and use the default value
    }
    if (preference > 3 || preference < 1) {
      preference = 1;
    }

    if (preference == 1) { //Follow controller
      // mDisplayMetric is left as it was; listeners take the controller's units from the stream
      // info now, or once it arrives.
      mUseControllerSettings = true;
      if (mStreamInfo != null) {
        setDisplayMetric(mStreamInfo.isDisplayMetric());
      }
    } else if (preference == 2) { //Imperial
      mUseControllerSettings = false;
      mDisplayMetric = false;
      setDisplayMetric(false);
    } else { //Metric
      mUseControllerSettings = false;
      mDisplayMetric = true;
      setDisplayMetric(true);
    }
  }

  /**
   * Supplies exactly two pages: position 0 is the info list, any other position the info display.
   */
  private class CustomPagerAdapter extends FragmentPagerAdapter {
    public CustomPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      if (position == 0) {
        return new InfoListFragment();
      } else {
        return new InfoDisplayFragment();
      }
    }

    @Override
    public int getCount() {
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      if (position == 0) {
        return getText(R.string.info_list_title);
      } else {
        return getText(R.string.info_display_title);
      }
    }
  }

}
