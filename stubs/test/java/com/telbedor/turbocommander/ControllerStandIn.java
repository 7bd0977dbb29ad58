/*
 * Stand-in for the turbo controller, a device that can't run here. A thread on the far end of the
 * Bluetooth socket that answers BluetoothConnectionThread's framed protocol: a request is a length
 * byte that counts itself, then the command; a reply is a length byte, the echoed command and its
 * payload. It answers 0x01 version, 0x02 build text, 0x06 stream info, 0x03 start sampling and
 * 0x05 data, encoding the version, stream info and readings that its caller gives it.
 */
package com.telbedor.turbocommander;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ControllerStandIn extends Thread {
    private final DataInputStream mFromApp;
    private final OutputStream mToApp;
    private final byte[] mVersion;
    private final byte[] mBuild;
    private final StreamInfo mInfo;
    private volatile StreamData mData;

    /**
     * @param fromApp what the app writes to the socket
     * @param toApp what the app reads from the socket
     */
    public ControllerStandIn(InputStream fromApp, OutputStream toApp, int major, int minor,
            int revision, String build, StreamInfo info, StreamData data) {
        mFromApp = new DataInputStream(fromApp);
        mToApp = toApp;
        mVersion = new byte[] {0, (byte) major, (byte) (minor << 4 | revision)};
        mBuild = ("\0" + build).getBytes(StandardCharsets.UTF_8);
        mInfo = info;
        mData = data;
        setDaemon(true);
    }

    /** The readings of the next data replies. */
    public void setData(StreamData data) {
        mData = data;
    }

    /** Breaks the link: both ends of the stream close. */
    public void close() throws IOException {
        mFromApp.close();
        mToApp.close();
    }

    @Override
    public void run() {
        try {
            while (true) {
                int length = mFromApp.read();
                if (length < 2) {
                    return;
                }
                byte[] request = new byte[length - 1];
                mFromApp.readFully(request);
                byte[] reply = answer(request[0]);
                reply[0] = request[0];
                mToApp.write(reply.length + 1);
                mToApp.write(reply);
                mToApp.flush();
            }
        } catch (IOException e) {
            // The app closed the link.
        }
    }

    /** The reply after its length byte; byte 0 is left for the echoed command. */
    private byte[] answer(byte command) {
        switch (command) {
            case 0x01:
                return mVersion;
            case 0x02:
                return mBuild;
            case 0x06:
                return encode(mInfo);
            case 0x05:
                return encode(mData);
            default:
                return new byte[1];
        }
    }

    /** Stream info at the offsets StreamInfo(byte[]) reads, byte 0 being the command. */
    private static byte[] encode(StreamInfo info) {
        ByteBuffer b = ByteBuffer.allocate(45);
        b.putShort(1, (short) info.fullyExtendedPosition);
        b.putShort(3, (short) info.fullyRetractedPosition);
        b.putShort(5, (short) info.exhaustBrakePosition);
        b.putInt(7, info.shaftSpeedTimer);
        b.put(11, (byte) info.shaftSpeedVanes);
        b.putInt(12, info.mafTimer);
        b.put(16, (byte) info.mafId);
        b.putInt(17, info.chargePressureMin);
        b.putInt(21, info.chargePressureMax);
        b.putInt(25, info.exhaustPressureMin);
        b.putInt(29, info.exhaustPressureMax);
        b.put(33, (byte) info.gainRTD);
        for (int i = 0; i < 3; i++) {
            b.put(34 + i, (byte) info.gainTC[i]);
        }
        b.put(37, info.infoFlags);
        b.putShort(38, (short) info.canActuatorExtendedPosition);
        b.putShort(40, (short) info.canActuatorRetractedPosition);
        b.putShort(42, (short) info.canActuatorExhaustBrakePosition);
        b.put(44, info.enableFlags);
        return b.array();
    }

    /** Readings at the offsets StreamData(byte[]) reads, byte 0 being the command. */
    private static byte[] encode(StreamData data) {
        ByteBuffer b = ByteBuffer.allocate(46);
        b.putInt(1, (int) data.packetCount);
        b.putShort(5, (short) data.motorTarget);
        b.putShort(7, (short) data.motorPosition);
        b.putShort(9, (short) data.rawMAF);
        b.putShort(11, (short) data.rawShaftSpeed);
        b.putShort(13, (short) data.rawChargePressure);
        b.putShort(15, (short) data.rawExhaustPressure);
        b.putShort(17, (short) data.rawBarometerTemp);
        put24(b, 19, data.rawRTD);
        for (int i = 0; i < 3; i++) {
            put24(b, 22 + 3 * i, data.rawTC[i]);
        }
        b.put(31, data.dataFlagsA);
        b.put(32, data.dataFlagsB);
        put24(b, 33, data.rawBarometerPressure);
        b.putShort(36, (short) data.rawTPS);
        b.putShort(38, (short) data.rawAux);
        b.putShort(40, (short) data.canActuatorTarget);
        b.putShort(42, (short) data.canActuatorPosition);
        return b.array();
    }

    private static void put24(ByteBuffer b, int offset, int value) {
        b.put(offset, (byte) (value >> 16));
        b.put(offset + 1, (byte) (value >> 8));
        b.put(offset + 2, (byte) value);
    }
}
