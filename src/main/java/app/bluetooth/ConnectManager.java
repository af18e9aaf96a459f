/*
 * Static coordinator for a network or Bluetooth link between two devices, driven by a numbered
 * stage machine. Callers set connectionMethod and call changeStage. Each stage tears down or
 * builds a ProtocolConnection (socket or Bluetooth, server or client), and that connection posts
 * events back as ActionRequest messages through a lazily created Handler into handleRequest.
 * handleRequest advances stages itself on scan results, on connect, and on echo and respond
 * messages; other events go to the TaskQueue dispatcher, which also receives error (14015) and
 * stage-change (14016) notices. An echo/respond handshake, watched by a polling watchdog thread,
 * confirms the link, while a capped log and the progress fields hold text for display.
 */
package app.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;

import java.util.ArrayList;

public class ConnectManager {
    /**
     * Joined under FileHelper.syncDir by getSubFolderPath; change it through setSubFolder so the
     * resolved path is logged.
     */
    public static String subFolder = "";
    /**
     * appendLog removes the oldest entry once the log grows past this size, so with 10 the
     * eleventh message pushes out the first.
     */
    public static int maxLogLines = 10;
    // 0 idle, 1 waiting for method, 2 ready, 3 scanning, 4 waiting for connection,
    // 5 connecting, 6 checking, 7 checked, 10 confirmed, 11 ended
    public static int stage;
    // 0 none, 1 server, 2 client
    public static int role = 0;
    // 0 none, 1 network, 2 bluetooth
    public static int connectionMethod = 0;

    public static boolean progressEnabled = true;
    /**
     * Target for the stage 5 client connection, and overwritten from the text of a Connect-Respond
     * message before stage 10.
     */
    public static Device remoteDevice = new Device();
    /**
     * When non-empty, getAddress and getLocalName both return it whatever the method is;
     * resetState sets it back to null.
     */
    public static String customAddress = null;
    /**
     * Address that stage 3 connects to for scanning; null means the own address is used and the
     * scanning connection accepts responses.
     */
    public static String scanTarget = null;
    /**
     * Copied to the scanning connection, but a scan of a specific scanTarget gets auto-reconnect
     * regardless of this flag.
     */
    public static boolean autoReconnect = true;

    /**
     * Replaced as a whole, never appended to, by the scan-finished and device-found events.
     */
    public static final ArrayList<Device> devices = new ArrayList<>();
    /**
     * Set by an incoming Connect-Respond; the watchdog reads it under lock and stops polling
     * without reporting a timeout.
     */
    public static boolean responded = false;
    /**
     * Reset to 0 by startWatchdog, incremented on each watchdog poll and set to -1 by cancelWait;
     * the watchdog stops when the value differs from what it last read.
     */
    private static int waitToken = 0;
    private static final Object lock = new Object();
    public static String address = "";

    public static long progressTotal = 0;
    public static long progressCurrent = 0;
    public static String progressText = "";
    public static Exception lastException = null;
    /**
     * The single live link: each server or client setup replaces it, and disconnect stops it and
     * sets it to null.
     */
    private static ProtocolConnection connection = null;

    private static final ArrayList<String> messageLog = new ArrayList<>();

    /**
     * Receives every event that handleRequest does not consume, plus error and stage-change
     * notices, and passes them to the Handler given in setHandler.
     */
    private static TaskQueue dispatcher = new TaskQueue();

    /**
     * English defaults for the messages below; loadStrings replaces them with resource strings
     * when given a context.
     */
    private static String errorScan = "Scanning Error";
    private static String errorBroken = "Connection Broken";
    private static String errorNoConnection = "No Network Connection";
    private static String errorNoResponse = "No Response";

    private static String textFoundDevice = "Found Device";
    private static String textFoundDevices = "Found Devices";
    private static String textDisconnected = "Disconnected";
    private static String textConnected = "Connected";
    private static String textConnectionReleased = "Connection Released";
    private static String textConnecting = "Connecting...";
    private static String textResponseTimedOut = "Response timed out";
    private static String textEchoNotSent = "Sync not sent";
    private static String textConnectionConfirmed = "Connection Confirmed";
    private static String textConnectionChecked = "Connection Checked";
    private static String textCheckConnection = "Check Connection";
    private static String textReadyToConnect = "Ready to Connect";
    private static String textWaitingForMethod = "Waiting for Method";
    private static String textConnectingTo = "Connecting to";
    private static String textWaitingForConnection = "Waiting for Connection";
    private static String textScanningForDevicesOn = "Scanning for Devices on";

