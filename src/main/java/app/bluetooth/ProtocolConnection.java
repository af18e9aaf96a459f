/*
 * Runs a line-based message protocol over a stream pair that subclasses supply, carrying text,
 * in-memory byte blocks and files as tagged lines such as "[*[txt]*]" or "[*[fby]*]". A worker
 * thread started by start() runs runLoop, which connects, opens a reader and writer, and then
 * polls and dispatches each incoming line through handleLine, reconnecting when the subclass
 * allows it. Outgoing lines go through writeLine from any thread, and file sends and fetches may
 * run on their own threads while the worker keeps receiving. Events reach a Handler as numeric
 * actions through notifyCallback. Callers that need a reply call startTracking, send a request and
 * then block in waitForMessage on the queue that handleLine fills.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;

import app.saf.StorageFile;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.ByteCodec;
import com.evvinia.lib.utility.FileHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Subclasses supply the transport (connecting, streams, closing the socket, liveness) and decide
 * on reconnects. handleLine and writeLine are both synchronized on the instance, so a write from a
 * sending thread waits while the worker handles a line. handleLine may still write replies itself
 * because the monitor is reentrant.
 */
public abstract class ProtocolConnection {

    // region _____VARIABLES...
    public boolean aborted = false;
    /**
     * Target of every notifyCallback post; while it is null, events are dropped without notice.
     */
    protected Handler callbackHandler=null;
    /**
     * Both streams are created lazily by openStreams and set back to null by closeStreams, so each
     * new connection gets a fresh reader and writer.
     */
    protected BufferedReader reader = null;
    protected BufferedWriter writer = null;

    /**
     * Prefix for every log line; subclasses may replace the default.
     */
    protected String logPrefix = "Base";
    /**
     * Set only by runLoop, and true from a successful tryConnect until that connection's cleanup.
     * start, sendMessage, waitForMessage and the file loops read it to stop working once the link
     * is gone.
     */
    protected boolean running = false;
    /**
     * Set by stop() or by a received "[*[stp]*]" line, and cleared only by start(). Once it is
     * set, the poll loop ends and no reconnect is tried.
     */
    protected boolean stopRequested = false;
    /**
     * Full path of the last file completed by finishFileReceive. awaitFileSize takes a non-empty
     * value as proof that the end-of-file line was processed.
     */
    protected String savedFileName = "";
    /**
     * Full path that "[*[fby]*]" chunks are appended to. An empty value means no file transfer is
     * open, and incoming chunks are then rejected.
     */
    protected String incomingFileName = "";
    /**
     * Makes the inner poll loop end the current connection. It is set by a broken pipe while
     * sending and after answering "[*[png]*]", and cleared when a new connection starts polling.
     */
    protected boolean needsReconnect = false;
    /**
     * Length the peer reports in a "[*[fsz]*]" reply. transmitFile resets it to -1 before its
     * end-of-file line so that only a fresh reply counts.
     */
    protected long remoteFileSize = -1;

    /**
     * Counts consecutive failed poll steps. It is reset after each handled line, and more than ten
     * failures in a row close the connection.
     */
    protected int errorCount = 0;

    /**
     * Guards the transfer fields where clearState and the start handlers change them together.
     */
    private final Object dataLock = new Object();
    /**
     * Read and written under messageLock. While it is false, queueMessage drops lines, so the
     * queue cannot grow when nobody is waiting.
     */
    private boolean recording = false;

    // endregion

    // region ___________ CONSTRUCTORS ...
    public ProtocolConnection(Handler callbackHandler) {
        setCallbackHandler(callbackHandler);
    }
    // endregion

    protected Thread worker = null;

    // region ___________ PUBLICS ...
    public void stop(boolean notifyCallback) {
        // Setting the flag first makes the worker's poll loop and outer loop end without a
        // reconnect, even if the writes below fail.
        stopRequested = true;
        // Tells the peer to stop as well; the peer's handleLine sets its own stopRequested on this
        // line.
        sendStop();
        try {
            // The short pause gives the stop line time to leave before the streams close.
            Thread.sleep(50);
            closeStreams();
            if (notifyCallback)
                onStopped();
        } catch (Exception ignored) {}
    }

