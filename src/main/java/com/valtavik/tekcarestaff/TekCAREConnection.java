/*
 * Owns one TCP client connection to the server. connect() opens the socket on
 * TekCAREProtocol.PORT, sends the handshake and waits briefly for a first reply. It then starts a
 * background thread that reads lines and hands each non-empty one to the Behavior callback.
 * sendMessage writes lines while connected, and release() tears it all down. The socket, reader
 * and writer are shared by the caller's thread and the listening thread, so the methods that touch
 * them are synchronized on this object, and the flags are volatile. A failure stores a readable
 * reason for getError, but only failures after a successful connect call unexpectedDisconnection.
 */
package com.valtavik.tekcarestaff;

import android.graphics.Point;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Handles the socket connection to the server
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public class TekCAREConnection {
    private static final String TAG = TekCAREConnection.class.getSimpleName();

    /**
     * messageReceived runs on the thread that called connect for the first reply and on the
     * listening thread for later lines. unexpectedDisconnection runs while this object's lock is
     * held.
     */
    public interface Behavior {
        void messageReceived(String line);

        void unexpectedDisconnection();
    }

    private final Behavior behavior;

    private final String serverIp;
    private final int deviceId;
    private final String guid;
    private final Point displaySize;
    private boolean isLocked;

    /**
     * True only from a completed handshake until cleanupConnection; the listening loop and
     * sendMessage both test it.
     */
    private volatile boolean isConnected = false;
    /**
     * While set, the listening thread's exit is not reported as a disconnect; cleanupConnection
     * clears it, so it covers a single closure.
     */
    private volatile boolean goingOffline = false;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;

    /**
     * Reset to "" at the start of connect and filled by saveError, so a caller can read why
     * connect or the link failed.
     */
    private volatile String error;

    public enum DisconnectReason {
        UNABLE_TO_CONNECT("Unable To Connect"),
        NO_RESPONSE("No Response From Server"),
        ERROR_RECEIVED("Received Error From Server"),
        CONNECTION_LOST("Connection Lost");

        private final String description;

        DisconnectReason(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public TekCAREConnection(Behavior behavior, String serverIp, int deviceId, String guid, Point displaySize, boolean isLocked) {
        this.behavior = behavior;
        this.serverIp = serverIp;
        this.deviceId = deviceId;
        this.guid = guid;
        this.displaySize = displaySize;
        this.isLocked = isLocked;
    }

    /**
     * Check if the parameters passed to the constructor of this class would create an object equivalent to this one
     *
     * @return True if the values are equal
     */
    public boolean wouldCreateEqual(Behavior behavior, String serverIp, int deviceId, String guid, Point displaySize, boolean isLocked) {
        // The behavior is compared by identity, the strings and Point by equals.
        return this.behavior == behavior &&
                this.serverIp.equals(serverIp) &&
                this.deviceId == deviceId &&
                this.guid.equals(guid) &&
                this.displaySize.equals(displaySize) &&
                this.isLocked == isLocked;
    }

    /**
     * Abandon this connection and release any resources it owns
     */
    public synchronized void release() {
        // cleanupConnection clears isConnected before closing the socket, so the listener's
        // finally block sees false and no unexpectedDisconnection is sent for a deliberate
        // release.
        cleanupConnection();
    }

    /**
     * The next socket closure should be ignored
     */
    public void goingOffline() {
        goingOffline = true;
    }

    /**
     * Ensure everything that depends on a live connection is torn down and the behavior object is notified
     *
     * @param reason Cause of disconnect
     * @param detail Additional explanation
     */
    private synchronized void reportDisconnect(DisconnectReason reason, String detail) {
        // The error is saved before the callback so the callback can already read it through
        // getError; cleanup runs last.
        saveError(reason, detail);
        behavior.unexpectedDisconnection();
        cleanupConnection();
    }

    private void saveError(DisconnectReason reason, String detail) {
        // For example, CONNECTION_LOST with "" gives "Connection Lost", and UNABLE_TO_CONNECT with
        // "timed out" gives "Unable To Connect: timed out".
        error = reason.toString() + (detail == null || detail.isEmpty() ? "" : ": " + detail);
    }

    private synchronized void cleanupConnection() {
        // Cleared first so the listening loop stops and its finally block skips reporting this
        // closure as unexpected.
        isConnected = false;

        try {
            if (socket != null) {
                Log.v(TAG, "Closing the socket.");
                // Closing the socket also makes a readLine blocked on the listening thread fail
                // with an IOException.
                socket.close();
            } else {
                Log.v(TAG, "Running reportDisconnect with null socket.");
            }
        } catch (IOException e) {
            Log.e(TAG, "Caught in reportDisconnect()" + e.getMessage(), e);
        } finally {
            in = null;
            out = null;
            socket = null;

            goingOffline = false;
            Log.i(TAG, "Disconnected Connection.");
        }
    }

    private void startListening() {
        // Read through this reference, as cleanupConnection may clear the field at any time.
        final BufferedReader reader = in;
        Thread listeningThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The flag is rechecked after every line, so cleanup ends the loop even if
                    // more data arrives.
                    while (isConnected) {
                        String message = reader.readLine();
                        // readLine returns null at end of stream, when the server has closed its
                        // side.
                        if (message == null) {
                            break;
                        }
                        Log.v(TAG, "Connection received: " + message);

                        if (!message.isEmpty()) { // Empty lines are keep-alives and are ignored
                            behavior.messageReceived(message);
                        }
                    }
                } catch (IOException e) {
                    // A read timeout also lands here. After connect the timeout is 46000 ms, so 46
                    // seconds without even an empty keep-alive line ends the loop.
                    Log.e(TAG, "Listening interrupted by IOException " + e.getMessage(), e);
                } finally {
                    // Reports only a loss that nobody asked for: not after cleanup, and not after
                    // goingOffline().
                    if (isConnected && !goingOffline) {
                        reportDisconnect(DisconnectReason.CONNECTION_LOST, "");
                    }
                }
            }
        });

        listeningThread.start();
    }

    public synchronized void connect() {
        error = "";

        // cleanupConnection nulls the socket, so a new connect is possible only after a failure, a
        // reported disconnect or release().
        if (socket != null) {
            Log.e(TAG, "Tried to reconnect while there is an existing connection");
            return;
        }

        // Connect
        try {
            InetSocketAddress serverAddress = new InetSocketAddress(serverIp, TekCAREProtocol.PORT);
            socket = new Socket();
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            // Waits at most RESPONSE_TIMEOUT, 1000 ms, for the TCP connection.
            socket.connect(serverAddress, TekCAREProtocol.RESPONSE_TIMEOUT);
            Log.i(TAG, "Socket connected to: " + serverAddress);
            // Auto-flush acts only on println, which is why the handshake, sent with write, is
            // flushed by hand.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));



            // Initialize server connection
            String handshake = TekCAREProtocol.getInitializationCommand(deviceId, guid, displaySize.x, displaySize.y, isLocked);
            out.write(handshake);
            out.flush();
            Log.i(TAG, "Initialized connection with command: " + handshake);

            // Check for quick reject
            socket.setSoTimeout(TekCAREProtocol.RESPONSE_TIMEOUT);
            try {
                String message = in.readLine();
                Log.i(TAG, "First response from server: " + message);

                if (message == null) {
                    saveError(DisconnectReason.NO_RESPONSE, "");
                    cleanupConnection();
                    return;
                }

                if (message.startsWith("ERROR")) {
                    // This skips "ERROR" and one separator character. "ERROR bad guid" gives "bad
                    // guid", and a bare "ERROR" gives "".
                    String details = message.substring(Math.min(message.length(), "ERROR".length() + 1));
                    Log.v(TAG, "Unable to connect to server: " + message);
                    saveError(DisconnectReason.ERROR_RECEIVED, details);
                    cleanupConnection();
                    return;
                }

                // The first normal reply is delivered here, before the listening thread exists, so
                // it reaches the callback ahead of any later line.
                behavior.messageReceived(message);
            } catch (SocketTimeoutException e) {
                saveError(DisconnectReason.NO_RESPONSE, "");
                cleanupConnection();
                return;
            }

            // 45000 + 1000 gives a 46000 ms read timeout for the listening thread.
            socket.setSoTimeout(TekCAREProtocol.HEARTBEAT_RATE + TekCAREProtocol.RESPONSE_TIMEOUT);
            // Set before the listening thread starts, whose loop runs only while it is true.
            isConnected = true;
            startListening();
        } catch (IOException e) {
            Log.v(TAG, "Connecting failed: " + e.getMessage());
            saveError(DisconnectReason.UNABLE_TO_CONNECT, e.getMessage());
            cleanupConnection();
        }
    }

    public synchronized void sendMessage(String message) {
        // Messages sent while disconnected are dropped without an error.
        if (!isConnected) {
            return;
        }
        Log.d(TAG, "Trying to send to server: " + message);
        out.println(message);
        out.flush();

        // PrintWriter never throws on write; checkError flushes and returns true if any earlier
        // write failed, which is taken as a lost connection.
        if (out.checkError()) {
            reportDisconnect(DisconnectReason.CONNECTION_LOST, "");
        }
    }

    public String getServerIp() {
        return serverIp;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getError() {
        return error;
    }
}