    /**
     * Added to Defaults.port by getPort; set from the basePort argument of initialize.
     */
    private static int portOffset = 0;

    /**
     * Last logged text, so appendLog can skip a repeat of the same message, ignoring case.
     */
    private static String lastLogMessage = "";

    private static Handler handler = null;

    public static boolean hasNetwork() {
        // The same check that initialize uses before it sets up Bluetooth.
        return ByteBuffers.isAvailable();
    }

    public static void clearError() {
        setError((Exception) null);
    }

    public static boolean deleteLocalFile(String fileName) {
        final String dir = getSubFolderPath();
        if (fileName != null && fileName.length() > 0) {
            AppLog.verbose("Networking", "remove file: " + fileName);
            if (FileHelper.fileExists(dir, fileName)) {
                FileHelper.deleteFile(dir + fileName);
            }
        }
        // Returns true in every case, including an empty name or a file that did not exist.
        return true;
    }

    public static void clearEvents() {
        dispatcher.clear();
    }

    public static void disconnect() {
        cancelWait();
        if (connection != null) {
            // Stops the link with the flag set to true and drops the reference, after cancelWait
            // has stopped any running watchdog.
            connection.stop(true);
            connection = null;
        }
    }

    public static void setSubFolder(String folder) {
        subFolder = folder;
        AppLog.verbose("Networking", "sub folder=" + folder + " >> " + getSubFolderPath());
    }

    public static void connect() {
        // Starts the link built earlier by connectTo; stage 5 calls it right after connectTo.
        connection.start();
    }

    private static void startConnection() throws Exception {
        // The role is set to server before the method check, so it stays 1 even when the method is
        // unknown and the exception is thrown.
        role = 1; // server
        switch (connectionMethod) {
            case 1: // network
                startSocketServer();
                break;
            case 2: // bluetooth
                startBluetoothServer();
                break;
            default:
                throw new Exception("Unknown Method (server)");
        }
    }

    private static void startSocketServer() throws Exception {
        String addr = getAddress();
        if (addr == null || addr.length() == 0) throw new Exception(errorNoConnection);
        // The listening port is Defaults.port plus the offset given to initialize.
        connection = new SocketServerConnection(getHandler(), addr, getPort());
        connection.start();
    }

    public static void suspendConnection() {
        if (connection != null) connection.stopTracking();
    }

    private static void resumeConnection() {
        // Calls disconnect on the current connection but keeps the reference, unlike the public
        // disconnect, which stops the link and clears it.
        connection.disconnect();
    }

    public static boolean enableTrace() {
        if (connection != null) {
            // Returns true only when a connection exists to start tracking on.
            connection.startTracking();
        } else {
            AppLog.verbose("Networking", "enable trace: No connection set");
            return false;
        }
        return true;
    }

    public static String getLocalName() {
        if (customAddress != null && customAddress.length() > 0) return customAddress;
        if (connectionMethod == 2) {
            return BluetoothUtils.getName();
        } else {
            return ByteBuffers.getLocalAddress();
        }
    }

    public static String getAddress() {
        if (customAddress != null && customAddress.length() > 0) return customAddress;
        if (connectionMethod == 2) {
            return BluetoothUtils.getAddress();
        } else {
            return ByteBuffers.getLocalAddress();
        }
    }

    public static String getConnectionId() {
        if (connectionMethod == 2) {
            return BluetoothUtils.getName();
        } else
            return "" + getPort();
    }

    public static int getPort() {
        // With basePort 3 passed to initialize, the port is Defaults.port + 3.
        return (Defaults.port + portOffset);
    }

    public static String getSubFolderPath() {
        return FileHelper.withSeparator(FileHelper.joinPath(FileHelper.syncDir, subFolder));
    }

    public static boolean isConnected() {
        AppLog.verbose("networking", " check connection " + (connection == null ? "no conn" : connection.isRunning() + " " + connection.getHost()));
        // Requires both an existing connection and one whose isRunning reports true.
        return connection != null && connection.isRunning();
    }

    public static String getLog() {
        String result = "";
        synchronized (messageLog) {
            // Walks the list backwards, so the newest message comes first and each line ends with
            // a newline.
            for (int i = messageLog.size() - 1; i >= 0; --i)
                result += messageLog.get(i) + "\n";
        }
        return result;
    }

