/*
 * Checks the connection thread's handshake framing and the decoding of stream info and stream data
 * packets. session prefills the socket's input with a reply, runs a BluetoothConnectionThread on
 * its own, waits for it to end, checks the request it sent and returns its state broadcasts as
 * "STATE REASON" strings. The packet tests build byte arrays by hand, decode each once from bytes
 * and once more after a parcel round trip, and assert the same fields on both, so bytes and parcel
 * must agree field by field.
 */
package com.telbedor.turbocommander;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The framing and the packets that the live connection (job 9) rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Kept after session returns so a test can read the version fields the thread parsed.
     */
    private BluetoothConnectionThread thread;

    /** Runs one session whose version request gets the given reply; returns the states it told. */
    private List<String> session(byte[] reply, long withinMillis) throws Exception {
        List<String> states = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        // Collects each broadcast in order; a missing extra shows as null, as in "CONNECTING
        // null".
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(BluetoothConnectionThread.NEW_STATE) + " "
                        + intent.getStringExtra(BluetoothConnectionThread.REASON));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(BluetoothConnectionThread.ACTION_STATE_CHANGED));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ConnectTest.ADDRESS);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnectionThread.TURBO_UUID);
        // The reply is queued before the thread starts, so it is already waiting when the thread
        // reads.
        shadowOf(socket).getInputStreamFeeder().write(reply);

        long start = System.currentTimeMillis();
        thread = new BluetoothConnectionThread(context, device);
        thread.start();
        // join gives up after five seconds, but the check below fails any session slower than its
        // own limit, at most four seconds in these tests.
        thread.join(5000);
        assertTrue(System.currentTimeMillis() - start < withinMillis);
        InputStream request = shadowOf(socket).getOutputStreamSink();
        // Every session must first have written the version request, two bytes with the length
        // byte first.
        assertEquals(2, request.read());
        assertEquals(0x01, request.read());
        // Idling delivers the local broadcasts the thread queued before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return states;
    }

    /**
     * Each failing handshake here ends the same way: CONNECTING with no reason, then DISCONNECTED
     * with the connecting error.
     */
    private static final List<String> CONNECTING_ERROR =
            List.of("CONNECTING null", "DISCONNECTED CONNECTING_ERROR");

    @Test
    public void lengthByteTooBigIsRefusedAtOnce() throws Exception {
        // A length byte of 51 must be refused well within 1.5 s, without waiting for more input.
        assertEquals(CONNECTING_ERROR, session(new byte[] {51}, 1500));
    }

    @Test
    public void lengthByteTooSmallIsRefused() throws Exception {
        assertEquals(CONNECTING_ERROR, session(new byte[] {1}, 1500));
    }

    @Test
    public void noReplyTimesOut() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(CONNECTING_ERROR, session(new byte[0], 4000));
        // The whole session must last at least INCOMING_TIMEOUT_MS yet end within four seconds,
        // bounding the timeout from both sides.
        assertTrue(System.currentTimeMillis() - start >= BluetoothConnectionThread.INCOMING_TIMEOUT_MS);
    }

    @Test
    public void versionWithMinorNineIsRead() throws Exception {
        // Version 2.9.3; the build request is then answered with another command.
        assertEquals(CONNECTING_ERROR, session(new byte[] {4, 0x01, 2, (byte) 0x93, 2, 0x05}, 1500));
        // The minor digit must come out as 9 in both forms: the text 2.9.3 and the number 0x0293.
        assertEquals("2.9.3", thread.remoteVersion);
        assertEquals(0x0293, thread.remoteVersionInt);
    }

    private static <T extends Parcelable> T viaParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Without rewinding to position 0 the creator would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void streamInfoFromBytesAndParcel() {
        byte[] bytes = new byte[45];
        bytes[0] = 0x06;
        bytes[1] = (byte) 0xFF;
        bytes[2] = (byte) 0xFE;
        bytes[7] = 0x01;
        bytes[8] = (byte) 0xE8;
        bytes[9] = 0x48;
        bytes[16] = 2;
        bytes[21] = (byte) 0xFF;
        bytes[22] = (byte) 0xFF;
        bytes[23] = (byte) 0xFF;
        bytes[24] = (byte) 0xFE;
        bytes[36] = (byte) 200;
        bytes[37] = 0x01 | 0x40;
        bytes[38] = 0x01;
        bytes[44] = (byte) 0x81;

        StreamInfo info = new StreamInfo(bytes);
        // Every assertion runs on both objects, so a field the parcel writes but does not read
        // back, or reads in another order, fails here.
        for (StreamInfo decoded : new StreamInfo[] {info, viaParcel(info, StreamInfo.CREATOR)}) {
            assertEquals(65534, decoded.fullyExtendedPosition);
            assertEquals(0x01E84800, decoded.shaftSpeedTimer);
            // Both a large unsigned value, 65534, and a negative signed one, -2, are checked, so
            // the sign handling of each field is covered.
            assertEquals(-2, decoded.chargePressureMax);
            assertEquals(200, decoded.gainTC[2]);
            assertEquals(256, decoded.canActuatorExtendedPosition);
            assertTrue(decoded.isDisplayMetric() && decoded.isSolenoidCruiseModeEnabled());
            assertFalse(decoded.isStepperCruiseModeEnabled() || decoded.isCanEnabled());
            assertTrue(decoded.isStepperEnabled() && decoded.isChargePressureEnabled());
            // The decoded info also carries a MAF table, checked here through a lookup at 12000
            // Hz.
            assertEquals(362.0, decoded.mafTable.getLbPerMin(12000), 1e-9);
        }
    }

    @Test
    public void streamDataFromBytesAndParcel() {
        byte[] bytes = new byte[46];
        bytes[0] = 0x05;
        bytes[7] = (byte) 0xFF;
        bytes[8] = (byte) 0xFF;
        bytes[18] = 0x7F;
        bytes[19] = 0x12;
        bytes[20] = 0x34;
        bytes[21] = 0x56;
        // A thermocouple a little colder than its reference junction reads below zero.
        bytes[28] = (byte) 0xFF;
        bytes[29] = (byte) 0xF0;
        bytes[31] = 0x10;
        bytes[32] = (byte) 0x81;
        bytes[33] = 0x06;
        bytes[34] = 0x2A;
        bytes[35] = 0x20;
        bytes[43] = 0x05;

        StreamData data = new StreamData(bytes);
        for (StreamData decoded : new StreamData[] {data, viaParcel(data, StreamData.CREATOR)}) {
            assertEquals(65535, decoded.motorPosition);
            assertEquals(0x123456, decoded.rawRTD);
            assertEquals(-4096, decoded.rawTC[2]);
            // info(0, 0) sets every thermocouple gain to 125, which turns the negative raw value
            // into about -0.2 °C.
            assertEquals(-0.2, decoded.getTCdegC(ReadingRulesTest.info(0, 0), StreamData.TC_INLET), 0.05);
            assertEquals(404000, decoded.rawBarometerPressure);
            assertEquals(5, decoded.canActuatorPosition);
            // Flag bits are checked both set and clear, so a mask applied to the wrong bit or byte
            // fails.
            assertTrue(decoded.isControlLoopActive() && decoded.isErrorFlagSet() && decoded.isEGTErrorSet());
            assertFalse(decoded.isSolenoidEngaged() || decoded.isStepperErrorSet());
        }
    }
}
