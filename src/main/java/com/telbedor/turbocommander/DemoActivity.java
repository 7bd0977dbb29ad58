/*
 * Stands in for a live device connection by generating simulated stream data for registered
 * StreamListeners, while a ViewPager shows an info-list page and an info-display page. A fixed
 * StreamInfo is built once in onCreate. A Handler runnable produces one StreamData every 200 ms
 * between onResume and onPause, and derives each sample from the previous one with bounded random
 * steps. Shared preferences choose the unit system and the keep-screen-on flag, and a change
 * listener reapplies both. Units sent to listeners come from the StreamInfo in auto mode, or from
 * the preference otherwise.
 */
package com.telbedor.turbocommander;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class DemoActivity extends Activity implements StreamProvider {
    /**
     * Created on the UI thread in onCreate, so the data ticks and the listener callbacks run on
     * the main thread.
     */
    private Handler mHandler;

    /**
     * The list is walked on every data tick and on every unit change.
     */
    private List<StreamListener> streamListenerList = new LinkedList<>();

    /**
     * Holds the previous sample. It is null until the first tick, which makes doPeriodicStreamData
     * emit fixed starting values.
     */
    private StreamData mLastData;
    private StreamInfo mStreamInfo;
    private boolean keepScreenOn;
    /**
     * True in auto unit mode, where listeners take isDisplayMetric from mStreamInfo; when false,
     * mDisplayMetric holds the chosen units.
     */
    private boolean mUseControllerSettings;
    private boolean mDisplayMetric;

    private Random mRandom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The stream info is built before updateDisplayMetric below, so auto mode already has
        // units to apply.
        mRandom = new Random();
        createDemoStreamInfo();
        mHandler = new Handler();

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity
        CustomPagerAdapter adapter = new CustomPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
        updateDisplayMetric(sharedPref);
        // Starting from false means updateKeepScreenOn touches the window only when the preference
        // is true.
        keepScreenOn = false;
        updateKeepScreenOn(sharedPref);
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.demo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs one tick at once; the runnable then reposts itself every 200 ms until onPause
        // removes it.
        mStreamDataRunner.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Breaks the chain of self-posts, so data is produced only while the activity is resumed.
        mHandler.removeCallbacks(mStreamDataRunner);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Matches the registration made in onCreate.
        sharedPref.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    // SharedPreferences.OnSharedPreferenceChangeListener interface implementation
    SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Runs on every key change, not just the two it reads. updateKeepScreenOn ignores
            // unchanged values, but updateDisplayMetric sends the units to all listeners again
            // each time.
            updateDisplayMetric(prefs);
            updateKeepScreenOn(prefs);
        }
    };

    private void setDisplayMetric(boolean displayMetric) {
        for (StreamListener client : streamListenerList) {
            client.setDisplayMetric(displayMetric);
        }
    }

    @Override
    public void addStreamListener(StreamListener client) {
        streamListenerList.add(client);
        if (mUseControllerSettings) {
            if (mStreamInfo != null) {
                client.setDisplayMetric(mStreamInfo.isDisplayMetric());
            }
        } else {
            client.setDisplayMetric(mDisplayMetric);
        }
        if (mStreamInfo != null) {
            client.setStreamInfo(mStreamInfo);
        }
    }

    @Override
    public void removeStreamListener(StreamListener client) {
        streamListenerList.remove(client);
    }

    private void updateKeepScreenOn(SharedPreferences sharedPref) {
        boolean keepScreenOnSetting = sharedPref.getBoolean("pref_keep_screen_on", false);
        // The cached flag keeps the window flags from being set again when nothing changed.
        if (keepScreenOnSetting != keepScreenOn) {
            keepScreenOn = keepScreenOnSetting;
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void updateDisplayMetric(SharedPreferences sharedPref) {
        // The preference is a string: "1" means auto, "2" English and "3" metric. An empty or
        // non-numeric value becomes 1, and "5" is out of range and also falls back to 1.
        String unitsStr = sharedPref.getString("pref_units", "");
        int unitsSetting = 1;
        try {
            unitsSetting = Integer.valueOf(unitsStr);
        } catch (NumberFormatException nfe) {
            unitsSetting = 1;
       }

        if (unitsSetting > 3 || unitsSetting < 1) {
            // The unit setting didn't match any of the options, so fall back
            // to Auto mode.
            unitsSetting = 1;
        }

        // Auto mode gives current listeners the units of the stream info, when there is one.
        if (unitsSetting == 1) {
            // Auto units
            mUseControllerSettings = true;
            if (mStreamInfo != null) {
                setDisplayMetric(mStreamInfo.isDisplayMetric());
            }
        } else if (unitsSetting == 2) {
            // English units
            mUseControllerSettings = false;
            mDisplayMetric = false;
            setDisplayMetric(mDisplayMetric);
        } else {
            // Metric units
            mUseControllerSettings = false;
            mDisplayMetric = true;
            setDisplayMetric(mDisplayMetric);
        }
    }

    // Class to provide the ViewPager the fragments that will be displayed
    private class CustomPagerAdapter extends FragmentPagerAdapter {
        // Constructor
        public CustomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Determine the appropriate fragment to display
        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            // Page 0 is the info list and any other index is the display page; getCount limits the
            // index to 0 and 1.
            if (i == 0) {
                fragment = new InfoListFragment();
            } else {
                fragment = new InfoDisplayFragment();
            }
            return fragment;
        }

        // Return the number of fragments to display
        @Override
        public int getCount() {
            return 2;
        }

        // Return the title of the specified fragment
        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence titleStr;

            if (position == 0) {
                titleStr = getText(R.string.info_list_title);
            } else {
                titleStr = getText(R.string.info_display_title);
            }

            return titleStr;
        }
    }

    private void createDemoStreamInfo() {
        // The values are set directly. The extended/retracted positions and the CAN actuator
        // positions also bound the random walks in doPeriodicStreamData.
        mStreamInfo = new StreamInfo();

        mStreamInfo.fullyExtendedPosition = 15000;
        mStreamInfo.fullyRetractedPosition = 0;
        mStreamInfo.exhaustBrakePosition = 30000;
        mStreamInfo.shaftSpeedTimer = 32000000;
        mStreamInfo.shaftSpeedVanes = 1;
        mStreamInfo.mafTimer = 32000000;
        mStreamInfo.mafId = 1;
        mStreamInfo.chargePressureMin = -800 << 10;
        mStreamInfo.chargePressureMax = 7200 << 10;
        mStreamInfo.exhaustPressureMin = -800 << 10;
        mStreamInfo.exhaustPressureMax = 7200 << 10;
        mStreamInfo.gainRTD = 16;
        mStreamInfo.gainTC = new int[] {32, 32, 32};
        mStreamInfo.infoFlags = 0xFFFFFFFE;
        mStreamInfo.canActuatorExtendedPosition = 500;
        mStreamInfo.canActuatorRetractedPosition = 0;
        mStreamInfo.canActuatorExhaustBrakePosition = 1000;
        mStreamInfo.enableFlags = 0xFFFFFFFF;
        // Looks the MAF table up from mafId so the table matches the id set above.
        mStreamInfo.mafTable = MAFTableFactory.getMAFTableFromId(mStreamInfo.mafId);
    }

    Runnable mStreamDataRunner = new Runnable() {
        @Override
        public void run() {
            doPeriodicStreamData();
            mHandler.postDelayed(mStreamDataRunner, 200);
        }
    };

    private void doPeriodicStreamData() {
        // A new object is built each tick, and rawTC gets a new array, so the sample handed out
        // earlier is never changed afterwards.
        StreamData data = new StreamData();

        if (mLastData == null) {
            // First data, initialize to a default value
            data.packetCount = 0;
            data.motorPosition = 0;
            data.motorTarget = data.motorPosition;
            data.rawMAF = 65535;
            data.rawShaftSpeed = 65535;
            data.rawChargePressure = 6554;
            data.rawExhaustPressure = 6554;
            data.rawBarometerTemp = 0;
            data.rawBarometerPressure = 101325 << 2;
            data.rawRTD = 6694720;
            data.rawTC = new int[] {804565, 1600201, 152384};
            data.dataFlagsA = 0x10;
            data.dataFlagsB = 0x00;
            data.rawTPS = 0;
            data.rawAux = 0;
            data.canActuatorPosition = 0;
            data.canActuatorTarget = data.canActuatorPosition;
            data.canActuatorUnknown1 = 0;
            data.canActuatorUnknown2 = 0;
        } else {
            // Later samples increase packetCount, random-walk several fields within bounds, add
            // noise to two thermocouples and copy the rest.
            data.packetCount = mLastData.packetCount + 1;
            // The motor position steps by up to ±300 within 0..15000, and the target follows it
            // exactly.
            data.motorPosition = updateRandomly(mLastData.motorPosition, 300,
                    mStreamInfo.fullyRetractedPosition, mStreamInfo.fullyExtendedPosition);
            data.motorTarget = data.motorPosition;
            data.rawMAF = updateRandomly(mLastData.rawMAF, 1000, 2700,
                    65535);
            data.rawShaftSpeed = updateRandomly(mLastData.rawShaftSpeed, 1000, 19200,
                    65535);
            data.rawChargePressure = updateRandomly(mLastData.rawChargePressure, 1000, 6554,
                    19660);
            data.rawExhaustPressure = updateRandomly(mLastData.rawExhaustPressure, 1000, 6554,
                    32768);
            data.rawBarometerTemp = mLastData.rawBarometerTemp;
            data.rawBarometerPressure = mLastData.rawBarometerPressure;
            data.rawRTD = mLastData.rawRTD;
            data.rawTC = new int[3];
            // Gaussian noise with standard deviation 133832 is added around fixed centers, without
            // clamping.
            data.rawTC[0] = 804565 + (int)(mRandom.nextGaussian() * 133832.0);
            data.rawTC[1] = 1600201 + (int)(mRandom.nextGaussian() * 133832.0);
            data.rawTC[2] = mLastData.rawTC[2];

            // nextInt(10) == 0 occurs about once in ten ticks and then toggles bit 0 of
            // dataFlagsA.
            if (mRandom.nextInt(10) == 0) {
                data.dataFlagsA = (byte)(mLastData.dataFlagsA ^ 0x01);
            } else {
                data.dataFlagsA = mLastData.dataFlagsA;
            }
            data.dataFlagsB = mLastData.dataFlagsB;
            data.rawTPS = updateRandomly(mLastData.rawTPS, 1000, 0,
                    50000);
            data.rawAux = 0;

            data.canActuatorPosition = updateRandomly(mLastData.canActuatorPosition, 10,
                    mStreamInfo.canActuatorRetractedPosition, mStreamInfo.canActuatorExtendedPosition);
            data.canActuatorTarget = data.canActuatorPosition;
            data.canActuatorUnknown1 = mLastData.canActuatorUnknown1;
            data.canActuatorUnknown2 = mLastData.canActuatorUnknown2;
        }

        // Every listener receives the same object, which is then kept as mLastData for the next
        // tick.
        for (StreamListener client : streamListenerList) {
            client.onStreamData(data);
        }

        mLastData = data;
    }

    /**
     * Adds a uniform step in [-diff, diff] and clamps the result to [min, max]. For example,
     * last=100, diff=300, min=0, max=15000: nextInt(601) returning 50 gives a step of -250 and an
     * updated value of -150, which is clamped to 0.
     */
    int updateRandomly(int last, int diff, int min, int max) {
        int value;

        int rand_diff = mRandom.nextInt(diff*2 + 1) - diff;

        int updated = last + rand_diff;

        if (updated < min) {
            value = min;
        } else if (updated > max) {
            value = max;
        } else {
            value = updated;
        }

        return value;
    }
}
