/*
 * Holds one decoded telemetry packet and converts its raw counts into engineering units. The
 * byte[] constructor unpacks a fixed-layout packet of big-endian 16-bit fields, 24-bit fields and
 * flag bytes. The Parcel constructor and writeToParcel carry the same fields between components in
 * one fixed order. Conversions that depend on sensor setup take a StreamInfo for timers, gains,
 * pressure scales and actuator end positions, and the is... methods each test one bit of the two
 * flag bytes. Thermocouple voltages become degrees C through piecewise polynomials, which throw
 * outside their combined range.
 */
package com.telbedor.turbocommander;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

public class StreamData implements Parcelable {
	/**
	 * Indices into rawTC and StreamInfo.gainTC, passed to getTCdegC.
	 */
	public static final int TC_ACT = 0;
	public static final int TC_EGT = 1;
	public static final int TC_INLET = 2;
	
	/**
	 * Coefficients, lowest power first, as summed against powers of the millivolt value in
	 * getTCTemperatureC.
	 */
	private static final double[] TC_NEG_COEFFICIENTS = {
		0.000000000000E+00,
		2.5173462E+01,
		-1.1662878E+00,
		-1.0833638E+00,
		-8.9773540E-01,
		-3.7342377E-01,
		-8.6632643E-02,
		-1.0450598E-02,
		-5.1920577E-04};

	private static final double[] TC_POS_LOW_COEFFICIENTS = {
		0.000000000E+00,
		2.508355E+01,
		7.860106E-02,
		-2.503131E-01,
		8.315270E-02,
		-1.228034E-02,
		9.804036E-04,
		-4.413030E-05,
		1.057734E-06,
		-1.052755E-08};

	private static final double[] TC_POS_HIGH_COEFFICIENTS = {
		-1.318058E+02,
		4.830222E+01,
		-1.646031E+00,
		5.464731E-02,
		-9.650715E-04,
		8.802193E-06,
		-3.110810E-08};

	/**
	 * Held as a long so the unsigned 32-bit counter stays non-negative.
	 */
	long packetCount;
	int motorTarget;
	int motorPosition;
	int rawMAF;
	int rawShaftSpeed;
	int rawChargePressure;
	int rawExhaustPressure;
	int rawBarometerTemp;
	
	int rawRTD;
	byte dataFlagsA;
	byte dataFlagsB;
	
	int[] rawTC = new int[3];

	int rawBarometerPressure;
	int rawTPS;
	int rawAux;
	
	int canActuatorTarget;
	int canActuatorPosition;
	int canActuatorUnknown1;
	int canActuatorUnknown2;
	
	public static final Parcelable.Creator<StreamData> CREATOR = new Parcelable.Creator<StreamData>() {
		@Override
		public StreamData createFromParcel(Parcel in) {
			return new StreamData(in);
		}

		@Override
		public StreamData[] newArray(int size) {
			return new StreamData[size];
		}
	};

	public StreamData() {
	}
	
	/**
	 * Must read fields in exactly the order writeToParcel writes them. Masking packetCount again
	 * restores the unsigned value after it was written as an int.
	 */
	StreamData(Parcel in) {
		packetCount = in.readInt() & 0xFFFFFFFFL;
		motorTarget = in.readInt();
		motorPosition = in.readInt();
		rawMAF = in.readInt();
		rawShaftSpeed = in.readInt();
		rawChargePressure = in.readInt();
		rawExhaustPressure = in.readInt();
		rawBarometerTemp = in.readInt();
		rawRTD = in.readInt();
		in.readIntArray(rawTC);
		dataFlagsA = in.readByte();
		dataFlagsB = in.readByte();
		rawBarometerPressure = in.readInt();
		rawTPS = in.readInt();
		rawAux = in.readInt();
		canActuatorTarget = in.readInt();
		canActuatorPosition = in.readInt();
		canActuatorUnknown1 = in.readInt();
		canActuatorUnknown2 = in.readInt();
	}

