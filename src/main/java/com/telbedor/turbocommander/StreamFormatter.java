/*
 * Builds the display text for each live reading from a StreamData packet and its StreamInfo
 * calibration, using format patterns from the string resources of the given Context. The
 * StreamData conversions supply PSI, kPa and degrees C, and this class converts them to the chosen
 * units. mDisplayMetric stays false (imperial) until setDisplayMetric is called. Where an error
 * flag applies, its error text replaces the value. The stepper and CAN strings also check
 * exhaust-brake and cruise states before formatting a percentage.
 */
package com.telbedor.turbocommander;

import android.content.Context;

public class StreamFormatter {
	private Context mContext;
	/**
	 * Defaults to false, so values show in PSI, °F and lb/min until setDisplayMetric(true) is
	 * called.
	 */
	private boolean mDisplayMetric;
	
	public StreamFormatter(Context context) {
		mContext = context;
	}
	
	public void setDisplayMetric(boolean displayMetric) {
		mDisplayMetric = displayMetric;
	}

	public String getSafetyLimitString(StreamData streamData) {
		String errorStatus;

		boolean errorSet = streamData.isErrorFlagSet();
		if (errorSet) {
			errorStatus = mContext.getString(R.string.safety_error_set);
		} else {
			errorStatus = mContext.getString(R.string.safety_error_clear);
		}
		
		return errorStatus;
	}
	
	public String getShaftSpeedString(StreamData streamData, StreamInfo streamInfo) {
		double shaftSpeed = streamData.getShaftSpeed(streamInfo);
		
		return String.format(mContext.getString(R.string.shaft_speed_format), shaftSpeed);
	}
	
	public String getPressureString(double pressurePSI) {
		String pressureString;
		
		if (mDisplayMetric) {
			// 0.145037738 is PSI per kPa, so dividing converts to kPa: 14.5 PSI gives about 100
			// kPa.
			double pressureKPA = pressurePSI / 0.145037738;
			pressureString = String.format(mContext.getString(R.string.pressure_format_kpa), pressureKPA);
		} else {
			pressureString = String.format(mContext.getString(R.string.pressure_format_psi), pressurePSI);
		}
		
		return pressureString;
	}
	
	public String getBarometerString(StreamData streamData) {
		String pressureString;
		
		double pressureKPA = streamData.getBarometerKPA();
		if (mDisplayMetric) {
			pressureString = String.format(mContext.getString(R.string.pressure_format_kpa), pressureKPA);
		} else {
			// The barometer arrives in kPa, so the conversion runs the other way: 100 kPa gives
			// about 14.5 PSI.
			double pressurePSI = pressureKPA * 0.145037738;
			pressureString = String.format(mContext.getString(R.string.pressure_format_psi), pressurePSI);
		}
		
		return pressureString;
	}

	/**
	 * thermocoupleType is used as the rawTC index (StreamData.TC_ACT, TC_EGT or TC_INLET), and the
	 * caller passes the matching error flag.
	 */
	public String getTemperatureString(StreamData streamData, StreamInfo streamInfo, int thermocoupleType, boolean thermocoupleError) {
		String temperatureString;
		
		if (!thermocoupleError) {
			// Catches the ArithmeticException thrown for voltages outside the polynomial ranges,
			// and a bad index, showing the same error text as a set flag.
			try {
				double temperatureC = streamData.getTCdegC(streamInfo, thermocoupleType);
				if (mDisplayMetric) {
					temperatureString = String.format(mContext.getString(R.string.temperature_format_C), temperatureC);
				} else {
					// For example, 100 °C gives 100/5*9+32 = 212 °F.
					double temperatureF = temperatureC / 5.0 * 9.0 + 32.0;
					temperatureString = String.format(mContext.getString(R.string.temperature_format_F), temperatureF);
				}
			} catch (Exception e) {
				temperatureString = mContext.getString(R.string.temperature_error);
			}
		} else {
			temperatureString = mContext.getString(R.string.temperature_error);
		}
		
		return temperatureString;
	}

	public String getBoardTemperatureString(StreamData streamData, StreamInfo streamInfo) {
		String temperatureString;
		
		// Only the RTD error flag guards this reading; unlike getTemperatureString there is no try
		// around the conversion.
		boolean thermocoupleError = streamData.isRTDErrorSet();
		if (!thermocoupleError) {
			double temperatureC = streamData.getRTDTemperatureC(streamInfo);
			if (mDisplayMetric) {
				temperatureString = String.format(mContext.getString(R.string.temperature_format_C), temperatureC);
			} else {
				double temperatureF = temperatureC / 5.0 * 9.0 + 32.0;
				temperatureString = String.format(mContext.getString(R.string.temperature_format_F), temperatureF);
			}
		} else {
			temperatureString = mContext.getString(R.string.temperature_error);
		}
		
		return temperatureString;
	}

	public String getThrottlePositionString(StreamData streamData) {
		double throttlePositionPercent = streamData.getTPSPercent();
		
		return String.format(mContext.getString(R.string.throttle_position_format), throttlePositionPercent);
	}
	
	public String getAuxVoltageString(StreamData streamData) {
		double auxVoltage = streamData.getAuxVoltage();
		
		return String.format(mContext.getString(R.string.aux_voltage_format), auxVoltage);
	}

