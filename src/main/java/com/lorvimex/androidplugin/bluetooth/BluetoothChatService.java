/*
 * Keeps one Bluetooth link at a time and reports it through a Handler. start() runs two
 * AcceptThreads, one on the secure and one on the insecure service record, and connect() adds a
 * ConnectThread. Whichever socket is ready first goes to connected(), which cancels every other
 * thread and hands the socket to a ConnectedThread that reads until the link drops. Failure and
 * loss go through connectionEnded, which reports them and then listens again. mState and the
 * thread fields change only while this object's monitor is held, and the connect and read threads
 * check that they are still the current one before reporting, so cancelled threads end silently.
 */
package com.lorvimex.androidplugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Runs the Bluetooth chat connection for BluetoothController: listens for incoming RFCOMM
 * connections, opens outgoing ones and, once connected, reads on its own thread. Everything is
 * reported to the Handler: what 1 = state change (arg1 the state: 0 idle, 1 listening,
 * 2 connecting, 3 connected), 2 = bytes read (arg1 the count, obj the buffer), 3 = bytes written
 * (obj the bytes), 4 = connected device (data "device_name" and "device_mac_address"),
 * 6 = connection failed, 7 = connection lost.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";

    private static final String NAME_SECURE = "BluetoothChatSecure";
    private static final String NAME_INSECURE = "BluetoothChatInsecure";
    /**
     * A peer reaches a listener only when its connect uses the same UUID. Both devices therefore
     * need this same secure and insecure pair.
     */
    private static final UUID UUID_SECURE = UUID.fromString("df14729b-7a7e-4adb-ac1e-d093856f4a10");
    private static final UUID UUID_INSECURE = UUID.fromString("8898dc8c-07c8-454e-9cc8-ace613893651");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mSecureAcceptThread;
    private AcceptThread mInsecureAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Holds 0 to 3 as listed above. It is read and written under the monitor, and AcceptThread
     * reads it through getState() to know when to stop accepting.
     */
    private int mState;

    /**
     * The context is not kept: the controller may hand in null while its fragment is not attached.
     */
    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = 0;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // Every call posts a message, even when the state does not change. For example, start()
        // while already listening reports 1 again.
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Ends any connection and listens for incoming ones, secure and insecure.
     */
    public synchronized void start() {
        // Closing the connected socket makes the old ConnectedThread's read fail. Its field is
        // already null by then, so it ends without a "lost" message. Accept threads that are still
        // present are kept, not recreated.
        cancelConnectThreads();
        setState(1);
        if (mSecureAcceptThread == null) {
            mSecureAcceptThread = new AcceptThread(true);
            mSecureAcceptThread.start();
        }
        if (mInsecureAcceptThread == null) {
            mInsecureAcceptThread = new AcceptThread(false);
            mInsecureAcceptThread.start();
        }
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // The accept threads keep running, so an incoming peer can still be accepted while this
        // outgoing attempt is pending.
        cancelConnectThreads();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // The monitor is still held here, so a ConnectThread that fails at once cannot report
        // until state 2 is set. Its start() then moves the state back to 1.
        setState(2);
    }

    /**
     * Runs with the monitor held, called from an AcceptThread or ConnectThread. A ConnectThread
     * clears its own field first, so its socket survives cancelConnectThreads. A pending
     * ConnectThread cancelled here sees itself replaced and stays silent.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnectThreads();
        // Also closes the server socket of the AcceptThread that called this. That thread's loop
        // then ends, because the state is 3 or because accept() fails.
        cancelAcceptThreads();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("device_mac_address", device.getAddress());
        msg.setData(bundle);
        // Message 4 is queued before the state-3 message, so the receiver learns the device name
        // before it sees "connected".
        mHandler.sendMessage(msg);
        setState(3);
    }

    /**
     * Ends the current connection and goes back to listening.
     */
    public synchronized void disConnect() {
        // The old ConnectedThread's read fails once start() closes its socket, and it ends without
        // reporting a loss.
        start();
    }

    /**
     * Ends every thread and leaves the service idle.
     */
    public synchronized void stop() {
        cancelConnectThreads();
        cancelAcceptThreads();
        // All fields are now null, so a later start() builds fresh accept threads.
        setState(0);
    }

    /**
     * Ignored unless connected.
     */
    public void write(byte[] out) {
        ConnectedThread connectedThread;
        // Only the reference is taken under the monitor; a blocking write must not hold the lock
        // the worker threads need. If the link is cancelled in between, the write hits a closed
        // socket and only logs.
        synchronized (this) {
            if (mState != 3) return;
            connectedThread = mConnectedThread;
        }
        connectedThread.write(out);
    }

    /**
     * Callers hold the monitor. Nulling the fields is what makes a cancelled thread's "== this"
     * check fail.
     */
    private void cancelConnectThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void cancelAcceptThreads() {
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
    }

    /**
     * Reports the failure or loss, then listens again.
     */
    private synchronized void connectionEnded(int what) {
        // Called from a worker thread with the monitor held. The failure (6) or loss (7) is queued
        // before the state change back to 1.
        mHandler.obtainMessage(what).sendToTarget();
        start();
    }

    /**
     * Accepts null, since a socket may have failed to be created. An IOException on close is
     * logged, not thrown.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "close() failed", e);
        }
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread(boolean secure) {
            // If listening cannot start, the socket stays null and run() returns at once.
            BluetoothServerSocket serverSocket = null;
            try {
                serverSocket = secure
                        ? mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, UUID_SECURE)
                        : mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, UUID_INSECURE);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = serverSocket;
        }

        @Override
        public void run() {
            while (mmServerSocket != null && BluetoothChatService.this.getState() != 3) {
                BluetoothSocket socket;
                try {
                    // Blocks until a peer connects or cancel() closes the server socket, which
                    // throws and ends the loop.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                synchronized (BluetoothChatService.this) {
                    // In state 2 an incoming peer wins over the pending outgoing attempt, which
                    // connected() cancels. In state 0 or 3 the socket is dropped.
                    if (mState == 1 || mState == 2) {
                        connected(socket, socket.getRemoteDevice());
                    } else {
                        close(socket);
                    }
                }
            }
        }

        void cancel() {
            close(mmServerSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            // A null socket from a failed create is reported as a failed connection in run().
            BluetoothSocket socket = null;
            try {
                socket = secure
                        ? device.createRfcommSocketToServiceRecord(UUID_SECURE)
                        : device.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            mmSocket = socket;
        }

        @Override
        public void run() {
            // Discovery slows a connection down.
            mAdapter.cancelDiscovery();
            try {
                if (mmSocket == null) throw new IOException("no socket");
                // Blocks until the peer accepts, or until cancel() closes the socket and makes it
                // throw.
                mmSocket.connect();
            } catch (IOException e) {
                close(mmSocket);
                synchronized (BluetoothChatService.this) {
                    // Only the current attempt reports failure; one cancelled by connect(),
                    // start() or connected() is silent.
                    if (mConnectThread == this) connectionEnded(6);
                }
                return;
            }
            synchronized (BluetoothChatService.this) {
                // The attempt was replaced while connect() blocked, so the newly opened socket is
                // discarded.
                if (mConnectThread != this) {
                    close(mmSocket);
                    return;
                }
                // Cleared before connected() so that its cancelConnectThreads does not close the
                // socket being handed on.
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                // If either stream cannot be obtained, the null stream makes read() throw a
                // NullPointerException. That is caught in run() as end of stream.
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "socket streams not created", e);
            }
        }

        @Override
        public void run() {
            while (true) {
                // A new buffer for each read, since the Handler reads it later on its own thread.
                byte[] buffer = new byte[1024];
                int bytes;
                try {
                    // Returns up to 1024 bytes, or -1 at end of stream.
                    bytes = mmInStream.read(buffer);
                } catch (IOException | NullPointerException e) {
                    bytes = -1;
                }
                if (bytes < 0) {
                    synchronized (BluetoothChatService.this) {
                        // A connection this service ended itself is not reported as lost.
                        if (mConnectedThread == this) connectionEnded(7);
                    }
                    return;
                }
                // Only the first arg1 bytes of the buffer are valid. For example, a peer sending
                // "hi" gives arg1 2 with data in buffer[0] and buffer[1].
                mHandler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
            }
        }

        /**
         * Runs on the thread that called write(), not on this reader thread. Message 3 carries the
         * caller's own array.
         */
        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write() failed", e);
            }
        }

        void cancel() {
            // Closing the socket unblocks the read in run(), which then exits.
            close(mmSocket);
        }
    }
}
