/*
 * Opens a serial-port (SPP) RFCOMM socket to a paired device on its own thread. It runs a fixed
 * request/reply handshake, then polls the device for samples until an I/O error or cancel(). The
 * constructor creates the socket and streams. run() connects, sends commands 0x01, 0x02 and 0x06
 * to read the version, build text and stream info, then enters connectedLoop, which sends 0x03
 * once and then 0x05 about every 200 ms. Each exchange goes through doTransfer, which frames the
 * request and checks the reply. Progress is reported as local broadcasts: state changes, one
 * stream-info broadcast and one data broadcast per poll.
 */
package com.telbedor.turbocommander;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnectionThread extends Thread {
    // Well-known SPP UUID
    public static final UUID TURBO_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * State broadcasts carry NEW_STATE as the State enum name and, when disconnecting, REASON as
     * the DisconnectReason name.
     */
    public static final String ACTION_STATE_CHANGED = "com.telbedor.ACTION_STATE_CHANGED";
    public static final String NEW_STATE = "new_state";
    public static final String REASON = "reason";

    public static final String ACTION_STREAM_INFO = "com.telbedor.STREAM_INFO";
    public static final String STREAM_INFO = "stream_info";
    public static final String ACTION_DATA = "com.telbedor.DATA";
    public static final String DATA = "data";

    /**
     * These values are the poll period in ms, the largest accepted reply length byte, the total ms
     * one doTransfer may wait for its reply, and the sleep step used while waiting.
     */
    public static final int SAMPLING_INTERVAL = 200;
    public static final int MAX_INPUT_BUFFER_SIZE = 50;
    public static final int INCOMING_TIMEOUT_MS = 2000;
    public static final int INCOMING_CHECK_INTERVAL = 10;

    private final Context mContext;
    private final LocalBroadcastManager mBroadcastManager;
    private BluetoothSocket mSocket;
    private BufferedInputStream mInStream;
    private OutputStream mOutStream;

    /**
     * These are set on this thread while run() parses the handshake replies, and keep their
     * defaults until then.
     */
    public String remoteVersion;
    public int remoteVersionInt;
    public String remoteBuildInfo;

    public enum State {NONE, ERROR, CONNECTING, CONNECTED, DISCONNECTED}
    /**
     * updateState changes this from this thread and also from whichever thread calls cancel().
     */
    public State state;

    public enum DisconnectReason {
        CANCEL, OPENING_ERROR, CONNECTING_ERROR, CONNECTED_ERROR
    }

    /**
     * If socket or stream creation fails, state goes from NONE to ERROR and a broadcast is sent;
     * run() and cancel() then do nothing.
     */
    public BluetoothConnectionThread(Context context, BluetoothDevice remoteDevice) {
        mSocket = null;
        mInStream = null;
        mOutStream = null;
        state = State.NONE;
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        try {
            mSocket = remoteDevice.createRfcommSocketToServiceRecord(TURBO_UUID);
            mInStream = new BufferedInputStream(mSocket.getInputStream());
            mOutStream = new BufferedOutputStream(mSocket.getOutputStream());
        } catch (IOException e) {
            Log.e(getName(), "Creation Exception", e);
            updateState(State.ERROR);
        }
    }

    /**
     * Broadcasts only on a real change, so a second DISCONNECTED update is silent even if its
     * reason differs.
     */
    private void updateState(State newState, String reason) {
        State oldState = state;

        state = newState;

        if (oldState != newState) {
            // Broadcast the state change
            Intent bcastIntent = new Intent(ACTION_STATE_CHANGED);
            bcastIntent.putExtra(NEW_STATE, newState.name());
            if (reason != null) {
                bcastIntent.putExtra(REASON, reason);
            }
            mBroadcastManager.sendBroadcast(bcastIntent);
        }
    }

    private void updateState(State newState, DisconnectReason reason) {
        updateState(newState, reason.name());
    }

    private void updateState(State newState) {
        updateState(newState, (String)null);
    }

    /**
     * Both directions use the same frame: one length byte counting itself plus the payload, so
     * {0x05} goes out as 0x02 0x05. Both waits share one start time, so the 2000 ms limit covers
     * the whole reply.
     */
    private byte[] doTransfer(byte[] outgoing) throws IOException {
        // Length byte followed by data bytes
        mOutStream.write(outgoing.length + 1);
        mOutStream.write(outgoing);
        mOutStream.flush();

        long start_time = System.currentTimeMillis();
        // Polls available() instead of blocking in read() so the timeout can be enforced;
        // interrupts are swallowed and do not end the wait.
        while (mInStream.available() < 1) {
            long elapsed = System.currentTimeMillis() - start_time;
            long remaining = INCOMING_TIMEOUT_MS - elapsed;
            if (remaining <= 0) {
                throw new IOException("Timeout");
            }
            long sleep_time = Math.min(remaining, INCOMING_CHECK_INTERVAL);
            try {
                Thread.sleep(sleep_time);
            } catch (InterruptedException e) {
                // Do nothing...
            }
        }
        // read() returns -1 at end of stream, which the "too small" check below rejects.
        int incoming_len = mInStream.read();

        // Accepted range is 2..50, meaning 1 to 49 payload bytes.
        if (incoming_len > MAX_INPUT_BUFFER_SIZE) {
            throw new IOException("Length byte too big");
        }

        // Incoming length includes the length byte in the count
        if (incoming_len <= 1) {
            throw new IOException("Length byte too small");
        }

        // Waits until the whole payload is buffered so the single read below can take it at once.
        while (mInStream.available() < incoming_len - 1) {
            long elapsed = System.currentTimeMillis() - start_time;
            long remaining = INCOMING_TIMEOUT_MS - elapsed;
            if (remaining <= 0) {
                throw new IOException("Timeout");
            }
            long sleep_time = Math.min(remaining, INCOMING_CHECK_INTERVAL);
            try {
                Thread.sleep(sleep_time);
            } catch (InterruptedException e) {
                // Do nothing...
            }
        }
        byte[] incoming = new byte[incoming_len - 1];
        int inBytes = mInStream.read(incoming, 0, incoming_len - 1);
        if (inBytes != incoming_len - 1) {
            // Shouldn't happen, but handle just in case
            throw new IOException("Read reached end of stream");
        }

        // The reply must echo the command byte, and the returned array keeps it at index 0, so the
        // handlers read their data from index 1.
        if (incoming[0] != outgoing[0]) {
            throw new IOException("Unexpected Reply Command");
        }

        return incoming;
    }

    /**
     * Each of the three phases maps its IOException to its own DisconnectReason. connectedLoop
     * never returns normally, so run() ends only through an exception.
     */
    public void run() {
        if (state == State.ERROR) {
            // Creation failed, so do nothing
            return;
        }

        try {
            updateState(State.CONNECTING);
            mSocket.connect();
        } catch (IOException connectException) {
            Log.e(getName(), "Opening Exception", connectException);
            disconnect(DisconnectReason.OPENING_ERROR);
            return;
        }
        try {
            // Get remote version
            byte[] outgoing = new byte[] {0x01};
            byte[] incoming = doTransfer(outgoing);
            handleVersionReply(incoming);

            // Get the build info
            outgoing = new byte[] {0x02};
            incoming = doTransfer(outgoing);
            handleBuildReply(incoming);

            // Get the stream info
            outgoing = new byte[] {0x06};
            incoming = doTransfer(outgoing);
            handleStreamInfoReply(incoming);
        } catch (IOException connectException) {
            // Unable to connect; close the socket and exit
            Log.e(getName(), "Connection Exception", connectException);
            disconnect(DisconnectReason.CONNECTING_ERROR);
            return;
        }

        try {
            // Everything connected, so now execute the connected sequence
            updateState(State.CONNECTED);
            connectedLoop();
        } catch (IOException e) {
            Log.e(getName(), "Connected Exception", e);
            disconnect(DisconnectReason.CONNECTED_ERROR);
        }
    }

    /**
     * The reply to 0x03 only has to pass doTransfer's length and echo checks.
     */
    private void connectedLoop() throws IOException {
        // In the connected loop, first send the start sampling command
        byte[] outgoing = new byte[] {0x03};
        byte[] incoming = doTransfer(outgoing);

        long last_time = System.currentTimeMillis();

        while (true) {
            long current_time = System.currentTimeMillis();
            long elapsed_time = current_time - last_time;
            // Sleeps only for what is left of 200 ms since the previous poll started. If a
            // transfer took 250 ms, the next poll follows at once.
            long remaining_time = SAMPLING_INTERVAL - elapsed_time;
            if(remaining_time > 0) {
                try {
                    Thread.sleep(remaining_time);
                } catch (InterruptedException e) {
                    // Do nothing...
                }
            }
            last_time = System.currentTimeMillis();

            outgoing = new byte[]{0x05};
            incoming = doTransfer(outgoing);
            handleDataReply(incoming);
        }
    }

    /**
     * Skipped when construction failed, because the socket may not exist in that case.
     */
    public void cancel() {
        if (state != State.ERROR) {
            disconnect(DisconnectReason.CANCEL);
        }
    }

    private void disconnect(DisconnectReason reason) {
        Log.i(getName(), "Disconnect reason: " + reason.name());
        // Close the socket and update state
        updateState(State.DISCONNECTED, reason);
        try {
            mSocket.close();
        } catch (IOException closeException) {
            Log.e(getName(), "Disconnect Exception", closeException);
        }
    }

    /**
     * The reply layout is [command, major, minor/revision BCD]. For example, 0x01 0x02 0x35 gives
     * remoteVersionInt 0x0235 = 565 and remoteVersion "2.3.5".
     */
    private void handleVersionReply(byte[] incoming) throws IOException {
        if (incoming.length != 3) {
            throw new IOException("Version reply is not correct size");
        }
        int major = incoming[1];
        int minorBCD = incoming[2] & 0xFF;

        remoteVersionInt = (major << 8) | minorBCD;

        int minor = (minorBCD >> 4);
        int revision = (minorBCD & 0xF);

        remoteVersion = Integer.toString(major) + "." + Integer.toString(minor) + "." +
                Integer.toString(revision);
    }

    private void handleBuildReply(byte[] incoming) throws IOException {
        if (incoming.length < 2) {
            // Should be at least one data byte
            throw new IOException("Build command reply is too small");
        }
        // Everything after the echoed command byte is decoded as UTF-8 text.
        remoteBuildInfo = new String(incoming, 1, incoming.length-1, "UTF-8");
    }

    private void handleStreamInfoReply(byte[] incoming) throws IOException {
        StreamInfo streamInfo;

        // One command byte plus 44 data bytes. The whole array, command byte included, goes to
        // StreamInfo.
        if (incoming.length != 45) {
            throw new IOException("Stream info command reply is not correct size");
        }
        streamInfo = new StreamInfo(incoming);

        Intent bcastIntent = new Intent(ACTION_STREAM_INFO);
        bcastIntent.putExtra(STREAM_INFO, streamInfo);
        mBroadcastManager.sendBroadcast(bcastIntent);
    }

    private void handleDataReply(byte[] incoming) throws IOException {
        StreamData streamData;

        // 46 bytes in total; the whole array, command byte included, goes to StreamData.
        if (incoming.length != 46) {
            throw new IOException("Data reply is not correct size");
        }
        streamData = new StreamData(incoming);

        Intent bcastIntent = new Intent(ACTION_DATA);
        bcastIntent.putExtra(DATA, streamData);
        mBroadcastManager.sendBroadcast(bcastIntent);
    }
}
