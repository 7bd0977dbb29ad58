/*
 * Shows live telemetry from a StreamProvider (the host activity) in a fixed set of text views and
 * progress bars. onActivityCreated registers this fragment as a listener. setStreamInfo then
 * chooses which views are visible from the features the device reports as enabled, and
 * onStreamData fills those views through a StreamFormatter. onStreamData does nothing until a
 * StreamInfo has been received. The views are looked up in onCreateView and the formatter is built
 * in onActivityCreated, so the listener callbacks rely on both having run first.
 */
package com.telbedor.turbocommander;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class InfoDisplayFragment extends Fragment implements StreamListener {

	// Stream info is set when the stream listener is notified
	private StreamInfo mStreamInfo;

	// UI Layout
	private TextView mInletTextView;
	private TextView mShaftSpeedTextView;
	private TextView mChargeTextView;
	private TextView mExhaustTextView;
	private TextView mCANTextView;
	private TextView mStepperTextView;
	private TextView mSolenoidTextView;
	private TextView mSafetyLimitTextView;
	private TextView mControlLoopTextView;

	private ProgressBar mCANProgress;
	private ProgressBar mStepperProgress;

	/**
	 * Created in onActivityCreated and holds the metric or imperial setting, so every pressure,
	 * temperature and speed string built here follows one unit choice.
	 */
	private StreamFormatter mFormatter;

	/**
	 * The host activity, kept so onDetach can remove this listener from the same provider it was
	 * added to.
	 */
	private StreamProvider mStreamProvider;

	// Keep a reference to the last stream data in case we change a piece of text
	private StreamData mLastStreamData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each view is cached once here; the update methods write to these references without null
		// checks.
		View v = inflater.inflate(R.layout.fragment_infodisplay, container, false);

		mInletTextView = (TextView) v.findViewById(R.id.inletText);
		mShaftSpeedTextView = (TextView) v.findViewById(R.id.shaftSpeedText);
		mChargeTextView = (TextView) v.findViewById(R.id.chargeText);
		mExhaustTextView = (TextView) v.findViewById(R.id.exhaustText);
		mCANTextView = (TextView) v.findViewById(R.id.canText);
		mStepperTextView = (TextView) v.findViewById(R.id.stepperText);
		mSolenoidTextView = (TextView) v.findViewById(R.id.solenoidText);
		mSafetyLimitTextView = (TextView) v.findViewById(R.id.safetyLimitText);
		mControlLoopTextView = (TextView) v.findViewById(R.id.controlLoopText);

		mCANProgress = (ProgressBar) v.findViewById(R.id.canProgress);
		mStepperProgress = (ProgressBar) v.findViewById(R.id.stepperProgress);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
		mFormatter = new StreamFormatter(activity);

		// The host activity must implement StreamProvider; otherwise this cast throws
		// ClassCastException.
		mStreamProvider = (StreamProvider) activity;
		mStreamProvider.addStreamListener(this);
	}

	@Override
	public void onDetach() {
		// Removing the listener stops the provider from calling into a fragment that no longer has
		// an activity.
		super.onDetach();

		// Unregister
		mStreamProvider.removeStreamListener(this);
	}

	/**
	 * If no data has arrived yet, mLastStreamData is null and onStreamData ignores it, so only the
	 * formatter's unit setting changes.
	 */
	@Override
	public void setDisplayMetric(boolean displayMetric) {
		// Update the formatter's unit setting
		mFormatter.setDisplayMetric(displayMetric);

		// Make sure we update any data being displayed on screen
		// by reloading the last stream data
		onStreamData(mLastStreamData);
	}

	@Override
	public void setStreamInfo(StreamInfo streamInfo) {
		// Update our local layout to hide disabled items
		mStreamInfo = streamInfo;

		// streamInfo must not be null. Views of enabled items are shown again, so a later
		// StreamInfo enabling a feature brings it back.
		if (!streamInfo.isCanEnabled()) {
			mCANTextView.setVisibility(View.GONE);
			mCANProgress.setVisibility(View.GONE);
		} else {
			mCANTextView.setVisibility(View.VISIBLE);
			mCANProgress.setVisibility(View.VISIBLE);
		}

		if (!streamInfo.isStepperEnabled()) {
			mStepperTextView.setVisibility(View.GONE);
			mStepperProgress.setVisibility(View.GONE);
		} else {
			mStepperTextView.setVisibility(View.VISIBLE);
			mStepperProgress.setVisibility(View.VISIBLE);
		}

		if (!streamInfo.isSolenoidEnabled()) {
			mSolenoidTextView.setVisibility(View.GONE);
		} else {
			mSolenoidTextView.setVisibility(View.VISIBLE);
		}

		// One box shows both charge pressure and ACT temperature, so it is hidden only when both
		// are disabled.
		if (!streamInfo.isChargePressureEnabled() && !streamInfo.isACTEnabled()) {
			mChargeTextView.setVisibility(View.GONE);
		} else {
			mChargeTextView.setVisibility(View.VISIBLE);
		}

		// The exhaust box is likewise shared by exhaust pressure and EGT and hides only when both
		// are off.
		if (!streamInfo.isExhaustPressureEnabled() && !streamInfo.isEGTEnabled()) {
			mExhaustTextView.setVisibility(View.GONE);
		} else {
			mExhaustTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The data is saved before the StreamInfo check, so samples that arrive early are still kept
	 * for a later setDisplayMetric.
	 */
	@Override
	public void onStreamData(StreamData streamData) {
		if (streamData != null) {

			// Save the last stream data in case we change a preference
			mLastStreamData = streamData;

			if (mStreamInfo != null) {

				// Update the shaft speed first
				mShaftSpeedTextView.setText(mFormatter.getShaftSpeedString(streamData, mStreamInfo));

				// Update the safety limit indicator
				if (streamData.isErrorFlagSet()) {
					mSafetyLimitTextView.setVisibility(View.VISIBLE);
				} else {
					mSafetyLimitTextView.setVisibility(View.GONE);
				}

				// Update the control loop field
				boolean isControlLoopActive = streamData.isControlLoopActive();
				// The control loop view is shown only while the loop is inactive, so it acts as an
				// indicator of that state.
				if (isControlLoopActive) {
					mControlLoopTextView.setVisibility(View.GONE);
				} else {
					mControlLoopTextView.setVisibility(View.VISIBLE);
				}

				// Update all the fields that multiplex into one box
				updateCanDisplay(streamData);
				updateStepperDisplay(streamData);
				updateSolenoidDisplay(streamData);
				updateInletDisplay(streamData);
				updateChargeDisplay(streamData);
				updateExhaustDisplay(streamData);
			}
		}
	}

	/**
	 * When both parts are disabled, the text is left unchanged; setStreamInfo has already hidden
	 * the view in that case.
	 */
	private void updateChargeDisplay(StreamData streamData) {
		String chargePressString = null;
		if (mStreamInfo.isChargePressureEnabled()) {
			double chargePress = streamData.getChargePressurePSI(mStreamInfo);
			chargePressString = mFormatter.getPressureString(chargePress);
		}
		String actTempString = null;
		if (mStreamInfo.isACTEnabled()) {
			actTempString = mFormatter.getTemperatureString(streamData, mStreamInfo,
					StreamData.TC_ACT, streamData.isACTErrorSet());
		}
		if (chargePressString != null || actTempString != null) {
			chargePressString = getPressureTemperatureString(chargePressString, actTempString);
			mChargeTextView.setText(chargePressString);
		}
	}

	private void updateExhaustDisplay(StreamData streamData) {
		String exhaustPressString = null;
		if (mStreamInfo.isExhaustPressureEnabled()) {
			double eboostPress = streamData.getExhaustPressurePSI(mStreamInfo);
			exhaustPressString = mFormatter.getPressureString(eboostPress);
		}
		String egtTempString = null;
		if (mStreamInfo.isEGTEnabled()) {
			egtTempString = mFormatter.getTemperatureString(streamData, mStreamInfo,
					StreamData.TC_EGT, streamData.isEGTErrorSet());
		}
		if (exhaustPressString != null || egtTempString != null) {
			exhaustPressString = getPressureTemperatureString(exhaustPressString, egtTempString);
			mExhaustTextView.setText(exhaustPressString);
		}
	}

	/**
	 * The barometer string is always included, and temperature and MAF are added when enabled. For
	 * example, with barometer B, temperature T and MAF disabled, the inner call returns T and the
	 * outer call formats B and T together. With neither temperature nor MAF, the result is just B.
	 */
	private void updateInletDisplay(StreamData streamData) {
		// Compile all the inlet related fields
		// Disabled fields stay null
		String baroString = mFormatter.getBarometerString(streamData);

		String tempString = null;
		if (mStreamInfo.isInletEnabled()) {
			tempString = mFormatter.getTemperatureString(streamData, mStreamInfo,
					StreamData.TC_INLET, streamData.isInletErrorSet());
		}
		String mafString = null;
		if (mStreamInfo.isMAFEnabled()) {
			mafString = mFormatter.getMAFString(streamData, mStreamInfo);
		}
		String inletString;
		if (tempString != null || mafString != null) {
			String inletAirString = getPressureTemperatureString(tempString, mafString);
			inletString = getPressureTemperatureString(baroString, inletAirString);
		} else {
			inletString = getPressureTemperatureString(baroString, null);
		}
		mInletTextView.setText(inletString);
	}

	/**
	 * Combines two optional strings. Both present gives the resource format filled with both, one
	 * present gives that one alone, and neither gives "". Any two strings can be joined this way,
	 * for example temperature and MAF.
	 */
	private String getPressureTemperatureString(String pressureString, String temperatureString) {
		String result;
		if (pressureString != null && temperatureString != null) {
			String format = getString(R.string.display_pressure_temperature_format);
			result = String.format(format, pressureString, temperatureString);
		} else if (pressureString == null) {
			if (temperatureString != null) {
				result = temperatureString;
			} else {
				result = "";
			}
		} else {
			result = pressureString;
		}
		return result;
	}

	private void updateCanDisplay(StreamData streamData) {
		// The CAN is special. It can multiplex the following to the same text output
		// Error
		// Exhaust brake
		// Cruise mode
		// Percent 0 - 100
		if (mStreamInfo.isCanEnabled()) {

			double canPercent = streamData.getCanPercent(mStreamInfo);
			// The bar is clamped to 0–100, and the cast truncates. For example, 42.7 gives 42, 120
			// gives 100 and -5 gives 0. A NaN value fails both comparisons and also gives 0.
			if (0 <= canPercent && canPercent <= 100) {
				mCANProgress.setProgress((int) canPercent);
			} else if (canPercent > 100) {
				mCANProgress.setProgress(100);
			} else {
				// Don't allow negative numbers
				mCANProgress.setProgress(0);
			}

			// Only one message is shown, checked in this order: actuator error, exhaust brake
			// (when enabled), cruise (when enabled), then the percentage. Each branch returns
			// after setting the text.
			if (streamData.isCanActuatorErrorSet()) {

				mCANTextView.setText(getString(R.string.display_can_format_error));
				return;

			} else if (mStreamInfo.isCanExhaustBrakeEnabled() && streamData.isExhaustBrakeActive()) {

				mCANTextView.setText(getString(R.string.display_can_format_exhaust_brake));
				return;

			} else if (mStreamInfo.isCanCruiseModeEnabled() && streamData.isCanCruiseModeActive()) {

				mCANTextView.setText(getString(R.string.display_can_format_cruise));
				return;

			} else if (0 <= canPercent && canPercent <= 100) {

				String format = getString(R.string.display_can_format);
				// The format receives the unclamped double, so it needs a floating-point specifier
				// such as %f; an integer specifier would throw IllegalFormatConversionException.
				mCANTextView.setText(String.format(format, canPercent));
				return;

			} else {
				// Reached when the percentage is outside 0–100 or NaN and no earlier condition
				// matched. For example, 130 with no error, brake or cruise shows the exhaust brake
				// text while the bar sits at 100.
				mCANTextView.setText(getString(R.string.display_can_format_exhaust_brake));
				return;
			}
		}
	}

	/**
	 * Uses the same priority order and clamping as updateCanDisplay, but with the stepper's own
	 * error, brake and cruise flags.
	 */
	private void updateStepperDisplay(StreamData streamData) {
		// The stepper is special. It can multiplex the following to the same text output
		// Error
		// Exhaust brake
		// Cruise mode
		// Percent 0 - 100
		if (mStreamInfo.isStepperEnabled()) {

			double stepperPercent = streamData.getStepperPercent(mStreamInfo);
			if (0 <= stepperPercent && stepperPercent <= 100) {
				mStepperProgress.setProgress((int) stepperPercent);
			} else if (stepperPercent > 100) {
				mStepperProgress.setProgress(100);
			} else {
				// Don't allow negative numbers
				mStepperProgress.setProgress(0);
			}

			if (streamData.isStepperErrorSet()) {

				mStepperTextView.setText(getString(R.string.display_stepper_format_error));
				return;

			} else if (mStreamInfo.isStepperExhaustBrakeEnabled() && streamData.isExhaustBrakeActive()) {

				mStepperTextView.setText(getString(R.string.display_stepper_format_exhaust_brake));
				return;

			} else if (mStreamInfo.isStepperCruiseModeEnabled() && streamData.isStepperCruiseModeActive()) {

				mStepperTextView.setText(getString(R.string.display_stepper_format_cruise));
				return;

			} else if (0 <= stepperPercent && stepperPercent <= 100) {

				String format = getString(R.string.display_stepper_format);
				// As with the CAN text, the raw double is passed to the format.
				mStepperTextView.setText(String.format(format, stepperPercent));
				return;

			} else {
				mStepperTextView.setText(getString(R.string.display_stepper_format_exhaust_brake));
				return;
			}
		}
	}

	/**
	 * Nothing is written when the solenoid is disabled. Otherwise the formatter's solenoid string
	 * is inserted into the display format.
	 */
	private void updateSolenoidDisplay(StreamData streamData) {
		if (mStreamInfo.isSolenoidEnabled()) {

			String solenoidString = mFormatter.getSolenoidString(streamData, mStreamInfo);

			String solenoidText = String.format(getString(R.string.display_solenoid_format),
					solenoidString);
			mSolenoidTextView.setText(solenoidText);
		}
	}
}
