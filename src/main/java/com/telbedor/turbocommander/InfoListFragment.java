/*
 * Shows a live list of labeled readings, one row per output the stream reports as enabled.
 * setStreamInfo builds the layout: it gives each DisplayLocation a row index, fills the label list
 * and pads the value list with empty strings to the same length. onStreamData then writes a
 * formatted string at each mapped index and tells the adapter to redraw. The host activity must
 * implement StreamProvider; the fragment registers as a listener in onActivityCreated and
 * unregisters in onDetach, and it keeps the last data so a layout or unit change can redraw at
 * once.
 */
package com.telbedor.turbocommander;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InfoListFragment extends Fragment implements AbsListView.OnItemClickListener, StreamListener {

    private AbsListView mListView;
    private CustomArrayAdapter mAdapter;
    /**
     * Row values. The adapter holds this same list object, so set() calls here appear on screen
     * after notifyDataSetChanged; once setStreamInfo has run it is as long as mLabelList.
     */
    private ArrayList<String> mValueList = new ArrayList<String>();
    /**
     * Row labels, index-aligned with mValueList and read by CustomArrayAdapter.getView.
     */
    private ArrayList<String> mLabelList = new ArrayList<String>();
    /**
     * Row index of each slot that is shown; onStreamData skips any slot missing from this map.
     */
    private HashMap<DisplayLocation, Integer> mListIndexes = new HashMap<DisplayLocation, Integer>();
    
    private StreamInfo mStreamInfo;
    /**
     * Most recent non-null data, replayed by setDisplayMetric and setStreamInfo; it stays null
     * until the first data arrives.
     */
    private StreamData mLastStreamData;
    private StreamFormatter mFormatter;
    
	private StreamProvider mStreamProvider;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public InfoListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_infolist, container, false);

        // The layout must hold an AbsListView with id android.R.id.list; otherwise the cast or the
        // next call throws.
        mListView = (AbsListView) v.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set the adapter
        final Activity activity = getActivity();
        
        // The formatter is built here because it needs the activity; setDisplayMetric and
        // onStreamData use it, so they depend on this having run.
        mFormatter = new StreamFormatter(activity);

        // Passing the live lists rather than copies lets setStreamInfo and onStreamData change the
        // rows in place.
        mAdapter = new CustomArrayAdapter(activity, mValueList, mLabelList);

        mListView.setAdapter(mAdapter);
        
        // Throws ClassCastException if the host activity does not implement StreamProvider.
        // Registering last means any callback finds the formatter and adapter already set up.
        mStreamProvider = (StreamProvider)activity;
        mStreamProvider.addStreamListener(this);
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
        
        // Unregistering stops the provider from calling into a fragment that is no longer
        // attached.
        mStreamProvider.removeStreamListener(this);
    }

    /**
     * Row clicks are received but have no effect.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Logical rows in the fixed order they are laid out; a slot's row number depends on how many
     * earlier slots are enabled.
     */
    private static enum DisplayLocation {
        SAFETY_LIMITS_LOC,
        STEPPER_LOC,
        CAN_ACTUATOR_LOC,
        SOLENOID_LOC,
        SHAFT_SPEED_LOC,
        CHARGE_INFO_LOC,
        EXHAUST_INFO_LOC,
        INLET_INFO_LOC,
        TPS_LOC,
        MAF_LOC,
        BOARD_TEMP_LOC,
        AUX_VOLTAGE_LOC,
        CONTROL_LOOP_LOC;
    }
    
    /**
     * The base ArrayAdapter puts each value into R.id.value of row_layout, and getView adds the
     * matching label to R.id.label.
     */
    private class CustomArrayAdapter extends ArrayAdapter<String> {
      private List<String> mLabels;
      
      public CustomArrayAdapter(Context context, List<String> values, List<String> labels) {
        super(context, R.layout.row_layout, R.id.value, values);
        mLabels = labels;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(R.id.label);
        // Gives a blank label if the label list is shorter than the value list, instead of going
        // out of range.
        final String label = (position < mLabels.size()) ? mLabels.get(position) : "";
        tv.setText(label);
        return view;
      }
    }
    
    /**
     * Switches the formatter's units, then replays the last data so every row shows the new units.
     * Before any data has arrived the replay returns at once.
     */
    @Override
    public void setDisplayMetric(boolean displayMetric) {
    	mFormatter.setDisplayMetric(displayMetric);
    	
    	// Cause immediate refresh of entire display
    	onStreamData(mLastStreamData);
    }

	@Override
	public void setStreamInfo(StreamInfo streamInfo) {
		// Rebuilds the whole layout from the reported capabilities; rows are numbered by a running
		// index in DisplayLocation order.
		mStreamInfo = streamInfo;
		
		// Create map from logical label to a list index.
		// The incoming StreamInfo will dictate which outputs are available.
		int index = 0;
		// Clearing all three first lets indexes restart at 0, so rows from an earlier StreamInfo
		// do not linger.
		mListIndexes.clear();
		mLabelList.clear();
		mValueList.clear();
        if (mStreamInfo.isSafetyLimitEnabled()) {
            mListIndexes.put(DisplayLocation.SAFETY_LIMITS_LOC, index);
            mLabelList.add(getString(R.string.safety_limits_label));
            ++index;
        } 
        if (mStreamInfo.isStepperEnabled()) {
            mListIndexes.put(DisplayLocation.STEPPER_LOC, index);
            mLabelList.add(getString(R.string.stepper_label)); 
            ++index;
        }
        if (mStreamInfo.isCanEnabled()) {
            mListIndexes.put(DisplayLocation.CAN_ACTUATOR_LOC, index);
            mLabelList.add(getString(R.string.can_actuator_label)); 
            ++index;
        }
        if (mStreamInfo.isSolenoidEnabled()) {
            mListIndexes.put(DisplayLocation.SOLENOID_LOC, index);
            mLabelList.add(getString(R.string.solenoid_label)); 
            ++index;
        }
        // Shaft speed has no enable check, so it is always shown.
        mListIndexes.put(DisplayLocation.SHAFT_SPEED_LOC, index);
        mLabelList.add(getString(R.string.shaft_speed_label));
        ++index;
        
        // Charge pressure and charge air temperature share one row, shown when either sensor is
        // enabled.
        if (mStreamInfo.isACTEnabled() || mStreamInfo.isChargePressureEnabled()) {
            mListIndexes.put(DisplayLocation.CHARGE_INFO_LOC, index);
            mLabelList.add(getString(R.string.charge_info_label));
            ++index;
        }
        if (mStreamInfo.isEGTEnabled() || mStreamInfo.isExhaustPressureEnabled()) {
            mListIndexes.put(DisplayLocation.EXHAUST_INFO_LOC, index);
            mLabelList.add(getString(R.string.exhaust_info_label));
            ++index;
        }
        mListIndexes.put(DisplayLocation.INLET_INFO_LOC, index);
        mLabelList.add(getString(R.string.inlet_info_label));
        ++index;
        
        // The throttle position row appears only when some enabled actuator also has its cruise
        // mode on.
        if ((mStreamInfo.isStepperEnabled() && mStreamInfo.isStepperCruiseModeEnabled()) ||
        	(mStreamInfo.isCanEnabled() && mStreamInfo.isCanCruiseModeEnabled()) ||
        	(mStreamInfo.isSolenoidEnabled() && mStreamInfo.isSolenoidCruiseModeEnabled())) {
            mListIndexes.put(DisplayLocation.TPS_LOC, index);
            mLabelList.add(getString(R.string.tps_label));
            ++index;
        }
        if (mStreamInfo.isMAFEnabled()) {
            mListIndexes.put(DisplayLocation.MAF_LOC, index);
            mLabelList.add(getString(R.string.maf_label));
            ++index;
        }
        // The last three rows are always shown. For example, with only the stepper enabled and no
        // optional sensors: stepper 0, shaft speed 1, inlet 2, board temp 3, aux voltage 4,
        // control loop 5, giving six rows.
        mListIndexes.put(DisplayLocation.BOARD_TEMP_LOC, index);
        mLabelList.add(getString(R.string.board_temp_label));
        ++index;
        mListIndexes.put(DisplayLocation.AUX_VOLTAGE_LOC, index);
        mLabelList.add(getString(R.string.aux_voltage_label));
        ++index;
        mListIndexes.put(DisplayLocation.CONTROL_LOOP_LOC, index);
        mLabelList.add(getString(R.string.control_loop_label));
        ++index;
        
        // Now that size is set, populate the list of values
        for (int i = 0; i < index; ++i) {
        	// Pads values to the label count so the set(index) calls in onStreamData stay in
        	// range; ArrayList.set past the size would throw.
        	mValueList.add("");
        }
        
        // Force display update
        onStreamData(mLastStreamData);
	}

    /**
     * Merges the optional pressure and temperature texts into one row value: the format string
     * when both exist, either one alone, or the empty-row string when both are null.
     */
    private String getPressureTemperatureString(String pressureString, String temperatureString) {
        String outputString;
        if (pressureString != null && temperatureString != null) {
            // Two values - put them together above and below the label.
            outputString = String.format(getString(R.string.list_pressure_temperature_format), pressureString, temperatureString);
        } else if (pressureString != null) {
            outputString = pressureString;
        } else if (temperatureString != null) {
            outputString = temperatureString;
        } else {
            outputString = getString(R.string.list_pressure_temperature_empty);
        }
        return outputString;
    }
	
	@Override
	public void onStreamData(StreamData streamData) {
		// A null update is ignored before it is stored, so replays keep using the previous data.
		if (streamData == null) return;
		
		// Data is kept even when no StreamInfo has arrived yet, so setStreamInfo can show it as
		// soon as the layout exists.
		mLastStreamData = streamData;

		if (mStreamInfo == null) return;

        Integer index;
        String pressureString;
        String temperatureString;
        
        // Each block writes only when its slot has a row; a null index means setStreamInfo left
        // that slot out.
        index = mListIndexes.get(DisplayLocation.SAFETY_LIMITS_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getSafetyLimitString(streamData));
        }

        index = mListIndexes.get(DisplayLocation.STEPPER_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getStepperString(streamData, mStreamInfo));
        }
        
        index = mListIndexes.get(DisplayLocation.CAN_ACTUATOR_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getCanString(streamData, mStreamInfo));
        }
        
        index = mListIndexes.get(DisplayLocation.SOLENOID_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getSolenoidString(streamData, mStreamInfo));
        }
        
        index = mListIndexes.get(DisplayLocation.SHAFT_SPEED_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getShaftSpeedString(streamData, mStreamInfo));
        }
        
        index = mListIndexes.get(DisplayLocation.CHARGE_INFO_LOC);
        if (index != null) {
            // Both parts are reset to null for each combined row so strings from an earlier row
            // never carry over.
            pressureString = null;
            if (mStreamInfo.isChargePressureEnabled()) {
                pressureString = mFormatter.getPressureString(streamData.getChargePressurePSI(mStreamInfo));
            }
            temperatureString = null;
            if (mStreamInfo.isACTEnabled()) {
                // Sensor index 0: charge air temperature
                temperatureString = mFormatter.getTemperatureString(streamData, mStreamInfo, StreamData.TC_ACT, streamData.isACTErrorSet());
            }
            mValueList.set(index, getPressureTemperatureString(pressureString, temperatureString));
        }

        index = mListIndexes.get(DisplayLocation.EXHAUST_INFO_LOC);
        if (index != null) {
            pressureString = null;
            if (mStreamInfo.isExhaustPressureEnabled()) {
                pressureString = mFormatter.getPressureString(streamData.getExhaustPressurePSI(mStreamInfo));
            }
            temperatureString = null;
            if (mStreamInfo.isEGTEnabled()) {
                // Sensor index 1: exhaust gas temperature
                temperatureString = mFormatter.getTemperatureString(streamData, mStreamInfo, StreamData.TC_EGT, streamData.isEGTErrorSet());
            }
            mValueList.set(index, getPressureTemperatureString(pressureString, temperatureString));
        }

        index = mListIndexes.get(DisplayLocation.INLET_INFO_LOC);
        if (index != null) {
            // The inlet row always takes the barometer string as its pressure part, while the
            // inlet temperature is added only when that sensor is enabled.
            pressureString = mFormatter.getBarometerString(streamData);
            temperatureString = null;
            if (mStreamInfo.isInletEnabled()) {
                // Sensor index 2: inlet temperature
                temperatureString = mFormatter.getTemperatureString(streamData, mStreamInfo, StreamData.TC_INLET, streamData.isInletErrorSet());
            }
            mValueList.set(index, getPressureTemperatureString(pressureString, temperatureString));
        }
        
        index = mListIndexes.get(DisplayLocation.TPS_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getThrottlePositionString(streamData));
        }
        
        index = mListIndexes.get(DisplayLocation.MAF_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getMAFString(streamData, mStreamInfo));
        }
        
        index = mListIndexes.get(DisplayLocation.BOARD_TEMP_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getBoardTemperatureString(streamData, mStreamInfo));
        }
        
        index = mListIndexes.get(DisplayLocation.AUX_VOLTAGE_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getAuxVoltageString(streamData));
        }
        
        index = mListIndexes.get(DisplayLocation.CONTROL_LOOP_LOC);
        if (index != null) {
            mValueList.set(index, mFormatter.getControlLoopString(streamData));
        }

        // One notify after all the writes redraws the list once per update instead of once per
        // row.
        mAdapter.notifyDataSetChanged();
	}

}