    /**
     * The handler is created on first use, bound to the calling thread's looper. Every message is
     * routed to handleRequest, and failures are only logged.
     */
    private static Handler getHandler() {
        if (handler == null)
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    try {
                        ConnectManager.handleRequest((ActionRequest) msg.obj);
                    } catch (Exception ex) {
                        AppLog.verbose("CONNECT MANAGER", "message handler error: " + ex.getMessage());
                    }
                }
            };
        return handler;
    }


    // stops when a response arrives; reports a timeout after five seconds
    protected static void waitForResponse() {
        // Elapsed time in milliseconds: it grows by 100 per poll, so the timeout branch is reached
        // after 50 sleeps, once count equals 5000.
        int count = 0;
        int max = 5000;
        int interval = 100;
        while (true) {
            int token;
            synchronized (lock) {
                token = waitToken;
                if (responded) break;
            }
            // cancelWait sets the token to -1, so a cancel seen here ends the loop. A cancel that
            // lands after this read ends it through the token comparison below.
            if (token < 0) break;
            synchronized (lock) {
                // A change between the two reads, from cancelWait or from startWatchdog resetting
                // the token, ends this loop.
                if (token != waitToken) break;
                waitToken++;
            }
            if (count >= max) {
                // A timeout only reports the error; it does not change stage or close the
                // connection.
                reportError(textResponseTimedOut);
                break;
            } else {
                count += interval;
                try {
                    // An interrupt is ignored and only shortens the current sleep.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private static void handleNoResponse() {
        // Cancels the watchdog first, so it cannot report a second timeout, then drops the link
        // and returns a server to listening (stage 4) and a client to ready (stage 2).
        cancelWait();
        resumeConnection();
        reportError(errorNoResponse);
        if (role == 1) changeStage(4, false);
        else moveToStage(2);
    }

    private static void sendEcho() {
        if (connection == null) return;
        // Starts the watchdog before sending, so a failed send and a silent peer are both covered.
        startWatchdog();
        // The peer answers Connect-Echo with Connect-Respond, which handleRequest turns into stage
        // 10.
        boolean result = connection.sendMessage("Connect-Echo", null);
        if (!result) {
            reportError(textEchoNotSent);
            handleNoResponse();
        }
    }

    private static void startWatchdog() {
        synchronized (lock) {
            // Both fields are reset together under lock so the new watchdog starts from a clean
            // state.
            responded = false;
            waitToken = 0;
        }
        new Thread(new Runnable() {
            public void run() {
                waitForResponse();
            }
        }).start();
    }

    private static void cancelWait() {
        synchronized (lock) {
            waitToken = -1;
        }
    }

    public static void abortConnection() {
        if (connection == null) return;
        // Only sets a flag on the connection; nothing here stops it.
        connection.aborted = true;
    }

    public static void initialize(Context context, int basePort) {
        FileHelper.initialize(context);
        portOffset = basePort;
        // Bluetooth setup runs only with a non-null context and when ByteBuffers reports
        // availability; the file helper and port offset are set in every case.
        if (context != null && ByteBuffers.isAvailable()) {
            BluetoothUtils.getAdapter();
            BluetoothClientConnection.initialize(context);
        }
    }

    public static void appendLog(String message) {
        // Empty or null text is dropped, as is a message equal to the previous one ignoring case,
        // so repeated status lines appear once.
        if (message == null || message.length() == 0 || message.equalsIgnoreCase(lastLogMessage))
            return;
        synchronized (messageLog) {
            lastLogMessage = message;
            AppLog.verbose("Connect Manager Log", message);
            messageLog.add(message);
            // Removing index 0 drops the oldest entry, keeping at most maxLogLines entries.
            if (messageLog.size() > maxLogLines) messageLog.remove(0);
        }
    }

    public static boolean sendMessage(String message) {
        return connection != null ? connection.sendMessage(message, null) : false;
    }

    private static void startBluetoothServer() throws Exception {
        String addr = getAddress();
        if (addr == null || addr.length() == 0) throw new Exception(errorNoConnection);
        connection = new BluetoothServerConnection(getHandler(), addr, getConnectionId());
        connection.start();
    }

    public static void clearLog() {
        synchronized (messageLog) {
            lastLogMessage = "";
            messageLog.clear();
        }
    }

    public static void reportError(String message) {
        Exception ex = new Exception(message);
        setError(ex);
    }

    public static void loadStrings(Context context) {
        // With a null context the English defaults stay in place.
        if (context == null) return;
        errorScan = ResourceText.getString(context, StringIds.error_con_no_scan);
        errorBroken = ResourceText.getString(context, StringIds.error_con_broken_connection);
        errorNoConnection = ResourceText.getString(context, StringIds.error_con_no_connect);
        errorNoResponse = ResourceText.getString(context, StringIds.error_con_no_response);
        textFoundDevice = ResourceText.getString(context, StringIds.txt_found_device);
        textFoundDevices = ResourceText.getString(context, StringIds.txt_found_devices);
        textDisconnected = ResourceText.getString(context, StringIds.txt_disconnected);
        textConnected = ResourceText.getString(context, StringIds.txt_connected);
        textConnectionReleased = ResourceText.getString(context, StringIds.txt_connection_released);
        textConnecting = ResourceText.getString(context, StringIds.txt_connecting);
        textResponseTimedOut = ResourceText.getString(context, StringIds.txt_response_timed_out);
        textEchoNotSent = ResourceText.getString(context, StringIds.txt_echo_not_sent);
        textConnectionConfirmed = ResourceText.getString(context, StringIds.txt_connection_confirmed);
        textConnectionChecked = ResourceText.getString(context, StringIds.txt_connection_checked);
        textCheckConnection = ResourceText.getString(context, StringIds.txt_check_connection);
        textReadyToConnect = ResourceText.getString(context, StringIds.txt_ready_to_connect);
        textWaitingForMethod = ResourceText.getString(context, StringIds.txt_waiting_for_method);
        textConnectingTo = ResourceText.getString(context, StringIds.txt_connection_to);
        textWaitingForConnection = ResourceText.getString(context, StringIds.txt_waiting_for_connection);
        textScanningForDevicesOn = ResourceText.getString(context, StringIds.txt_scanning_for_devices_on);
    }

    // handled events that change the stage are not passed on to the dispatcher
    @SuppressWarnings("unchecked")
    private static void handleRequest(ActionRequest request) {
        // Cases that return here consume the event; every case that breaks, and every unlisted
        // action, reaches dispatcher.enqueue.
        switch (request.action) {
            case 14010: // scan finished
                synchronized (devices) {
                    devices.clear();
                    // The event data is expected to be a list of Device objects; the previous list
                    // is discarded.
                    devices.addAll((ArrayList) request.data);
                }
                clearError();
                appendLog(textFoundDevices + " * " + devices.size());
                moveToStage(2);
                return;
            case 14011: // scan failed
                reportError(errorScan);
                moveToStage(2);
                return;
            case 14013: // connection released
                appendLog(textConnectionReleased);
                moveToStage(2);
                return;
            case 14001: // connected
                appendLog(textConnected);
                // Only a client in stage 5 starts the check here; in any other stage the event is
                // passed on.
                if (stage == 5) {
                    moveToStage(6);
                    return;
                }
                break;
            case 14002: // connecting
                appendLog(textConnecting);
                break;
            case 14003: // disconnected
                appendLog(textDisconnected);
                // Stops the watchdog, so no timeout follows a disconnect; the stage is left as it
                // is.
                cancelWait();
                return;
            case 14004:
            case 14005: // connection broken
                // Reports both the no-response error and the broken-connection error.
                handleNoResponse();
                reportError(errorBroken);
                return;
            case 14006: { // message received
                String text = request.text;
                if (text != null && text.startsWith("Connect-Echo")) {
                    // Replies with the prefix followed by connection.describe(), and the peer
                    // parses that text into its remoteDevice.
                    connection.sendMessage("Connect-Respond" + connection.describe(), null);
                    // A side in stage 4 or 5 that receives an echo moves to stage 6 and sends its
                    // own echo, so both sides check the link.
                    if (stage == 5 || stage == 4) moveToStage(6);
                    return;
                }
                if (text != null && text.startsWith("Connect-Respond")) {
                    responded = true;
                    // Offset 15 is the length of the prefix "Connect-Respond", so only the device
                    // description is parsed.
                    remoteDevice.parse(request.text.substring(15));
                    moveToStage(10);
                    return;
                }
                break;
            }
            case 14018: // progress
                if (progressEnabled) {
                    // The data is a long array holding the current count and then the total.
                    long[] parts = (long[]) request.data;
                    updateProgress(parts[0], parts[1]);
                }
                break;
            case 14019: // progress complete
                // Fills the bar by setting current equal to the stored total; a stored total of 0
                // clears the progress instead.
                if (progressEnabled) updateProgress(progressTotal, progressTotal);
                break;
            case 14020: // device found
                synchronized (devices) {
                    devices.clear();
                    devices.addAll((ArrayList) request.data);
                    // Logs only the last device in the new list.
                    if (devices.size() > 0)
                        appendLog(textFoundDevice + " " + devices.get(devices.size() - 1).toString());
                }
                break;
        }
        dispatcher.enqueue(request);
    }

    private static void connectToDevice(Device device) throws Exception {
        String address = ByteBuffers.getLocalAddress();
        String remote = device.getTarget();
        // A null target or a blank device address falls back to the local address, so the client
        // connects to its own host.
        if (remote == null || device.address.trim().length() == 0) remote = address;
        String[] parts = CommonUtils.splitToArray(remote, ":");
        String host = parts[0];
        int port = getPort();
        try {
            // A target of host:0, a missing port part or a non-numeric port all leave the port at
            // getPort().
            port = Integer.parseInt(parts[1]);
            if (port == 0) port = getPort();
        } catch (Exception ex) {
        }
        // Also fails when the local address is missing, even if a remote host was given.
        if (host == null || host.length() == 0 || port == 0 || address == null || address.length() == 0)
            throw new Exception(errorNoConnection);
        // The connection is only built here; stage 5 starts it with connect(), and stage 3 starts
        // it by scanning.
        connection = new SocketClientConnection(getHandler(), host, port);
    }

    public static void setHandler(Handler handler) {
        dispatcher.setHandler(handler);
    }

    public static void resetState() {
        customAddress = null;
        devices.clear();
    }


    public static void setError(Exception ex) {
        // Clearing an error neither logs nor notifies the dispatcher.
        if (ex == null) lastException = null;
        else {
            lastException = ex;
            String message = ex.getMessage();
            // Falls back to the exception's toString when it has no message text, so the log line
            // is never just "Error: ".
            if (message == null || message.length() == 0) message = ex.toString();
            appendLog("Error: " + message);
            // Reaches the dispatcher as event 14015 with the message text.
            dispatcher.submit(14015, message);
        }
    }

    private static void moveToStage(int newStage) {
        changeStage(newStage, false);
    }

    public static void changeStage(int newStage, boolean newCycle) {
        if (newCycle) clearError();
        AppLog.verbose("networking", "move from stage " + stage + " to stage " + newStage);
        // Progress and its text are cleared on every stage change, even one that fails.
        updateProgress(0, 0);
        progressText = "";
        // Without a chosen method, any move from stage 2 or higher becomes stage 1; for example,
        // from stage 5 a request for stage 0 turns into stage 1, and the log is kept.
        if (connectionMethod == 0 && stage > 1) newStage = 1;
        String addMessage = "";
        try {
            switch (newStage) {
                case 0:
                    disconnect();
                    //reset
                    stage = newStage;
                    connectionMethod = 0;
                    role = 0;
                    clearLog();
                    clearError();
                    resetState();
                    // Stages 0 and 1 also drop events still queued in the dispatcher.
                    dispatcher.clear();
                    break;
                case 1:
                    addMessage = textWaitingForMethod;
                    disconnect();
                    stage = newStage;
                    role = 0;
                    resetState();
                    dispatcher.clear();
                    break;
                case 2:
                    addMessage = textReadyToConnect;
                    disconnect();
                    stage = newStage;
                    break;
                case 3:
                    disconnect();
                    stage = newStage;
                    addMessage = textScanningForDevicesOn + " " + (scanTarget == null ? getAddress() : scanTarget);
                    // Builds a client for the scan target; configureConnection then starts the
                    // scan instead of a normal connect.
                    connectToAddress(scanTarget);
                    configureConnection(scanTarget == null);
                    break;
                case 4:
                    disconnect();
                    stage = newStage;
                    addMessage = textWaitingForConnection;
                    // Starts a server for the current method; an unknown method ends up in
                    // setError through the catch below.
                    startConnection();
                    break;
                case 5:
                    disconnect();
                    stage = newStage;
                    addMessage = textConnectingTo + " " + remoteDevice.getTarget();
                    connectTo(remoteDevice);
                    // connectTo builds the client connection that connect() then starts.
                    connect();
                    break;
                case 6:
                    cancelWait();
                    stage = newStage;
                    addMessage = textCheckConnection;
                    sendEcho();
                    startWatchdog();
                    break;
                case 7:
                    stage = newStage;
                    addMessage = textConnectionChecked;
                    break;
                case 10:
                    cancelWait();
                    stage = newStage;
                    // The watchdog is cancelled because responded was set before this stage was
                    // entered.
                    addMessage = textConnectionConfirmed + " " + remoteDevice.getTarget();
                    break;
                case 11:
                    cancelWait();
                    stage = newStage;
                    break;
            }
        } catch (Exception ex) {
            setError(ex);
        } finally {
            // Runs even after an exception, so listeners always hear of the stage change, and the
            // stage message is logged after any error text.
            dispatcher.submit(14016, "");
            if (addMessage.length() > 0) appendLog(addMessage);
        }
    }


    public static void connectTo(Device device) throws Exception {
        // Sets the client role before choosing a method, so it stays 2 even when the method is
        // unknown.
        role = 2; // client
        switch (connectionMethod) {
            case 1: // network
                connectToDevice(device);
                break;
            case 2: // bluetooth
                connectToRemote(device);
                break;
            default:
                throw new Exception("Unknown Method (client)");
        }
    }

    private static void connectToAddress(String address) throws Exception {
        Device device = new Device();
        // The scan target text is parsed into a Device, which then goes through the normal client
        // setup.
        device.parse(address);
        connectTo(device);
    }

    private static void connectToRemote(Device device) throws Exception {
        // The local fallback target has the form address:name, matching the parts split below.
        String localAddress = BluetoothUtils.getAddress() + ":" + BluetoothUtils.getName();
        String remote = device.getTarget();
        // As with the network client, a null target or a blank device address falls back to the
        // local Bluetooth target.
        if (remote == null || device.address.trim().length() == 0) remote = localAddress;
        String[] parts = CommonUtils.splitToArray(remote, ":");
        String address = parts[0];
        String name = parts[1];
        if (address == null || address.length() == 0 || localAddress == null || localAddress.length() == 0)
            throw new Exception(errorNoConnection);
        connection = new BluetoothClientConnection(getHandler(), address, name);
    }

    private static void configureConnection(boolean acceptResponses) throws Exception {
        devices.clear();
        if (connection != null) {
            // Relies on the client connection created by connectToAddress being a
            // SecureConnection.
            SecureConnection tmpConn = (SecureConnection) connection;
            tmpConn.acceptResponses = acceptResponses;
            // Auto-reconnect is forced on when a specific scan target is given, that is, when
            // responses are not accepted.
            tmpConn.autoReconnect = autoReconnect || !acceptResponses;
            // A refused scan becomes an exception, which changeStage reports through setError.
            if (!tmpConn.startScan()) throw new Exception(errorScan);
        }
    }

    /* == remote operations == */

    public static boolean sendFile(String path, String message, boolean trace) {
        // Sends from the start of the file, passing trace as the allowRelease argument.
        return sendRemoteFile(0, path, message, trace);
    }

    public static boolean sendRemoteFile(long bytesToSkip, String path, String message, boolean allowRelease) {
        boolean sending = true;
        if (path == null || path.length() == 0) sending = false;
        if (connection == null) sending = false;
        // Returns false when there is no path or no connection; otherwise the result of the
        // connection's send.
        if (sending)
            return connection.sendFile(bytesToSkip, path, message, allowRelease);
        else return false;
    }

    public static boolean sendCommand(String message, boolean allowRelease) {
        // The message goes out as a fetch request through fetchFile; without a connection the
        // result is false.
        return connection != null ? connection.fetchFile(message, allowRelease) : false;
    }

    public static void removeRemoteFile(long bytesReceived, String message) {
        if (connection == null) return;
        AppLog.verbose("Networking", "remove remote file: " + message);
        // Passes the received byte count so the connection can cancel that transfer.
        connection.cancelFile(bytesReceived, message);
    }

    public static void updateProgress(long currentCount, long totalCount) {
        // A total of 0 clears all progress fields instead of dividing by zero.
        if (totalCount == 0) {
            progressCurrent = 0;
            progressTotal = 0;
            progressText = "";
            return;
        }
        // A count past the total raises the total, so 1200 of 1000 shows as 100.0% 1200 / 1200.
        if (currentCount > totalCount)
            totalCount = currentCount;
        progressCurrent = currentCount;
        progressTotal = totalCount;
        double percent = currentCount * 100.0 / totalCount;
        // For example, 250 of 1000 gives percent 25.0 and the text "25.0% 250 / 1000".
        progressText = String.format("%1.1f%% %d / %d", percent, progressCurrent, progressTotal);
    }

    public static String getTrace(String message, boolean append, long timeout) {
        if (connection == null) {
            AppLog.verbose("Networking", "Wait for trace: No connection set");
            return "";
        }
        // Without a connection, the method returns an empty string at once instead of waiting.
        return connection.waitForMessage(message, append, timeout);
    }

}