	public StreamData(byte[] bytes) {
		// ByteBuffer reads big-endian by default, and wrap shares the given array, so the zeroing
		// writes below change the caller's bytes. Byte 0 is never read.
		ByteBuffer data = ByteBuffer.wrap(bytes);

		packetCount = data.getInt(1) & 0xFFFFFFFFL;
		motorTarget = data.getShort(5) & 0xFFFF;
		motorPosition = data.getShort(7) & 0xFFFF;
		rawMAF = data.getShort(9) & 0xFFFF;
		rawShaftSpeed = data.getShort(11) & 0xFFFF;
		rawChargePressure = data.getShort(13) & 0xFFFF;
		rawExhaustPressure = data.getShort(15) & 0xFFFF;
		rawBarometerTemp = data.getShort(17) & 0xFFFF;

		// 24-bit values: clear the leading byte and read them as ints. Thermocouple readings are
		// signed, so theirs are sign-extended.
		data.put(18, (byte) 0);
		rawRTD = data.getInt(18);
		
		// Each leading byte is cleared only after the field ending on it has been read. Byte 18
		// follows rawBarometerTemp (17–18), byte 21 follows rawRTD, and byte 24 follows rawTC[0].
		data.put(21, (byte) 0);
		// Shifting left then arithmetic-right by 8 copies bit 23 into the top byte: bytes FF FF FE
		// become 0x00FFFFFE, then 0xFFFFFE00, then -2.
		rawTC[0] = data.getInt(21) << 8 >> 8;
		
		data.put(24, (byte) 0);
		rawTC[1] = data.getInt(24) << 8 >> 8;
		
		data.put(27, (byte) 0);
		rawTC[2] = data.getInt(27) << 8 >> 8;

		dataFlagsA = data.get(31);
		// Byte 32 is read as flags before it is cleared to serve as the leading byte of the
		// barometer value.
		dataFlagsB = data.get(32);

		data.put(32, (byte) 0);
		rawBarometerPressure = data.getInt(32);

		rawTPS = data.getShort(36) & 0xFFFF;
		rawAux = data.getShort(38) & 0xFFFF;
		
		canActuatorTarget = data.getShort(40) & 0xFFFF;
		canActuatorPosition = data.getShort(42) & 0xFFFF;
		
		canActuatorUnknown1 = data.get(43) & 0xFF;
		canActuatorUnknown2 = data.get(44) & 0xFF;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The cast keeps the low 32 bits, and the Parcel constructor masks them back to the
		// unsigned value.
		out.writeInt((int) packetCount);
		out.writeInt(motorTarget);
		out.writeInt(motorPosition);
		out.writeInt(rawMAF);
		out.writeInt(rawShaftSpeed);
		out.writeInt(rawChargePressure);
		out.writeInt(rawExhaustPressure);
		out.writeInt(rawBarometerTemp);
		out.writeInt(rawRTD);
		out.writeIntArray(rawTC);
		out.writeByte(dataFlagsA);
		out.writeByte(dataFlagsB);
		out.writeInt(rawBarometerPressure);
		out.writeInt(rawTPS);
		out.writeInt(rawAux);
		out.writeInt(canActuatorTarget);
		out.writeInt(canActuatorPosition);
		out.writeInt(canActuatorUnknown1);
		out.writeInt(canActuatorUnknown2);
	}

	public double getMAFFrequency(StreamInfo streamInfo) {
		// A zero raw period yields 0 instead of a division by zero. For example, a timer of
		// 1,000,000 with rawMAF 500 gives 2000.
		return rawMAF != 0 ? ((double) streamInfo.mafTimer) / rawMAF : 0.0;
	}

	public double getShaftSpeed(StreamInfo streamInfo) {
		// For example, timer 1,000,000, raw 100 and 10 vanes give 1,000,000/100/10*60/1000 = 60;
		// raw 0 gives 0.
		return (rawShaftSpeed != 0 ? ((double) streamInfo.shaftSpeedTimer / rawShaftSpeed / streamInfo.shaftSpeedVanes * 60.0 / 1000.0)
				: 0.0);
	}
	
	/**
	 * min and max are scaled by 1/65536 to PSI, and raw/65536 is the fraction between them. Raw
	 * 32768 with min 0 and max 6,553,600 gives 50 PSI.
	 */
	private static double getPressurePSI(int rawPressure, int min, int max) {
		double fullScalePSI = max / 65536.0;
		double zeroScalePSI = min / 65536.0;
		
		// Convert raw pressure into PSI using Min/Max Factoring
		double pressurePSI = rawPressure / 65536.0 * (fullScalePSI - zeroScalePSI) + zeroScalePSI;
		
		return pressurePSI;
	}

	public double getChargePressurePSI(StreamInfo streamInfo) {
		return getPressurePSI(rawChargePressure, streamInfo.chargePressureMin, streamInfo.chargePressureMax);
	}
	
	public double getExhaustPressurePSI(StreamInfo streamInfo) {
		return getPressurePSI(rawExhaustPressure, streamInfo.exhaustPressureMin, streamInfo.exhaustPressureMax);
	}
	
	public double getBarometerKPA() {
		return rawBarometerPressure / 4000.0;
	}

	public double getTPSPercent() {
		// The raw fraction of 65536 is scaled by 6/5, so raw 32768 gives 60 percent and the
		// highest raw values exceed 100.
		return (rawTPS / 65536.0) * 6.0 / 5.0 * 100.0;
	}

	public double getAuxVoltage() {
		return (rawAux / 65536.0) * 6.0;
	}