    /**
     * Sends an optional text line and an optional byte block. It returns false without writing
     * when a stop is pending, there is no connection or writer, or the subclass refuses. Any
     * exception is logged and also gives false.
     */
    public boolean sendMessage(final String message, final byte[] data) {
        try {
            // Opening first lets a send made right after connecting create the reader and writer
            // itself; openStreams only builds the ones that are still null.
            openStreams();
            if (stopRequested)
                return false;
            if (!isRunning())
                return false;
            if (writer == null)
                return false;
            if (!canSend())
                return false;
            if (message != null) {
                // Long texts are cut to 300 characters in the log only; the full message is still
                // written.
                AppLog.verbose("Networking", logPrefix + " Send Msg: " + (message.length() > 300 ? message.substring(0, 300) + "..." : message));
                // The receiving handleLine posts the text after the nine-character tag and also
                // queues the whole line for waitForMessage.
                writeLine("[*[txt]*]" + message);
            }
            if (data != null) {
                sendData(data);
            }
            return true;
        } catch (Exception e) {
            AppLog.verbose("Networking", logPrefix + " Send Message Error: " + e.getMessage());
            // A broken pipe makes runLoop drop this connection at its next poll and connect again
            // if shouldReconnect allows it.
            if (e.getMessage()!=null && e.getMessage().toLowerCase().contains("broken pipe"))
                needsReconnect = true;
            return false;
        }
    }
    public abstract String getHost();
    public abstract String getPort();
    public String describe() {
        // Sent back in the "[*[ack]*]" reply to a ping, joining host, port, ByteBuffers.getInfo()
        // and Defaults.clientInfo with colons.
        return getHost() + ":" + getPort() + ":" + ByteBuffers.getInfo() + ":" + Defaults.clientInfo;
    }
    public void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }
    public boolean isRunning() {
        return running;
    }
    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Written directly with sendRaw, so unlike sendMessage it skips the running and canSend checks
     * and fails only when writing throws.
     */
    public boolean sendStop() {
        return sendRaw("[*[stp]*]");
    }

    /**
     * With async true the transfer runs on a new thread, and true only means the thread was
     * started. Otherwise the result of transmitFile is returned after the peer has answered with
     * its size.
     */
    public boolean sendFile(final long actionID,
                            final String displayName,
                            final String storagePath,
                            boolean async) {
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    transmitFile(actionID, displayName, storagePath);
                }
            }).start();
            return true;
        } else {
            return transmitFile(actionID, displayName, storagePath);
        }
    }
    /**
     * Asks the peer for a file in the shared folder. As with sendFile, the async form returns true
     * at once and reports failure only through callbacks.
     */
    public boolean fetchFile(final String name, boolean async) {
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveFile(name);
                }
            }).start();
        } else {
            return receiveFile(name);
        }
        return true;
    }
    /**
     * Only closes the transport and leaves every flag as it is.
     */
    public void disconnect() {
        closeSocket();
    }

    // Start queueing received lines for waitForMessage
    public void startTracking() {
        // Clearing aborted here lets a new wait start after an earlier abort.
        aborted = false;
        synchronized (messageLock) {
            recording = true;
        }
    }

    public void stopTracking() {
        synchronized (messageLock) {
            recording = false;
            // Clearing the queue means a later startTracking never sees replies left over from
            // this session.
            pendingMessages.clear();
        }
    }

    /**
     * Checks the tracked queue every Defaults.sendDelay milliseconds and returns the first line
     * that starts with prefix. It returns an empty string on timeout, abort, disconnect or error.
     * A timeoutSeconds of zero disables the countdown, so the wait then ends only on a match, an
     * abort or a disconnect. Lines that do not match are consumed and discarded.
     */
    public String waitForMessage(String prefix, boolean includePrefix, long timeoutSeconds) {
        long timeoutMs = timeoutSeconds * 1000;
        long remaining = timeoutMs;

        String target = prefix;

        try {
            AppLog.verbose("Networking", "wait for trace: " + isRunning() + " * " + remaining + " , " + aborted);
            // remaining >= 0 allows one more pass after the countdown reaches zero. For example,
            // with a timeout of 60 seconds and a delay of 100 ms, that makes about 601 sleeps when
            // no other line arrives.
            while (!aborted && isRunning() && remaining >= 0) {
                Thread.sleep(Defaults.sendDelay);
                if (timeoutMs > 0) {
                    remaining -= Defaults.sendDelay;
                }

                // Drains every queued line before sleeping again, so a burst of lines is checked
                // in a single pass.
                while (true) {
                    String message = "";
                    if (aborted) break;

                    synchronized (messageLock) {
                        if (pendingMessages.size() > 0) {
                            message = pendingMessages.remove(0);
                        }
                    }

                    // An empty string means the queue was empty; a queued line is never empty
                    // because handleLine ignores empty lines.
                    if (message.length() == 0) {
                        break;
                    }

                    // Strips everything up to and including the first "]*]". For example,
                    // "[*[txt]*]hello" gives idx 6 and leaves "hello", so prefix is then matched
                    // against the payload.
                    if (!includePrefix) {
                        int idx = message.indexOf("]*]");
                        if (idx > 0) {
                            message = message.substring(idx + 3);
                        }
                    }

                    if (message.startsWith(target)) {
                        return message;
                    }

                    // any other message restarts the timeout
                    remaining = timeoutMs;
                }
            }
        } catch (Exception e) {
            AppLog.verbose("Networking", "wait for message error: " + e.getMessage());
            // The failure is reported as action 14008, the same action used for connect and
            // transfer errors, with the exception as data.
            notifyCallback(14008, e.getMessage(), e);
        }
        return "";
    }

    // endregion

    // region _____PROTECTED___________ ...

    protected abstract boolean tryConnect() throws Exception;

    /**
     * Called on the worker thread once per connection, after the streams open and before action
     * 14001 is posted.
     */
    protected abstract void onConnected();

    /**
     * Last gate in sendMessage; returning false drops the message and makes sendMessage return
     * false.
     */
    protected abstract boolean canSend();

    /**
     * Checked before every poll; false ends the current connection as if it had dropped.
     */
    protected abstract boolean isConnectionAlive();

    /**
     * Asked after each connection closes, unless a stop was requested; false ends runLoop.
     */
    protected abstract boolean shouldReconnect();

    /**
     * Runs on the caller's thread from stop(true), after the streams are closed.
     */
    protected abstract void onStopped();

    /**
     * Called from the final cleanup of runLoop on every exit from its main try block.
     */
    protected abstract void releaseResources();

    /**
     * Only missing streams are created, so calling this before each send costs nothing once
     * connected. The 8192-character buffers mean a line leaves only when writeLine flushes it.
     */
    protected void openStreams() throws Exception {
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(openInputStream()), 8192);
        }
        if (writer == null) {
            writer = new BufferedWriter(new OutputStreamWriter(openOutputStream()), 8192);
        }
    }

    protected abstract InputStream openInputStream() throws Exception;
    /**
     * Supplied by the subclass for the current connection; openStreams wraps both with the
     * platform default charset.
     */
    protected abstract OutputStream openOutputStream() throws Exception;

    /**
     * Closing the writer first flushes any buffered output. Both fields become null even when
     * close fails, so the next connection builds new ones.
     */
    protected void closeStreams() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {}
            writer = null;
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {}
            reader = null;
        }
    }
    /**
     * Returns at once when already running. Otherwise it clears stopRequested, so an earlier stop
     * does not end the new loop immediately, and runs runLoop on a new worker thread.
     */
    public void start() {
        if (running)
            return;

        stopRequested = false;

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        });
        worker.start();
    }
    /**
     * Repeats connect, poll and cleanup until a stop, a failed tryConnect, an interrupted
     * connection or a refused reconnect. It posts 14002 on entry, 14001 once the streams are open,
     * 14004 on interruption, 14003 after each connection, 14008 on connect errors and 14013 after
     * resources are released.
     */
    protected void runLoop() {
        if (running)
            return;

        try {
            // Looper.prepare throws if the thread already has a looper, and that exception is
            // ignored; the looper lets code running on this thread create Handlers.
            Looper.prepare();
        } catch (Exception ignored) {}

        try {
            // Starts with no transfer state and no buffer left from an earlier run.
            resetTransfer();
            notifyCallback(14002, null, null);

            initialize();

            // tryConnect runs again for each reconnect round. A false result ends the loop; an
            // exception ends it through the outer catch.
            while (!stopRequested && tryConnect()) {
                running = true;
                boolean sentConnectedEvent = false;

                try {
                    // needsReconnect is cleared after the pause so that a flag left from the old
                    // connection does not end the new one at once.
                    Thread.sleep(100);
                    needsReconnect = false;

                    while (running && !stopRequested) {
                        if (needsReconnect)
                            break;

                        try {
                            if (!isConnectionAlive() )
                                break;

                            // Streams are opened on the first poll of each connection. A failure
                            // here is caught below like any other poll error and retried on the
                            // next pass after the 100 ms pause.
                            if (!sentConnectedEvent) {
                                try {
                                    openStreams();
                                } catch (Exception e) {
                                    AppLog.verbose("Networking", "pipes not created");
                                    Thread.sleep(100);
                                    throw new Exception("pipes not created");
                                }
                                onConnected();
                                notifyCallback(14001, null, null);
                                sentConnectedEvent = true;
                            }

                            // pollLine handles at most one line per pass and returns null when the
                            // reader has nothing ready; the loop then waits 200 ms instead of
                            // spinning.
                            String input = pollLine();
                            if (input == null)
                                Thread.sleep(200);

                        } catch (Exception e) {
                            AppLog.verbose("Networking", logPrefix + " Process Line failed: " + e.toString());
                            try {
                                e.printStackTrace();
                            } catch (Exception ignored) {}

                            // errorCount is reset only after a line is handled, so eleven failures
                            // without a good line in between end this connection, for example
                            // eleven lines that do not begin with "[*[".
                            errorCount++;
                            if (errorCount > 10) {
                                // The peer is told to stop, but here only this connection ends.
                                // stopRequested is not set, so shouldReconnect still decides on a
                                // new round.
                                sendRaw("[*[stp]*]");
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Reached when something outside the per-poll handler throws, such as an
                    // interrupted sleep; this leaves runLoop with no reconnect.
                    AppLog.verbose("Networking", logPrefix + " Connection Interrupted: " + e.getMessage());
                    notifyCallback(14004, null, null);
                    break;
                } finally {
                    // Runs at the end of every connection, so each round closes the streams, posts
                    // 14003 and closes the socket before running goes false and any reconnect
                    // starts.
                    closeStreams();
                    AppLog.verbose("Networking", logPrefix + " Disconnected");
                    notifyCallback(14003, null, null);

                    closeSocket();
                    running = false;
                }

                // A stop from either side, whether a local stop() or a received stop line, always
                // takes priority over shouldReconnect.
                if (stopRequested || !shouldReconnect()) {
                    break;
                }
            }
        } catch (Exception e) {
            AppLog.verbose("Networking", logPrefix + " Connect Error: " + e.getMessage());
            // Failures in initialize or tryConnect are reported with their message as 14008 and
            // end the loop.
            notifyCallback(14008, e.getMessage(), null);
        } finally {
            releaseResources();
            AppLog.verbose("Networking", logPrefix + " Released");
            notifyCallback(14013, null, null);
            // Clearing worker lets a later start create a fresh thread.
            worker = null;
        }
    }

    /**
     * Called at the end of each connection in runLoop and by disconnect.
     */
    protected abstract void closeSocket();

    /**
     * Runs once per runLoop before the first tryConnect; an exception from it is reported as 14008
     * and skips all connect attempts.
     */
    protected abstract boolean initialize() throws Exception;

    /**
     * Dispatches one received line by its nine-character tag and returns whether it was acted on.
     * Control tags are handled without queuing. Data-start, data-end, file-start, file-end,
     * delete, text and unknown lines are also queued for waitForMessage.
     */
    protected synchronized boolean handleLine(String line) throws Exception {
        if (line == null || line.length() == 0) {
      return false;
    }

    boolean result = false;
    boolean isText = false;
    try {
      // A subclass may claim any line first. A claimed line is never queued, because isText is
      // still false when the finally block runs.
      if (handleCustomLine(line))
        return true;

      if (line.startsWith("[*[png]*]")) {
                    // A ping is answered with describe() and then ends this connection through
                    // needsReconnect, so the next round reconnects if shouldReconnect allows it.
                    sendRaw("[*[ack]*]" + describe());
                    needsReconnect = true;
                    result = true;
            } else if (line.startsWith("[*[ack]*]")) {
                    // Everything after the tag goes to onAck, which does nothing unless
                    // overridden.
                    onAck(line.substring(9));
                    result = true;
            } else if (line.startsWith("[*[stp]*]")) {
                    // Only the flag is set; the poll loop sees it and ends without a reconnect.
                    stopRequested = true;
                    result = true;
            } else if (line.startsWith("[*[dby]*]")) {
                    result = applyDataBytes(line.substring(9));
            } else if (line.startsWith("[*[fby]*]")) {
                    result = receiveFileBytes(line.substring(9));
            } else if (line.startsWith("[*[fsz]*]")) {
                    result = setRemoteFileSize(line.substring(9));
            } else if (line.startsWith("[*[fgt]*]")) {
                    // The peer asks for a file from the shared folder. The file is sent back on a
                    // new thread, so the worker keeps reading the peer's lines during the
                    // transfer.
                    result = serveFileRequest(0, line.substring(9));
            } else {
                // from here on every line is queued for waitForMessage
                isText = true;

                if (line.startsWith("[*[dst]*]")) {
                    result = startDataBlock(line);
                } else if (line.startsWith("[*[deo]*]")) {
                    result = deliverBytes();
                } else if (line.startsWith("[*[fst]*]")) {
                    result = startIncomingFile(line.substring(9));
                } else if (line.startsWith("[*[feo]*]")) {
                    result = finishFileReceive(line.substring(9));
                } else if (line.startsWith("[*[fdl]*]")) {
                    String deleteName = line.substring(9);
                    // A delete is applied only to names inside the shared folder. The sending side
                    // uses it to discard a partly received file after a failed or aborted
                    // transfer.
                    result = isNameInFolder(deleteName) && ConnectManager.deleteLocalFile(deleteName);
                } else if (line.startsWith("[*[txt]*]")) {
                    AppLog.verbose("Networking", logPrefix + " Recvd Msg: " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
                    // Text lines are posted to the handler without the tag and queued with it.
                    notifyCallback(14006, line.substring(9), null);
                    result = true;
                } else {
                    // Unknown lines return false but are still queued; only their first 30
                    // characters are logged.
                    AppLog.verbose("Networking", logPrefix + " Recvd Unexpected Line: " + (line.length() > 30 ? line.substring(0, 30) : line));
                }
            }
    } finally {
      // The line is queued in the finally block, after its handler has run. A waiter that sees
      // "[*[feo]*]" can therefore rely on finishFileReceive having already set savedFileName. A
      // line whose handler throws is queued too.
      if (isText)
        queueMessage(line);
    }

    return result;
  }

  /**
   * Ends an in-memory block by posting the assembled dataBuffer as action 14007, even if fewer
   * bytes arrived than announced. clearState(false) then resets the counters but keeps the array
   * until the next "[*[dst]*]" replaces it.
   */
  protected boolean deliverBytes() {
        try {
            synchronized (dataLock) {
                if (remainingBytes > 0) {
                    AppLog.verbose("Networking", logPrefix + " Get Bytes still expected data: " + remainingBytes);
                }
            }
            notifyCallback(14007, null, dataBuffer);
            return true;
        } catch (Exception e) {
            AppLog.verbose("Networking", logPrefix + " Get Bytes Error: " + e.getMessage());
            return false;
        } finally {
            clearState(false);
        }
    }

    protected void resetTransfer() {
        // Drops the buffer too, unlike the clearState(false) after a block is delivered.
        clearState(true);
    }

    /**
     * Parses the peer's "[*[fsz]*]" reply. Text that is not a number stores 0, which transmitFile
     * treats as a wrong size unless the file was empty.
     */
    private boolean setRemoteFileSize(String value) {
        long size = 0;
        try {
            size = Long.parseLong(value);
        } catch (Exception ignored) {}
        remoteFileSize = size;
        AppLog.verbose("Networking", "remote file size returned as: " + remoteFileSize);
        return true;
    }

    /**
     * Expects "size[!]name"; for example, "5000[!]notes.txt" opens a 5000-byte transfer into the
     * shared folder. An unreadable size becomes 0. A missing or escaping name throws, and runLoop
     * counts that as a poll error.
     */
    private boolean startIncomingFile(String remainder) throws Exception {
        long size = 0;
        int sep;
        synchronized (dataLock) {
            if (remainingBytes > 0) {
                AppLog.verbose("Networking", logPrefix + " File Start, but still expected data: " + remainingBytes);
            }
        }

        // savedFileName is cleared so that a waiter cannot mistake the previous file for this one.
        savedFileName = "";
        resetTransfer();

        sep = remainder.indexOf("[!]");
        try {
            size = Long.parseLong(remainder.substring(0, sep));
        } catch (Exception ignored) {}
        String fileName = remainder.substring(sep + 3);

        if (fileName.length() == 0) {
            AppLog.verbose("Networking", logPrefix + " File Start, no filename");
            throw new Exception("Missing filename");
        }
        if (!isNameInFolder(fileName)) {
            AppLog.verbose("Networking", logPrefix + " File Start, invalid filename");
            throw new Exception("Invalid filename");
        }

        String folder = ConnectManager.getSubFolderPath();

        // Any existing file is removed first because chunks are appended and would otherwise
        // extend the old content.
        if (FileHelper.fileExists(folder, fileName))
            FileHelper.deleteFile(folder + fileName);
        synchronized (dataLock) {
            incomingFileName = folder + fileName;
            dataBuffer = new byte[2048];
            remainingBytes = size;
            totalBytes = size;
        }
        return true;
    }

    /**
     * Closes a file transfer. The text after the tag is read as milliseconds and, when non-zero,
     * set as the file's last-modified time, which is what transmitFile sends there. The local
     * length is sent back as "[*[fsz]*]" so the sender can compare sizes; it is 0 when no file is
     * open or the file is missing.
     */
    protected boolean finishFileReceive(final String byteCount) {
        try {
            long l = 0;
            synchronized (dataLock) {
                if (remainingBytes > 0) {
                    AppLog.verbose("Networking", logPrefix + " Get File Bytes still expected data: " + remainingBytes);
                }
            }

            if (incomingFileName.length() > 0) {
                StorageFile file = FileHelper.getFile(incomingFileName.replace("file://", ""));
                AppLog.verbose("Networking", "remote file finished: " + byteCount + " " + incomingFileName);
                if (file.exists()) {
                    l = file.length();
                    if (byteCount.length() > 0) {
                        try {
                            long ms = Long.parseLong(byteCount);
                            if (ms != 0)
                                FileHelper.setLastModified(file, ms);
                        } catch (Exception ignored) {}
                    }
                }
            }
            AppLog.verbose("Networking", "remote file size: " + l);
            // Sent even when the file is missing, so the sender's wait always gets an answer; a 0
            // then fails its size check unless the file was empty.
            writeLine("[*[fsz]*]" + l);
            notifyCallback(14014, incomingFileName, null);
            return true;
        } catch (Exception e) {
            AppLog.verbose("Networking", logPrefix + " File End Error: " + e.getMessage());
            return false;
        } finally {
            // Recording the path before resetTransfer empties incomingFileName is what lets
            // awaitFileSize confirm the file after seeing the end line.
            savedFileName = incomingFileName;
            resetTransfer();
        }
    }

    /**
     * Builds an ActionRequest bound to callbackHandler and calls post(). Nothing is sent when
     * there is no handler or the subclass suppresses the action, and failures in post are only
     * logged.
     */
    protected void notifyCallback(int action, String value, Object data) {
        if (callbackHandler == null)
            return;

        if (isCallbackSuppressed(action))
            return;

        ActionRequest req = new ActionRequest(0, action, value, callbackHandler);

        try {
            req.action = action;
            req.message = value;
            req.data = data;
            req.post();
        } catch (Exception e) {
            AppLog.verbose("Networking", logPrefix + " Make Callback Error: " + e.getMessage());
        }
    }

    protected boolean isCallbackSuppressed(int action) {
        // Hook for subclasses to drop chosen actions; by default every action is passed on.
        return false;
    }

    /**
     * Receives the payload of a "[*[ack]*]" line; from this class that payload is a describe()
     * string.
     */
    protected void onAck(String data) {}

    // endregion

  protected boolean handleCustomLine(String line) {
    // By default no line is claimed, so every line reaches the built-in tags.
    return false;
  }

  // region ___________ PRIVATES ...
    private void queueMessage(String line) {
        // Lines that arrive while nobody is tracking are dropped; tracked lines keep their arrival
        // order for waitForMessage.
        synchronized (messageLock) {
            if (recording) {
                pendingMessages.add(line);
            }
        }
    }

    /**
     * Peer-requested files use action ID 0. A rejected name only returns false, and nothing is
     * sent back.
     */
    private boolean serveFileRequest(long actionID, String name) {
        if (!isNameInFolder(name)) {
            AppLog.verbose("Networking", logPrefix + " File request, invalid filename");
            return false;
        }
        return queueFileSend(actionID, ConnectManager.getSubFolderPath(), name);
    }

    // A name relative to the shared folder: not absolute and with no ".." segment
    private static boolean isNameInFolder(String name) {
        // For example, "docs/a.txt" passes, while "", "/etc/x", "\\x" and "a/../b" fail. Only
        // whole ".." segments are refused, so "a..b" passes.
        if (name == null || name.length() == 0)
            return false;
        if (name.startsWith("/") || name.startsWith("\\"))
            return false;
        // The name is split on both slash kinds, so "a\\..\\b" is refused as well.
        for (String part : name.split("[/\\\\]")) {
            if (part.equals(".."))
                return false;
        }
        return true;
    }

    /**
     * Always asynchronous, so the worker thread that handles the request is not blocked by the
     * transfer.
     */
    private boolean queueFileSend(final long actionID, final String folderPath, final String fileName) {
        return sendFile(actionID, fileName, folderPath + fileName, true);
    }

    /**
     * Parses "offset[!]length[!]encoded" and appends the decoded bytes to incomingFileName. The
     * leading offset is skipped, so chunks are written in arrival order. For example,
     * "4096[!]904[!]..." appends 904 bytes and then reports {received, total} as action 14018.
     */
    public boolean receiveFileBytes(String data) throws Exception {
        String value;
        int sep;
        sep = data.indexOf("[!]");
        value = data.substring(sep + 3);
        sep = value.indexOf("[!]");
        int len = Integer.parseInt(value.substring(0, sep));
        byte[] bytes = ByteCodec.decode(value.substring(sep + 3));
        // A length that disagrees with the decoded bytes throws; runLoop counts that as a poll
        // error, and the bytes are not written.
        if (bytes.length != len) {
            AppLog.verbose("Networking", logPrefix + " process File Bytes length mismatch: " + bytes.length + " vs " + len);
            throw new ArrayIndexOutOfBoundsException("file bytes length mismatch: " + bytes.length + " vs " + len);
        }

        // Chunks that arrive with no open transfer, for example after a delete or before the start
        // line, are rejected.
        if (incomingFileName.length() == 0) {
            AppLog.verbose("Networking", logPrefix + " process File Bytes no filename");
            throw new ArrayIndexOutOfBoundsException("remote file name not set");
        }

        if (!FileHelper.appendBytes(incomingFileName, bytes, len)) {
            AppLog.verbose("Networking", logPrefix + " cannot write bytes to file");
            throw new IOException("cannot write bytes to file");
        }

        // awaitFileSize watches this counter to tell a slow transfer from a stalled one.
        remainingBytes -= len;
        notifyCallback(14018, null, new long[]{totalBytes - remainingBytes, totalBytes});
        return true;
    }

    /**
     * Uses the same "offset[!]length[!]encoded" layout as file chunks, but the offset is used
     * here. ByteBuffers.copy receives dataBuffer, the offset and the length. For example,
     * "2048[!]452[!]..." targets offset 2048 with 452 bytes.
     */
    private boolean applyDataBytes(String data) throws Exception {
        int sep = data.indexOf("[!]");
        int offset = Integer.parseInt(data.substring(0, sep));
        String value = data.substring(sep + 3);
        sep = value.indexOf("[!]");
        int len = Integer.parseInt(value.substring(0, sep));
        byte[] bytes = ByteCodec.decode(value.substring(sep + 3));
        if (bytes.length != len) {
            AppLog.verbose("Networking", logPrefix + " process Bytes length mismatch: " + bytes.length + " vs " + len);
            throw new ArrayIndexOutOfBoundsException("bytes length mismatch: " + bytes.length + " vs " + len);
        }
        ByteBuffers.copy(bytes, dataBuffer, offset, len);
        remainingBytes -= len;
        return true;
    }

    /**
     * Resets all transfer fields together under dataLock. With removeBuffer false, dataBuffer is
     * kept, which is what deliverBytes relies on after posting it.
     */
    protected void clearState(boolean removeBuffer) {
        synchronized (dataLock) {
            incomingFileName = "";
            if (removeBuffer)
                dataBuffer = null;
            remainingBytes = 0;
            totalBytes = 0;
        }
    }

    /**
     * Starts an in-memory block of the announced size; for example, "[*[dst]*]2500" allocates a
     * 2500-byte buffer. A bad number returns false and leaves no buffer, because resetTransfer ran
     * first.
     */
    private boolean startDataBlock(String line) {
        int size;
        synchronized (dataLock) {
            if (remainingBytes > 0) {
                AppLog.verbose("Networking", logPrefix + " Data Start, but still expected data: " + remainingBytes);
            }
        }
        resetTransfer();
        try {
            size = Integer.parseInt(line.substring(9));
        } catch (Exception e) {
            AppLog.verbose("Networking", logPrefix + " data start Error: " + e.getMessage());
            return false;
        }
        synchronized (dataLock) {
            dataBuffer = new byte[size];
            remainingBytes = size;
            totalBytes = remainingBytes;
        }
        return true;
    }

    // ── Reads one "[*[" line; null when nothing is available ─
    private String readFrame(BufferedReader reader) throws Exception {
        // Reads the three-character start marker first, so a line that does not begin with "[*["
        // is detected before the rest of it is read with readLine.
        char[] prefix = new char[3];
        int n = -1;

        // A read failure other than a broken pipe counts as "no data available".
        try {
            // Only a broken pipe is passed on, and runLoop counts it as a poll error. Any other
            // read failure returns null, just like an idle reader.
            n = reader.read(prefix);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("broken pipe")) {
                throw e;
            }
            n = -1;
        }

        if (n <= 0) {
            return null;
        }
        // A single NUL character is treated as no data rather than as a bad marker.
        if (n == 1 && prefix[0] == '\0') {
            return null;
        }

        String p = new String(prefix);
        if (!p.equals("[*[")) {
            // runLoop counts this exception as a poll error; the three characters read are already
            // consumed from the stream.
            throw new Exception("Missing Indicator (start) **" + p + "**");
        }

        String p2 = reader.readLine();

        return p + p2;
    }
    // ── Writes one line and flushes ──
    protected synchronized void writeLine(String msg) throws Exception {
        // Synchronized on the instance, so lines written by the worker, sending threads and
        // callers never interleave. Flushing after each line sends it at once instead of leaving
        // it in the 8192-character buffer.
        writer.append(msg);
        writer.newLine();
        writer.flush();
    }

    /**
     * Splits data into blocks of at most 1024 bytes between a "[*[dst]*]" line and a "[*[deo]*]"
     * line. For example, 2500 bytes give dst 2500, then dby lines at offsets 0, 1024 and 2048 with
     * lengths 1024, 1024 and 452, then deo. An empty array sends only dst 0 and deo.
     */
    private void sendData(byte[] data) throws Exception {
        int remaining = data.length;
        AppLog.verbose("Networking", logPrefix + " Send Data: " + remaining);
        writeLine("[*[dst]*]" + remaining);
        int offset = 0;
        int blkLen;
        while (remaining > 0) {
            blkLen = 1024;
            if (blkLen > remaining) {
                blkLen = remaining;
            }
            // Each block carries its offset and length, so the receiver can place it and check the
            // decoded size.
            writeLine("[*[dby]*]" + offset + "[!]" + blkLen + "[!]" + new String(ByteCodec.encode(data, offset, blkLen)));
            offset += blkLen;
            remaining -= blkLen;
        }
        writeLine("[*[deo]*]");
    }

    /**
     * Writes one line without the connection checks of sendMessage and turns any failure,
     * including a missing writer, into false.
     */
    protected boolean sendRaw(String message) {
        try {
            AppLog.verbose("Networking", logPrefix + " Send raw  Msg: " + message);
            writeLine(message);
            return true;
        } catch (Exception e) {
            AppLog.verbose("Networking", logPrefix + " Send Raw Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * ready() keeps the poll from blocking when nothing has arrived, so the worker can check the
     * stop and reconnect flags between lines.
     */
    private String pollLine() throws Exception {
        BufferedReader r = reader;
        if (r == null) {
            // Thrown when the streams were closed under the running loop; runLoop counts it as a
            // poll error.
            throw new Exception("No Connection");
        }

        String line = null;
        if (r.ready()) {
            line = readFrame(reader);
            handleLine(line);
            // Reached only when handleLine returned without throwing, so one good line clears the
            // run of errors.
            errorCount = 0;
        }
        return line;
    }

    // ── File receiving ───────────────────────────────────
    private boolean receiveFile(String fileName) {
        long size;
        // Runs on the caller's thread while the worker thread receives the chunks. This method
        // only requests the file, waits for the start and end lines, and then checks the result on
        // disk.
        aborted = false;
        savedFileName = "";
        resetTransfer();
        AppLog.verbose("Networking", "get file: " + fileName);
        try {
            // Tracking starts before the request is written, so a fast "[*[fst]*]" reply cannot
            // arrive before queuing is on.
            startTracking();
            writeLine("[*[fgt]*]" + fileName);
            size = awaitFileSize();
            AppLog.verbose("Networking", "wait file: " + size);
            if (aborted) return false;
            if (size == -1) {
                throw new Exception("Incoming file not detected");
            } else {
                // The file on disk is compared by length with the size from the start line; for
                // example, an announced 5000 with 4096 bytes on disk fails.
                StorageFile file = FileHelper.getFileInFolder(ConnectManager.getSubFolderPath(), fileName);
                if (!file.exists()) {
                    throw new Exception("Incoming file not found");
                } else if (file.length() != size) {
                    throw new Exception("Incoming file size incorrect");
                } else {
                    AppLog.verbose("Networking", "get file ok: " + fileName);
                }
            }
        } catch (Exception e) {
            AppLog.verbose("Networking", "get file error: " + e.toString());
            notifyCallback(14008, e.getMessage(), null);
            // Any failure deletes the local copy, so a partial file is not left in the shared
            // folder.
            ConnectManager.deleteLocalFile(fileName);
            return false;
        } finally {
            // On every exit the queue is cleared and tracking stops, so lines from this fetch
            // never reach a later wait.
            stopTracking();
            resetTransfer();
        }
        return true;
    }

    // ── Wait for transfer start, return remote-reported size ──
    private long awaitFileSize() throws Exception {
        // Waits up to 60 seconds for the start line, and any other tracked line restarts that
        // wait. The prefix is kept so the size can be parsed from the line.
        String trace = waitForMessage("[*[fst]*]", true, 60);

        AppLog.verbose("Networking", "wait for file name: " + trace);
        if (trace.length() == 0) return -1;
        if (aborted) return -1;

        // startCount counts successive end-line waits in which remainingBytes did not change.
        // bytesWrittenLast starts at -1 so that the first check never counts as a stall.
        int startCount = 0;
        long bytesWrittenNow;
        long bytesWrittenLast = -1;
        // The size comes from the start line itself: a small file may already be received, and
        // the transfer state reset, by the time this thread reads the queued line.
        long size = Long.parseLong(trace.substring(9, trace.indexOf("[!]")));

        // Each pass waits up to 60 seconds for "[*[feo]*]", and other tracked lines restart that
        // wait.
        while (!aborted && isRunning()) {
            trace = waitForMessage("[*[feo]*]", true, 60);

            if (trace.length() > 0) {
                // The end line is queued only after finishFileReceive has set savedFileName. An
                // empty value therefore means the end arrived with no file open, and the fetch
                // fails.
                if (savedFileName.length() != 0) {
                    AppLog.verbose("Networking", "saved file: " + savedFileName + "=" + size);
                    return size;
                }
                break;
            } else {
                // No end-of-file line yet: check whether bytes are still arriving
                bytesWrittenNow = remainingBytes;

                // remainingBytes drops with each chunk, so an unchanged value between waits means
                // no chunk arrived. Eleven such waits in a row give up, which is about eleven
                // minutes if each wait runs its full 60 seconds.
                if (bytesWrittenLast != bytesWrittenNow) {
                    // Bytes are still arriving, update tracker and keep waiting.
                    bytesWrittenLast = bytesWrittenNow;
                    startCount = 0;
                } else {
                    // Bytes have stopped and no end-of-file line. Count down to fail.
                    startCount++;
                    if (startCount > 10) {
                        break;
                    }
                }
            }
        }
        // Every path that reaches this line returns -1, which receiveFile reports as an incoming
        // file that was not detected.
        AppLog.verbose("Networking", "wait for file name failed: " + startCount);
        return -1;
    }

    // ── File sending ─────────────────────────────────────
    private boolean transmitFile(long actionID, String displayName, String storagePath) {
        // Clears any earlier abort. Setting aborted during the loop sends a delete line and stops
        // sending, and the flag is cleared again on exit.
        aborted = false;
        final int BUFFER_SIZE = 2048;

        try {
            StorageFile file = FileHelper.getFile(storagePath);
            if (!file.exists()) throw new Exception("File not found");

            // The modification time is sent in the end line so the receiver can set it on its
            // copy.
            final long lastMod = file.lastModified();
            final long fileSize = file.length();

            notifyCallback(14017, displayName, fileSize);
            AppLog.verbose("Networking", logPrefix + " Send File *" + fileSize + ": " + displayName);

            // The start line carries size and name, for example "[*[fst]*]5000[!]notes.txt"; on it
            // the receiver deletes any old copy and opens a new transfer.
            writeLine("[*[fst]*]" + fileSize + "[!]" + displayName);

            InputStream in = file.openInputStream();
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                long totalWritten = 0;
                long remaining = fileSize;

                // Stops when every byte is sent or the connection drops. With full reads, a
                // 5000-byte file goes out as chunks at offsets 0, 2048 and 4096 of 2048, 2048 and
                // 904 bytes.
                while (remaining > 0 && isRunning()) {
                    if (aborted) {
                        writeLine("[*[fdl]*][!]" + displayName);
                        break;
                    }

                    int toRead = (BUFFER_SIZE < remaining) ? BUFFER_SIZE : (int)remaining;

                    int n = in.read(buf);
                    if (n == 0) break;

                    writeLine("[*[fby]*]" + totalWritten + "[!]" + n + "[!]" + new String(ByteCodec.encode(buf, 0, n)));

                    totalWritten += n;
                    remaining -= n;

                    notifyCallback(14018, null,
                            new long[]{totalWritten, fileSize});

                    // Defaults.sendDelay sets the pause between chunks, which paces the transfer.
                    Thread.sleep(Defaults.sendDelay);
                }

                AppLog.verbose("Networking", logPrefix + " Send File End: -" + remaining);
            } finally {
                try { in.close(); } catch (IOException ignored) {}
            }

            // ── Verify Remote File Existence ──
            remoteFileSize = -1;
            // remoteFileSize was reset to -1 just before this line, so the loop below waits for
            // the peer's fresh "[*[fsz]*]" reply, which the worker thread stores.
            writeLine("[*[feo]*]" + lastMod);

            boolean success = false;
            // Polls 20 times at 100 ms each, about two seconds in total, for the reply.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                if (remoteFileSize >= 0) {
                    success = true;
                    break;
                }
            }

            // Fails when no reply came or when the peer's length differs, for example 4096
            // reported for 5000 sent.
            if (!success || remoteFileSize != fileSize) {
                throw new IOException("Remote file not created correctly (" + remoteFileSize + ")");
            }

            notifyCallback(14019, displayName, true);
            return true;

        } catch (Exception e) {
            AppLog.verbose("Networking", logPrefix + " Send File Error: " + e.getMessage());
            e.printStackTrace();
            // The delete line makes the receiver drop its partial copy. 14008 carries the error,
            // and 14019 is posted with false to match the true posted on success.
            cancelFile(actionID, displayName);
            notifyCallback(14008, e.getMessage(), null);
            notifyCallback(14019, displayName, false);
            return false;
        } finally {
            aborted = false;
        }
    }

    /**
     * Sends a delete for name; the receiver applies it only when the name stays inside its shared
     * folder.
     */
    public void cancelFile(long actionID, String name) {
        try {
            writeLine("[*[fdl]*]" + name);
        } catch (Exception ignored) {}
    }
    // endregion

    // region ___________ VARIABLES ...
    private ArrayList<String> pendingMessages = new ArrayList<String>();
    /**
     * Announced size of the current block or file; together with remainingBytes it gives the
     * progress pair {totalBytes - remainingBytes, totalBytes}.
     */
    protected long totalBytes;
    /**
     * Assembly buffer for in-memory blocks, sized by "[*[dst]*]". A file start also allocates 2048
     * bytes here, although file chunks go to disk.
     */
    protected byte[] dataBuffer;
    protected long remainingBytes;

    /**
     * Guards pendingMessages and recording, which are shared by the worker that queues lines and
     * the waiting threads that remove them.
     */
    private final Object messageLock = new Object();
    // endregion
}
