/*
 * Decodes a fixed-layout binary message into configuration fields (actuator positions, timers,
 * pressure limits, gains and two flag bytes) and exposes each flag bit through a boolean getter.
 * Objects come from the byte-array constructor, the public no-arg constructor, or from a Parcel
 * through CREATOR. writeToParcel and the Parcel constructor must stay in the same field order.
 * Both decoding constructors derive mafTable from mafId through MAFTableFactory; the parcel itself
 * never carries mafTable.
 */
package com.telbedor.turbocommander;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

public class StreamInfo implements Parcelable {
    public int fullyExtendedPosition;
    public int fullyRetractedPosition;
    public int exhaustBrakePosition;
    public int shaftSpeedTimer;
    public int shaftSpeedVanes;
    public int mafTimer;
    public int mafId;
    public int chargePressureMin;
    public int chargePressureMax;
    public int exhaustPressureMin;
    public int exhaustPressureMax;
    public int gainRTD;
    /**
     * Fixed at three entries: the byte-array constructor fills exactly offsets 34 to 36, and the
     * Parcel constructor reads into this existing array.
     */
    public int gainTC[] = new int[3];

    /**
     * Bits 0 to 6 are tested by the display and cruise or brake getters below.
     */
    public byte infoFlags;

    public int canActuatorExtendedPosition;
    public int canActuatorRetractedPosition;
    public int canActuatorExhaustBrakePosition;

    /**
     * All eight bits are used, one per subsystem getter below.
     */
    public byte enableFlags;

    /**
     * Derived from mafId rather than parcelled, so it is rebuilt whenever an instance is decoded.
     */
    public MAFTable mafTable;

    public static final Parcelable.Creator<StreamInfo> CREATOR = new Parcelable.Creator<StreamInfo>() {
        public StreamInfo createFromParcel(Parcel in) {
            return new StreamInfo(in);
        }

        public StreamInfo[] newArray(int size) {
            return new StreamInfo[size];
        }
    };

    public StreamInfo(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field.
     */
    StreamInfo(Parcel parcel) {
        fullyExtendedPosition = parcel.readInt();
        fullyRetractedPosition = parcel.readInt();
        exhaustBrakePosition = parcel.readInt();
        shaftSpeedTimer = parcel.readInt();
        shaftSpeedVanes = parcel.readInt();
        mafTimer = parcel.readInt();
        mafId = parcel.readInt();
        chargePressureMin = parcel.readInt();
        chargePressureMax = parcel.readInt();
        exhaustPressureMin = parcel.readInt();
        exhaustPressureMax = parcel.readInt();
        gainRTD = parcel.readInt();
        parcel.readIntArray(gainTC);
        infoFlags = parcel.readByte();
        canActuatorExtendedPosition = parcel.readInt();
        canActuatorRetractedPosition = parcel.readInt();
        canActuatorExhaustBrakePosition = parcel.readInt();
        enableFlags = parcel.readByte();
        // mafTable is absent from the parcel, so it is looked up again from the restored mafId.
        mafTable = MAFTableFactory.getMAFTableFromId(mafId);
    }

    /**
     * ByteBuffer defaults to big-endian, and absolute-index reads ignore the buffer position. The
     * array needs at least 45 bytes, since the last read is at index 44; a shorter array throws
     * IndexOutOfBoundsException.
     */
    public StreamInfo(byte[] array) {
        ByteBuffer data = ByteBuffer.wrap(array);

//      uint8 cmdType: byte at index 0;
        fullyExtendedPosition = data.getShort(1) & 0xFFFF;
        fullyRetractedPosition = data.getShort(3) & 0xFFFF;
        exhaustBrakePosition = data.getShort(5) & 0xFFFF;
        // Four-byte fields are stored signed, with no mask.
        shaftSpeedTimer = data.getInt(7);
        shaftSpeedVanes = data.get(11) & 0XFF;
        mafTimer = data.getInt(12);
        mafId = (data.get(16) & 0xFF);
        chargePressureMin = data.getInt(17);
        chargePressureMax = data.getInt(21);
        exhaustPressureMin = data.getInt(25);
        exhaustPressureMax = data.getInt(29);
        gainRTD = data.get(33) & 0xFF;
        gainTC[0] = data.get(34) & 0xFF;
        gainTC[1] = data.get(35) & 0xFF;
        gainTC[2] = data.get(36) & 0xFF;
        // Flag bytes stay signed; the getters test single bits, so sign extension does not matter.
        infoFlags = data.get(37);
        canActuatorExtendedPosition = data.getShort(38) & 0xFFFF;
        canActuatorRetractedPosition = data.getShort(40) & 0xFFFF;
        canActuatorExhaustBrakePosition = data.getShort(42) & 0xFFFF;
        enableFlags = data.get(44);
        mafTable = MAFTableFactory.getMAFTableFromId(mafId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fullyExtendedPosition);
        dest.writeInt(fullyRetractedPosition);
        dest.writeInt(exhaustBrakePosition);
        dest.writeInt(shaftSpeedTimer);
        dest.writeInt(shaftSpeedVanes);
        dest.writeInt(mafTimer);
        dest.writeInt(mafId);
        dest.writeInt(chargePressureMin);
        dest.writeInt(chargePressureMax);
        dest.writeInt(exhaustPressureMin);
        dest.writeInt(exhaustPressureMax);
        dest.writeInt(gainRTD);
        dest.writeIntArray(gainTC);
        dest.writeByte(infoFlags);
        dest.writeInt(canActuatorExtendedPosition);
        dest.writeInt(canActuatorRetractedPosition);
        dest.writeInt(canActuatorExhaustBrakePosition);
        dest.writeByte(enableFlags);
    }

    public boolean isDisplayMetric() {
        return (infoFlags & 1) != 0;
    }

    public boolean isStepperCruiseModeEnabled() {
        return (infoFlags & 2) != 0;
    }

    public boolean isStepperExhaustBrakeEnabled() {
        return (infoFlags & 4) != 0;
    }

    public boolean isSafetyLimitEnabled() {
        return (infoFlags & 8) != 0;
    }

    public boolean isCanExhaustBrakeEnabled() {
        return (infoFlags & 16) != 0;
    }

    public boolean isCanCruiseModeEnabled() {
        return (infoFlags & 32) != 0;
    }

    public boolean isSolenoidCruiseModeEnabled() {
        return (infoFlags & 64) != 0;
    }

    public boolean isStepperEnabled() {
        return (enableFlags & 1) != 0;
    }

    public boolean isCanEnabled() {
        return (enableFlags & 2) != 0;
    }

    public boolean isSolenoidEnabled() {
        return (enableFlags & 4) != 0;
    }

    public boolean isInletEnabled() {
        return (enableFlags & 8) != 0;
    }

    public boolean isEGTEnabled() {
        return (enableFlags & 16) != 0;
    }

    public boolean isACTEnabled() {
        return (enableFlags & 32) != 0;
    }

    public boolean isExhaustPressureEnabled() {
        return (enableFlags & 64) != 0;
    }

    /**
     * Works despite sign extension: enableFlags 0x81 promotes to -127, and -127 & 128 is 128, so
     * the result is true.
     */
    public boolean isChargePressureEnabled() {
        return (enableFlags & 128) != 0;
    }

    /**
     * Driven by a nonzero mafId rather than a bit in enableFlags.
     */
    public boolean isMAFEnabled() {
        return mafId != 0;
    }
}