	public double getRTDTemperatureC(StreamInfo streamInfo) {
		// 8388608 is 2^23, the positive full scale of a signed 24-bit value. The resulting
		// resistance is then mapped to degrees by a quadratic.
		double rtd_R = (rawRTD / 8388608.0) * 1100.0 * 2.0 / streamInfo.gainRTD;

		return (0.0010159 * rtd_R * rtd_R + 2.3551 * rtd_R - 245.67);
	}

	private static double getTCTemperatureC(int rawTCReading, int gain) {
		// For example, raw 41,943 at gain 1 is 41943/4096 ≈ 10.24 mV, which uses the second
		// polynomial. The boundary values 0.0 and 20.644 fall into the first branch that matches.
		double millivolts = (rawTCReading / 8388608.0) * 2048.0 / gain;
		double temp = 0.0;

		// Check range
		if ((-5.891 <= millivolts) && (millivolts <= 0.0)) {
			// Polynomial for -5.891 mV to 0.0 mV
			for (int i = 0; i < TC_NEG_COEFFICIENTS.length; ++i) {
				temp += TC_NEG_COEFFICIENTS[i] * Math.pow(millivolts, i);
			}
		} else if ((0.0 <= millivolts) && (millivolts <= 20.644)) {
			// Polynomial for 0.0 mV to 20.644 mV
			for (int i = 0; i < TC_POS_LOW_COEFFICIENTS.length; ++i) {
				temp += TC_POS_LOW_COEFFICIENTS[i] * Math.pow(millivolts, i);
			}
		} else if ((20.644 <= millivolts) && (millivolts <= 54.886)) {
			// Polynomial for 20.644 mV to 54.886 mV
			for (int i = 0; i < TC_POS_HIGH_COEFFICIENTS.length; ++i) {
				temp += TC_POS_HIGH_COEFFICIENTS[i] * Math.pow(millivolts, i);
			}
		} else {
			// Anything below -5.891 mV or above 54.886 mV throws.
			// StreamFormatter.getTemperatureString catches this and shows its error text.
			throw new ArithmeticException("Voltage outside of range!");
		}

		return temp;
	}

	public double getTCdegC(StreamInfo streamInfo, int index) {
		// index must be 0 to 2 (TC_ACT, TC_EGT or TC_INLET); any other value throws
		// ArrayIndexOutOfBoundsException.
		return getTCTemperatureC(rawTC[index], streamInfo.gainTC[index]);
	}

	public boolean isSolenoidEngaged() {
		// The flag getters each test one bit: dataFlagsA uses bits 0x01 to 0x10 and dataFlagsB
		// bits 0x01 to 0x80.
		return (dataFlagsA & 0x01) != 0;
	}

	public boolean isCanActuatorErrorSet() {
		return (dataFlagsA & 0x02) != 0;
	}

	public boolean isControlLoopActive() {
		return (dataFlagsA & 0x10) != 0;
	}

	public boolean isCanCruiseModeActive() {
		return (dataFlagsA & 0x04) != 0;
	}
	
	public boolean isSolenoidCruiseModeActive() {
		return (dataFlagsA & 0x08) != 0;
	}

	public boolean isStepperCruiseModeActive() {
		return (dataFlagsB & 0x04) != 0;
	}

	public boolean isExhaustBrakeActive() {
		return (dataFlagsB & 0x08) != 0;
	}

	public boolean isErrorFlagSet() {  // On/Off safety
		return (dataFlagsB & 0x01) != 0;
	}

	public boolean isStepperErrorSet() {
		return (dataFlagsB & 0x02) != 0;
	}

	public boolean isRTDErrorSet() {
		return (dataFlagsB & 0x10) != 0;
	}

	public boolean isACTErrorSet() {
		return (dataFlagsB & 0x40) != 0;
	}

	public boolean isEGTErrorSet() {
		return (dataFlagsB & 0x80) != 0;
	}

	public boolean isInletErrorSet() {
		return (dataFlagsB & 0x20) != 0;
	}
	
	public double getStepperPercent(StreamInfo streamInfo) {
		// The extended position maps to 0 and the retracted one to 100. With extended 100 and
		// retracted 500, position 300 gives 50. Positions past either end give values outside
		// 0..100, and equal end positions give 100.
		int range = streamInfo.fullyRetractedPosition - streamInfo.fullyExtendedPosition;
		return (range != 0) ? ((double) (motorPosition - streamInfo.fullyExtendedPosition) / range)
				* 100.0 : 100.0;
	}

	public double getCanPercent(StreamInfo streamInfo) {
		// Same mapping as getStepperPercent, using the CAN actuator end positions.
		int range = streamInfo.canActuatorRetractedPosition - streamInfo.canActuatorExtendedPosition;
		return (range != 0) ? ((double) (canActuatorPosition - streamInfo.canActuatorExtendedPosition) / range)
				* 100.0 : 100.0;
	}
}