	public String getControlLoopString(StreamData streamData) {
		String isControlLoopRunningString;
		
		boolean isControlLoopRunning = streamData.isControlLoopActive();
		if (isControlLoopRunning) {
			isControlLoopRunningString = mContext.getString(R.string.control_loop_running);
		} else {
			isControlLoopRunningString = mContext.getString(R.string.control_loop_stopped);
		}
		
		return isControlLoopRunningString;
	}
	
	public String getMAFString(StreamData streamData, StreamInfo streamInfo) {
		String mafString;
		
		double mafFrequency = streamData.getMAFFrequency(streamInfo);
		// Without a MAF table the raw frequency is shown in Hz whatever the unit setting.
		if (streamInfo.mafTable == null) {
			mafString = String.format(mContext.getString(R.string.maf_format_hz), mafFrequency);
		} else {
			double lbPerMin = streamInfo.mafTable.getLbPerMin(mafFrequency);
			if (mDisplayMetric) {
				// 1 lb/min = 7.55987283 g/sec
				double gramsPerSec = lbPerMin * 7.55987283;
				// For example, 10 lb/min shows as about 75.6 g/s.
				mafString = String.format(mContext.getString(R.string.maf_format_gps), gramsPerSec);
			} else {
				mafString = String.format(mContext.getString(R.string.maf_format_lbmin), lbPerMin);
			}
		}
		
		return mafString;
	}
	
	public String getStepperString(StreamData streamData, StreamInfo streamInfo) {
		String stepperString;
		
		// Checks run in order: the error flag, then the exhaust brake (only when StreamInfo
		// enables it for the stepper), then the percentage.
		boolean isStepperError = streamData.isStepperErrorSet();
		if (isStepperError) {
			stepperString = mContext.getString(R.string.stepper_format_error);
		} else {
			if (streamInfo.isStepperExhaustBrakeEnabled() && streamData.isExhaustBrakeActive()) {
				stepperString = mContext.getString(R.string.stepper_format_exhaust_brake);
			} else {
				double stepperPercent = streamData.getStepperPercent(streamInfo);
				// A percentage outside 0..100 is shown with the exhaust-brake text rather than a
				// number. Equal end positions give 100, which shows as 100 percent.
				if ((stepperPercent >= 0.0) && (stepperPercent <= 100.0))  {
					// The cruise text needs both the StreamInfo setting and the packet's flag.
					if (streamInfo.isStepperCruiseModeEnabled() && streamData.isStepperCruiseModeActive()) {
						stepperString = String.format(mContext.getString(R.string.stepper_format_cruise), stepperPercent);
					} else {
						stepperString = String.format(mContext.getString(R.string.stepper_format), stepperPercent);
					}
				} else {
					stepperString = mContext.getString(R.string.stepper_format_exhaust_brake);
				}
			}
		}

		return stepperString;
	}

	public String getCanString(StreamData streamData, StreamInfo streamInfo) {
		String canString;
		
		// Same precedence as getStepperString, using the CAN actuator error, exhaust-brake and
		// cruise settings and flags.
		boolean isCanErrorSet = streamData.isCanActuatorErrorSet();
		if (isCanErrorSet) {
			canString = mContext.getString(R.string.can_format_error);
		} else {
			if (streamInfo.isCanExhaustBrakeEnabled() && streamData.isExhaustBrakeActive()) {
				canString = mContext.getString(R.string.can_format_exhaust_brake);
			} else {
				double canPercent = streamData.getCanPercent(streamInfo);
				if ((canPercent >= 0.0) && (canPercent <= 100.0))  {
					if (streamInfo.isCanCruiseModeEnabled() && streamData.isCanCruiseModeActive()) {
						canString = String.format(mContext.getString(R.string.can_format_cruise), canPercent);
					} else {
						canString = String.format(mContext.getString(R.string.can_format), canPercent);
					}
				} else {
					canString = mContext.getString(R.string.can_format_exhaust_brake);
				}
			}
		}
		
		return canString;
	}
	
	public String getSolenoidString(StreamData streamData, StreamInfo streamInfo) {
		String isSolenoidEngagedString;
		
	    // Cruise wording applies only when StreamInfo enables solenoid cruise and the packet flag
	    // is set. Otherwise the plain engaged or disengaged text is used.
	    boolean isSolenoidCruiseMode = streamInfo.isSolenoidCruiseModeEnabled() && streamData.isSolenoidCruiseModeActive();
		boolean isSolenoidEngaged = streamData.isSolenoidEngaged();
		if (isSolenoidCruiseMode) {
			if (isSolenoidEngaged) {
				isSolenoidEngagedString = mContext.getString(R.string.solenoid_engaged_with_cruise);
			} else {
				isSolenoidEngagedString = mContext.getString(R.string.solenoid_disengaged_with_cruise);
			}
		} else {
			if (isSolenoidEngaged) {
				isSolenoidEngagedString = mContext.getString(R.string.solenoid_engaged);
			} else {
				isSolenoidEngagedString = mContext.getString(R.string.solenoid_disengaged);
			}
		}
		
		return isSolenoidEngagedString;
	}
}
