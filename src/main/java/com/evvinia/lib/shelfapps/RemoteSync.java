/*
 * Runs a sync session between two devices and also answers the requests the other device sends. A
 * local action is queued on its own thread, announces itself with act-notify and then runs one of
 * several transfers: sending backups and images, restoring from the peer, having the peer restore,
 * copying shelves, or syncing items. Text from the peer arrives through messageHandler and is
 * routed by its prefix in dispatchMessage; requests start worker threads, which answer with a
 * matching "-end" or "rem-err" message. sendAndWaitResponse blocks the requesting side until that
 * terminator arrives. All state is static and shared: syncProgress carries file and item lists
 * from the listing step into the transfer step, restoring makes progress echo to the peer, and
 * initialize must run before any action.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.bluetooth.ConnectManager;
import app.bluetooth.Device;
import app.bluetooth.TaskQueue;
import app.saf.StorageFile;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RecordInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the remote sync actions between two devices and handles the messages they exchange.
 *
 * <p>Progress is reported through {@link #mainAction} and {@link #subAction}.</p>
 */

public class RemoteSync {
    /**
     * Application context stored by initialize; ShelfSyncer, BackupManager, exporters and the
     * importer are all built from it, so it stays null until initialize has run.
     */
    private static Context appContext;
    /**
     * A new instance is made for each backup or restore step, and cleanupSession drops it at the
     * end of every action.
     */
    private static BackupManager backupHelper;
    /**
     * Settings-file location taken from PreferenceStore in initialize and passed to every
     * BackupManager; it stays empty until initialize runs.
     */
    private static String backupRoot = "";
    /**
     * While true, every progress event that dispatchMessage handles is also sent to the peer as
     * rem-prg. It is set by sendRestoreData, runImport and the database fetch in
     * restoreFromRemote, and cleared again in their finally blocks or by cleanupSession.
     */
    private static boolean restoring;
    /** Current sub-operation step; 2 when the action completed, 3 when it failed. */
    public static int subAction;
    /** Current high-level operation type. */
    public static int mainAction;
    /**
     * Shared lists and the cooperative stop flag for the current session. ensureSyncProgress
     * creates it lazily and cleanupSession closes it and sets it to null. Workers check stopped
     * after each step and throw "Action Stopped" when it is set.
     */
    private static ShelfSyncer syncProgress;
    /**
     * Task queue wrapped around messageHandler when the class loads. Status codes are submitted to
     * it, and every message that dispatchMessage does not consume is passed on with enqueue.
     */
    private static TaskQueue messenger;
    /** Filename of current file being transferred. */
    public static String currentFile = "";

    /**
     * The no-argument Handler constructor binds to the Looper of the current thread, so this
     * handler runs on whichever thread first initializes the class. Every ActionRequest, whether
     * from ConnectManager, BackupManager, the exporter or the importer, ends up in dispatchMessage
     * through it.
     */
    @SuppressLint("HandlerLeak")
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // message.obj must be an ActionRequest. A failed cast or any exception thrown while
            // dispatching is only logged, so one bad message does not stop the handler.
            try {
                RemoteSync.dispatchMessage((ActionRequest) message.obj);
            } catch (Exception e) {
                AppLog.verbose("CONNECT MANAGER", "message handler error: " + e.getMessage());
            }
        }
    };

    static {
        // Runs at class load, so messenger exists before any static method can submit to it.
        messenger = new TaskQueue(messageHandler);
    }

    /**
     * Points the task queue at another handler, so status codes and forwarded messages reach that
     * handler instead of messageHandler.
     */
    public static void setMessageHandler(Handler handler) { messenger.setHandler(handler); }

    /**
     * The order matters. Settings are reinitialized before the preferences are read for
     * backupRoot, and appContext is stored before ensureSyncProgress because the ShelfSyncer
     * constructor uses it. Only after that is ConnectManager told to deliver its events to
     * messageHandler.
     */
    public static void initialize(Context context) {
        AppSettings.reinitSettings(context);
        backupRoot = PreferenceStore.getSettingsFile(context, AppSettings.getPreferences(context), true);
        appContext = context.getApplicationContext();
        ensureSyncProgress();
        ConnectManager.setHandler(messageHandler);
    }

    /**
     * Performs the same teardown that ends every queued action, including telling the peer the
     * action has finished.
     */
    public static void disconnect() {
        cleanupSession();
    }

    /**
     * Returns the address of ConnectManager.remoteDevice, so a remote device must already be set.
     */
    public static String getRemoteRoot() {
        return ConnectManager.remoteDevice.getAddress();
    }

    /**
     * The end counter is read before the request is sent, so an end line the handler processes
     * during the wait still counts. The request carries 1 or 0 after its prefix, waits up to 120 s
     * (240 s with syncTimeout) for rem-its-end, and then waits for the handler to have stored the
     * last item.
     */
    public static boolean hasRemoteItems(boolean includeImages) {
        int ends = listEnds;
        String res = sendAndWaitResponse("rem-its-get]=]" + (includeImages ? 1 : 0), "rem-its-end]=]", 120);
        return res != null && res.length()!=0 && awaitListEnd(ends);
    }

    /**
     * Works like hasRemoteItems but for the file listing, with a 90 s wait. On success
     * syncProgress.incomingFiles holds the peer's files.
     */
    public static boolean hasRemoteListing() {
        int ends = listEnds;
        String res = sendAndWaitResponse("rem-lst-get]=]", "rem-lst-end]=]", 90);
        return res != null && res.length()!=0 && awaitListEnd(ends);
    }

    // the listing lines reach syncProgress through the message handler: wait until its end line has too
    private static volatile int listEnds = 0;

    /**
     * Polls at most 500 times at 20 ms, about 10 s in total, and returns true once the counter
     * differs from the snapshot. Example: the snapshot is 3, the handler processes the end line
     * and the counter becomes 4, so the loop exits and true is returned. If the counter is still 3
     * after the last poll, false is returned.
     */
    private static boolean awaitListEnd(int ends) {
        for (int i = 0; i < 500 && listEnds == ends; i++) CommonUtils.sleepQuietly(20);
        return listEnds != ends;
    }

    /**
     * Drops queued tasks and pending ConnectManager events, so messages left over from an earlier
     * action cannot be read as replies to the new one.
     */
    public static void resetConnection() {
        messenger.clear();
        ConnectManager.clearEvents();
    }

    /**
     * sendCommand selects a subfolder rather than sending anything, so this makes "sync" the
     * working folder for getSubFolderPath.
     */
    public static void requestSync() {
        sendCommand("sync");
    }

    /**
     * Setting stopped makes worker loops throw "Action Stopped" at their next check, and aborting
     * the connection lets a blocked transfer return so that the check is reached.
     */
    private static void stopCurrentAction() {
        if (syncProgress!=null) syncProgress.stopped=true;
        ConnectManager.abortConnection();
    }

    /**
     * Progress is cleared before each step. If the connection has dropped during an action that
     * uses a non-zero connectionMethod, the action state is reset and 10242 is submitted instead,
     * so the step is never recorded. Otherwise 10241 is submitted with "main/sub", for example
     * "100/101". The first log line shows the values before they change.
     */
    private static void setSubAction(int type) {
        AppLog.verbose("Action", "set minor action : from " + RemoteSync.mainAction + "," + RemoteSync.subAction);
        ConnectManager.updateProgress(0, 0);
        ConnectManager.progressText = "";
        if (!ConnectManager.isConnected() && RemoteSync.mainAction != 0 && ConnectManager.connectionMethod != 0) {
            resetActionState();
            messenger.submit(10242, null);
            return;
        }
        RemoteSync.subAction = type;
        AppLog.verbose("Action", "move to sub action: " + type + " from " + RemoteSync.mainAction + "," + RemoteSync.subAction);
        messenger.submit(10241, RemoteSync.mainAction + "/" + RemoteSync.subAction);
    }

    /**
     * Activating cancels any running action and tells the peer with act-stg; deactivating only
     * stops the local work.
     */
    public static void setActive(boolean active) {
        if (active) cancelAction(true);
        else stopCurrentAction();
    }

    /**
     * Sends this device's address, or "..." when it is empty, so the peer always finds text after
     * the 13-character prefix. Returns false when there is no connection or the send fails, and
     * runQueuedAction then aborts with "No connectivity". On receipt the peer switches to stage 11
     * and main action 1.
     */
    public static boolean notifyActivity() {
        if (ConnectManager.isConnected())
        {
            String msg = ConnectManager.address;
            if (msg.length()==0) msg="...";
            return ConnectManager.sendMessage("act-notify]=]" + msg);
        }
        return false;
    }

    /**
     * On act-fin the peer moves to main action 2, but only if it has an action running.
     */
    public static void sendActionFinished() {
        if (ConnectManager.isConnected())
            ConnectManager.sendMessage("act-fin]=]");
    }

    /**
     * Message format is "rem-prg]=]current[!]total", for example "rem-prg]=]5[!]40", which the
     * rem-prg branch of dispatchMessage on the peer parses.
     */
    private static void sendRemainingProgress() {
        ConnectManager.sendMessage("rem-prg]=]" + ConnectManager.progressCurrent + "[!]" + ConnectManager.progressTotal);
    }

    /**
     * The listing sends one message per file, so it runs on a new thread and does not hold up the
     * handler thread that called it.
     */
    private static void startRemoteListing() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runRemoteListing();
            }
        }).start();
    }

    static void runRemoteListing() {
        listRemoteFiles();
    }

    /**
     * Answers rem-lst-get with a start line carrying the file count, one line per file as
     * "name[!]length[!]lastModified", and an end line. The end line is the requester's wait
     * terminator and its listEnds trigger. When no subfolder is set, nothing at all is sent and
     * the requester waits until its timeout. Errors are only recorded locally with setError.
     */
    private static void listRemoteFiles() {
        try {
            ensureSyncProgress();
            String folder = ConnectManager.getSubFolderPath();
            if (folder == null || folder.length() == 0) return;
            String[] names = FileHelper.listFileNames(folder);
            ConnectManager.sendMessage("rem-lst-sta]=]" + names.length);
            for (int i = 0; i < names.length; i++) {
                StorageFile file = FileHelper.getFile(folder, names[i]);
                String entry = names[i] + "[!]" + file.length() + "[!]" + file.lastModified();
                ConnectManager.sendMessage("rem-lst-fil]=]" + entry);
            }
            ConnectManager.sendMessage("rem-lst-end]=]");
        } catch (Exception ex) {
            ConnectManager.setError(ex);
        }
    }

    /**
     * stopped is cleared before the thread starts, so a stop left over from an earlier action does
     * not abort the restore at once.
     */
    private static void startRestoreData(final boolean dbOnly, final boolean includeImages) {
        if (syncProgress!=null) syncProgress.stopped=false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendRestoreData(dbOnly, includeImages);
            }
        }).start();
    }

    /**
     * Peer side of restoreRemoteShelf. It restores from its own current subfolder and uses every
     * file there as the wanted image set. Passing remote=true makes restoreFiles report through
     * act-alive and rem-prg instead of local steps. When it finishes it sends rem-res-dfi or
     * rem-res-ifi, the terminators the requester waits on. A failure is sent back as rem-err.
     */
    private static void sendRestoreData(boolean dbOnly, boolean includeImages) {
        try {
            ensureSyncProgress();
            restoring = true;
            String folder = ConnectManager.getSubFolderPath();
            if (folder != null && folder.length() != 0) {
                syncProgress.loadFolderFiles(folder);
                // This is a copy because restoreFiles clears localFiles and refills it from this
                // list.
                ArrayList<RecordInfo> list = new ArrayList<>(syncProgress.localFiles);
                restoreFiles(Boolean.valueOf(true), folder, dbOnly, includeImages, list);
                if (dbOnly) ConnectManager.sendMessage("rem-res-dfi]=]");
                if (includeImages) ConnectManager.sendMessage("rem-res-ifi]=]");
            }
        } catch (Exception ex) {
            ConnectManager.sendMessage("rem-err]=]" + ex.getMessage());
        } finally {
            restoring = false;
        }
    }

    /**
     * The first character after the prefix decides includeDeleted; any text that does not start
     * with "1" means false.
     */
    private static void startItemList(String text) {
        final boolean includeDeleted = text.startsWith("1");
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendItemList(includeDeleted);
            }
        }).start();
    }

    /**
     * Each item goes out as id, modified, code, shelf, imageModified, flags and title joined by
     * "[!]", and parseIncomingItem on the requester reads them. The list is raw, so every element
     * is cast to ItemReference. Errors are recorded locally and rem-its-end is not sent, so the
     * requester waits until its timeout.
     */
    private static void sendItemList(boolean includeDeleted) {
        try {
            ensureSyncProgress();
            ArrayList list = syncProgress.readItems(includeDeleted);
            ConnectManager.sendMessage("rem-its-sta]=]" + list.size());
            for (int i = 0; i < list.size(); i++) {
                ItemReference item = (ItemReference) list.get(i);
                String entry = item.id + "[!]" + item.modified + "[!]" + item.code + "[!]" + item.shelf + "[!]"
                        + item.imageModified + "[!]" + item.flags + "[!]" + item.title;
                ConnectManager.sendMessage("rem-its-fil]=]" + entry);
            }
            ConnectManager.sendMessage("rem-its-end]=]");
        } catch (Exception ex) {
            ConnectManager.setError(ex);
        }
    }

    /**
     * Like the other start methods, this clears stopped and then runs the work on a new thread,
     * keeping the handler thread free.
     */
    private static void startItemEdit(String text) {
        final String payload = text;
        if (syncProgress!=null) syncProgress.stopped=false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                applyItemEdit(payload);
            }
        }).start();
    }

    /**
     * Payload after the prefix is "id]=]flag]=]", as built by syncItems on the requesting device.
     */
    private static void startImageFetch(String text) {
        final String payload = text;
        if (syncProgress!=null) syncProgress.stopped=false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendItemImage(payload);
            }
        }).start();
    }

    /**
     * Payload after the prefix is built by updateRemoteItem on the requesting device.
     */
    private static void startItemSync(String text) {
        final String payload = text;
        if (syncProgress!=null) syncProgress.stopped=false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                applyItemSync(payload);
            }
        }).start();
    }

    /**
     * The payload carries two flag characters, built by copyShelves on the requesting device.
     */
    private static void startImport(String text) {
        final String payload = text;
        if (syncProgress!=null) syncProgress.stopped=false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runImport(payload);
            }
        }).start();
    }

    /**
     * Sends nothing: it sets ConnectManager's subfolder to the sanitized command text and runs
     * hasNomedia on that path. A null or empty command is ignored, so the previous subfolder stays
     * selected.
     */
    public static void sendCommand(String command) {
        if (command == null || command.length() == 0) return;
        ConnectManager.setSubFolder(CommonUtils.sanitizeName(command));
        FileHelper.hasNomedia(ConnectManager.getSubFolderPath());
    }

    /**
     * Runs on the handler thread. Code 14006 carries text from the peer, and every protocol prefix
     * ends in "]=]". Branches that return consume the message. act-notify, act-fin, the end lines
     * and any text that matches no branch fall through to messenger.enqueue, so other listeners
     * still see them.
     */
    private static void dispatchMessage(ActionRequest msg) {
        switch (msg.action) {
            case 14006:
                AppLog.verbose("networking","incoming response " + msg.action + msg.text);
                if (msg.text!=null)
                {
                    if (msg.text.startsWith("act-notify]=]")) {
                        // The stage change happens only once per incoming action. setMainAction(1)
                        // marks this device as taking part in an action the peer started.
                        if (ConnectManager.stage!=11) {
                            ConnectManager.changeStage(11,true);
                            if (RemoteSync.mainAction!=1) RemoteSync.setMainAction(1);
                        }
                        // 13 is the length of "act-notify]=]", so the rest of the text is the
                        // peer's address.
                        ConnectManager.address = msg.text.substring(13);
                        AppLog.verbose("Incoming Status",ConnectManager.address);
                    }
                    else if (msg.text.startsWith("act-fin]=]")) {
                        // Ignored when no action is running; otherwise the action is marked
                        // finished and 10242 is submitted, as when a connection is lost in
                        // setSubAction.
                        if (RemoteSync.mainAction!=0) {
                            RemoteSync.setMainAction(2);
                            messenger.submit(10242, null);
                        }
                    }
                    else if (msg.text.startsWith("act-stg]=]")) {
                        // Passing false cancels locally without sending act-stg back, so the two
                        // devices do not keep cancelling each other.
                        RemoteSync.cancelAction(false);
                        return;
                    }
                    else if (msg.text.startsWith("rem-lst-get]=]")) {
                        startRemoteListing();
                        return;
                    }
                    else if (msg.text.startsWith("rem-lst-sta]=]")) {
                        // 14 is the length of every "rem-xxx-yyy]=]" prefix; here the rest of the
                        // text is the count sent by listRemoteFiles.
                        syncProgress.clearIncomingFiles(msg.text.substring(14));
                        return;
                    }
                    else if (msg.text.startsWith("rem-lst-fil]=]")) {
                        syncProgress.parseIncomingFile(msg.text.substring(14));
                        return;
                    }
                    else if (msg.text.startsWith("rem-lst-end]=]") || msg.text.startsWith("rem-its-end]=]")) {
                        // One counter serves both kinds of listing, since awaitListEnd only waits
                        // for it to change. There is no return here, so the end line is also
                        // passed to messenger.enqueue.
                        listEnds++;
                    }
                    else if (msg.text.startsWith("rem-its-get]=]")) {
                        startItemList(msg.text.substring(14));
                        return;
                    }
                    else if (msg.text.startsWith("rem-its-sta]=]")) {
                        syncProgress.clearIncomingItems(msg.text.substring(14));
                        return;
                    }
                    else if (msg.text.startsWith("rem-its-fil]=]")) {
                        syncProgress.parseIncomingItem(msg.text.substring(14));
                        return;
                    }
                    else if (msg.text.startsWith("rem-res-dat]=]")) {
                        // A data-only restore on this device, answered by rem-res-dfi when it
                        // completes.
                        startRestoreData(true, false);
                        return;
                    }
                    else if (msg.text.startsWith("rem-res-img]=]")) {
                        // An image-only restore, answered by rem-res-ifi.
                        startRestoreData(false, true);
                        return;
                    }
                    else if (msg.text.startsWith("rem-imp-sta]=]")) {
                        startImport(msg.text.substring(14));
                        return;
                    }
                    else if (msg.text.startsWith("rem-gti-sta]=]")) {
                        startImageFetch(msg.text.substring(14));
                        return;
                    }
                    else if (msg.text.startsWith("rem-dit-sta]=]")) {
                        startItemEdit(msg.text.substring(14));
                        return;
                    }
                    else if (msg.text.startsWith("rem-isy-sta]=]")) {
                        startItemSync(msg.text.substring(14));
                        return;
                    }
                    else if (msg.text.startsWith("rem-prg]=]")) {
                        // Parses "current[!]total". Example: "rem-prg]=]5[!]40" gives raw
                        // "5[!]40", sep 1, current 5 and total 40, and the UI is told with 10239.
                        // A missing separator or an empty current part is skipped, and numbers
                        // that do not parse are ignored.
                        try {
                            String raw = msg.text.substring(10);
                            int sep = raw.indexOf("[!]");
                            if (sep > 0) {
                                long current = Long.parseLong(raw.substring(0, sep));
                                long total = Long.parseLong(raw.substring(sep + 3));
                                ConnectManager.updateProgress(current, total);
                                messenger.submit(10239, null);
                            }
                        } catch (Exception ignored) {}
                        return;
                    }
                    else if (msg.text.startsWith("rem-err]=]")) {
                        // Reports the peer's error and sets stopped, so the local worker throws
                        // "Action Stopped" at its next check.
                        ConnectManager.reportError(msg.text.substring(10));
                        syncProgress.stopped=true;
                        return;
                    }
                }
                messenger.enqueue(msg);
                return;
            case 10188:
            case 10239:
                // Step-based progress is accumulated on the request object itself, and each
                // message advances it by one step. Example: step 1024, total 10240 and progress
                // 3072 become 4096, which is shown as 4 of 10. If total or step is zero, the
                // message is only forwarded.
                if (msg.total>0 && msg.step>0) {
                    msg.progress+=msg.step;
                    long cleaned=msg.progress/msg.step;
                    long max=msg.total/msg.step;
                    ConnectManager.updateProgress(cleaned, max);
                    if (restoring) sendRemainingProgress();
                }
                messenger.enqueue(msg);
                break;
            case 10208:
                // Absolute progress, used by the exporter and importer requests that copyShelves
                // and runImport create with code 10208. While restoring it is also echoed to the
                // peer.
                ConnectManager.updateProgress(msg.progress, msg.total);
                if (restoring) sendRemainingProgress();
                messenger.enqueue(msg);
                break;
            case 14016:
                // In stage 10 the device folder named by remoteDevice.message is selected again,
                // and in stages 10 and 2 the peer is told the action finished. In stage 10 or 11
                // with the connection lost and a non-zero connectionMethod, the stage moves to 2
                // instead of the message being forwarded.
                if (ConnectManager.stage==10) sendResponseText(ConnectManager.remoteDevice);
                if (ConnectManager.stage==10 || ConnectManager.stage==2) sendActionFinished();
                if ((ConnectManager.stage==10 || ConnectManager.stage==11) && !ConnectManager.isConnected() && ConnectManager.connectionMethod!=0) {
                    ConnectManager.changeStage(2, false);
                } else messenger.enqueue(msg);
                break;
            default:
                messenger.enqueue(msg);
        }
    }

    /**
     * Selects the subfolder named by device.message through sendCommand, which is how
     * cleanupSession returns to the device's own folder.
     */
    public static void sendResponseText(Device device) {
        sendCommand(device.message);
    }

    /**
     * Code 300 sends the files and then has the peer restore from them; code 100 only sends. The
     * Boolean arguments are unboxed, so a null raises a NullPointerException on the calling
     * thread.
     */
    public static void queueSend(Boolean remoteRestore, Boolean createBackup, Boolean includeImages) {
        if (remoteRestore)
            queueAction(300, new Object[] { createBackup, includeImages});
        else queueAction(100, new Object[] { createBackup, includeImages});
    }

    public static void queueRestore(Boolean includeData, Boolean includeImages) {
        // Positional parameters: data flag, then images flag, read back as params[0] and
        // params[1].
        queueAction(200, new Object[] { includeData, includeImages});
    }

    public static void queueRestoreShelf(Boolean includeData, Boolean includeImages, String payload) {
        // The third parameter is the name of the folder to restore from, which restoreOtherDevice
        // selects.
        queueAction(250, new Object[] { includeData, includeImages, payload});
    }

    public static void queueCopyShelf(String shelf, Boolean removeDuplicates, Boolean copyImages) {
        // shelf must use the comma-separated "id,name,..." form that copyShelves parses.
        queueAction(400, new Object[] { shelf, removeDuplicates, copyImages});
    }

    public static void queueSyncItems(Integer options, Boolean includeImages) {
        // options combines the match mode in its low four bits with flag bits; syncItems decodes
        // them.
        queueAction(500, new Object[] { options, includeImages});
    }

    /**
     * Every action runs on a fresh thread. The parameter array is positional, so its order must
     * match the casts in runQueuedAction for the given action code.
     */
    private static void queueAction(final int action, final Object[] params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runQueuedAction(action, params);
            }
        }).start();
    }

    /**
     * The shared state is reset first, then stage 11 and the main action are set, the sync folder
     * is selected and the peer is notified. The chosen action runs next, and then step 2 is
     * recorded. An unknown action code runs nothing but is still reported as success.
     */
    private static void runQueuedAction(int action, Object[] params) {
        try {
            //reset connection and task queue, prepare current action
            resetConnection();
            ConnectManager.clearError();
            AppLog.verbose("networking","start action " + action);
            ConnectManager.changeStage(11, false);
            // Cleared before the action starts, so a stop from the previous session does not abort
            // it at once.
            if (syncProgress!=null) syncProgress.stopped=false;
            currentFile="";
            //start
            ensureSyncProgress();
            RemoteSync.setMainAction(action);
            requestSync();
            // Resets the peer address kept from an earlier session.
            ConnectManager.address="...";
            // Notification is skipped when connectionMethod is 0. Otherwise a failed act-notify
            // aborts the action before any transfer.
            if (ConnectManager.connectionMethod!=0) {
                //notify other device that action started and wait for other device to respond
                if (!notifyActivity()) {
                    throw new IOException("No connectivity with other device");
                }
            }
            switch (action) {
                case 100:
                    sendShelfFiles((Boolean)params[0], (Boolean)params[1]);
                    break;
                case 200:
                    restoreFromRemote((Boolean)params[0], (Boolean)params[1]);
                    break;
                case 250:
                    restoreOtherDevice((Boolean)params[0],(Boolean)params[1],(String)params[2]);
                    break;
                case 300:
                    restoreRemoteShelf((Boolean)params[0],(Boolean)params[1]);
                    break;
                case 400:
                    copyShelves((String)params[0],(Boolean)params[1],(Boolean)params[2]);
                    break;
                case 500:
                    syncItems(((Integer)params[0]).intValue(),((Boolean)params[1]).booleanValue());
                    break;
            }
            //notify own activity finish
            setSubAction(2);
        } catch (Exception e) {
            // Every exception, "Action Stopped" included, is recorded and marks step 3, so
            // isActionEnded reports true.
            ConnectManager.setError(e);
            setSubAction(3);
        } finally {
            // Runs on success and on failure alike, so the connection is suspended and the peer
            // hears act-fin in both cases.
            cleanupSession();
        }
    }

    /**
     * Suspends the connection and resets the flags. It then closes syncProgress and sets it to
     * null, so the next action builds a fresh one through ensureSyncProgress. Finally it submits
     * 10242, sends act-fin and selects the device folder again.
     */
    private static void cleanupSession() {
        ConnectManager.suspendConnection();
        restoring = false;
        // Turned back on here because the image and item loops switch it off while they set
        // progress themselves.
        ConnectManager.progressEnabled = true;
        backupHelper=null;
        if (syncProgress!=null) syncProgress.close();
        syncProgress=null;

        messenger.submit(10242, null);

        //end activity notification
        sendActionFinished();
        sendResponseText(ConnectManager.remoteDevice); //return to beginning
    }

    /** Sends the database backup, preferences and, if asked, the item images to the other device. */
    private static void sendShelfFiles(Boolean createBackup, Boolean includeImages) throws Exception {
        // The listing fills incomingFiles with the peer's files, which are used below to skip
        // files the peer already has.
        if (!hasRemoteListing())
            throw new Exception("cannot list files on other device");
        ensureSyncProgress();
        setSubAction(101);
        // BackupManager progress comes back through messageHandler, where dispatchMessage turns it
        // into step-based progress.
        backupHelper = new BackupManager(appContext, backupRoot);
        backupHelper.progressHandler = messageHandler;
        if (createBackup) {
            // When createBackup is set, fresh backups of the preferences and the database are made
            // first, and both must succeed. When it is not set, the existing backup files are
            // sent.
            if (!backupHelper.backupPreferences(10239)) throw new Exception("backup error");
            if (!backupHelper.backupDatabase(10239, 0)) throw new Exception("backup error");
            if (syncProgress.stopped) throw new Exception("Action Stopped");
        }

        StorageFile prefsFile = FileHelper.openFile(backupHelper.getPrefsPath(0));
        if (!prefsFile.exists()) throw new Exception("No preferences backup");
        // The match is removed from incomingFiles, so at the end that list holds only files the
        // peer has and this device did not match.
        RecordInfo prefsRemote = findRemoteEntry(syncProgress.incomingFiles, "remotebackup_preferences.xml");
        if (prefsRemote != null) syncProgress.incomingFiles.remove(prefsRemote);
        if (prefsRemote == null) {
            AppLog.verbose("Send File", "remotebackup_preferences.xml no remote match");
        } else {
            AppLog.verbose("Send File", "remotebackup_preferences.xml local " + prefsFile.length() + ","
                    + prefsFile.lastModified() + "  remote " + prefsRemote.size + "," + prefsRemote.modified);
        }
        // Skipped only when no fresh backup was made, the peer has the file, the sizes are equal
        // and the local copy is not newer. Example: local 2048 bytes at time 1000 against remote
        // 2048 bytes at 1200 is skipped, but a local time of 1300 is sent.
        if (!createBackup && prefsRemote != null && prefsFile.length() == prefsRemote.size
                && prefsFile.lastModified() <= prefsRemote.modified) {
            ConnectManager.appendLog("Preferences already transferred");
        } else {
            setSubAction(103);
            if (!ConnectManager.sendFile("remotebackup_preferences.xml", backupHelper.getPrefsPath(0), false)) {
                // When the send fails, the stopped flag tells a user stop apart from a transfer
                // error, so each gets its own message.
                if (syncProgress.stopped) throw new Exception("Action Stopped");
                throw new Exception("Cannot copy file");
            }
            if (syncProgress.stopped) throw new Exception("Action Stopped");
        }

        StorageFile dbFile = FileHelper.openFile(backupHelper.getDbPath(0));
        if (!dbFile.exists()) throw new Exception("No db backup");
        RecordInfo dbRemote = findRemoteEntry(syncProgress.incomingFiles, "remotebackup_main.db");
        if (dbRemote != null) syncProgress.incomingFiles.remove(dbRemote);
        if (dbRemote == null) {
            AppLog.verbose("Send File", "remotebackup_main.db no remote match");
        } else {
            AppLog.verbose("Send File", "remotebackup_main.db local " + dbFile.length() + ","
                    + dbFile.lastModified() + "  remote " + dbRemote.size + "," + dbRemote.modified);
        }
        // Same skip rule as for the preferences, applied to the database backup.
        if (!createBackup && dbRemote != null && dbFile.length() == dbRemote.size
                && dbFile.lastModified() <= dbRemote.modified) {
            ConnectManager.appendLog("Database already transferred");
        } else {
            setSubAction(102);
            if (!ConnectManager.sendFile("remotebackup_main.db", backupHelper.getDbPath(0), false)) {
                if (syncProgress.stopped) throw new Exception("Action Stopped");
                throw new Exception("Cannot copy file");
            }
            if (syncProgress.stopped) throw new Exception("Action Stopped");
        }

        if (includeImages) {
            setSubAction(104);
            String imageDir = FileHelper.imageDir;
            syncProgress.loadImageFiles(imageDir);
            // Drops numbered images whose item id is not in the pending list. Their remote copies
            // stay in incomingFiles and are deleted from the peer below.
            filterExistingFiles(syncProgress.localFiles);
            int size = syncProgress.localFiles.size();
            // Automatic progress is turned off while each file sets progress directly;
            // cleanupSession turns it back on.
            ConnectManager.progressEnabled = false;
            long total = size;
            ConnectManager.updateProgress(0, total);
            ConnectManager.progressText = "";
            int last = size - 1;
            // Counts down so that removing entries by reference never moves an index the loop has
            // yet to reach. The progress value last - i still counts up: with 5 files it shows 0,
            // 1, 2, 3, 4.
            for (int i = last; i >= 0; i--) {
                ConnectManager.updateProgress(last - i, total);
                RecordInfo local = syncProgress.localFiles.get(i);
                RecordInfo remote = findRemoteEntry(syncProgress.incomingFiles, local.name);
                syncProgress.localFiles.remove(local);
                if (remote != null) syncProgress.incomingFiles.remove(remote);
                // Files that are not numbered images are still removed from both lists but are
                // neither compared nor sent.
                if (FileHelper.isNumberedImage(local.name)) {
                    if (remote == null) {
                        AppLog.verbose("Send File", local.name + " no remote match");
                    } else {
                        AppLog.verbose("Send File", local.name + " local " + local.size + "," + local.modified
                                + "  remote " + remote.size + "," + remote.modified);
                    }
                    // Same size-and-date rule as for the backups. The 14018 notice is still
                    // submitted for a skipped image, so the per-file count keeps advancing.
                    if (remote != null && (remote.size == local.size && local.modified <= remote.modified)) {
                        messenger.submit(14018, null); //already exists
                    } else {
                        ConnectManager.progressText = local.name + " " + ConnectManager.progressText;
                        if (!ConnectManager.sendFile(local.name, imageDir + local.name, false)) {
                            if (syncProgress.stopped) throw new Exception("Action Stopped");
                            throw new Exception("Cannot copy file");
                        }
                    }
                    if (syncProgress.stopped) throw new Exception("Action Stopped");
                }
            }
            //delete images on remote that have no local match
            for (int i = 0; i < syncProgress.incomingFiles.size(); i++) {
                RecordInfo remote = syncProgress.incomingFiles.get(i);
                // Every matched remote entry was removed in the loop above, so what is left is the
                // peer's numbered images with no local counterpart, including those filtered out
                // as unknown items.
                if (FileHelper.isNumberedImage(remote.name))
                    ConnectManager.removeRemoteFile(0L, remote.name);
            }
        }
    }

    /** Sends the local files, then asks the other device to restore from them. */
    private static void restoreRemoteShelf(Boolean createBackup, Boolean includeImages) throws Exception {
        // After the files are sent, rem-res-dat makes the peer run a data-only sendRestoreData and
        // answer rem-res-dfi; the wait is 120 s. If images were included, rem-res-img and
        // rem-res-ifi follow with a 90 s wait. An empty reply means a timeout or an error and
        // fails the action.
        sendShelfFiles(createBackup, includeImages);
        if (syncProgress.stopped) throw new Exception("Action Stopped");
        setSubAction(351);
        String res = sendAndWaitResponse("rem-res-dat]=]", "rem-res-dfi]=]", 120);
        if (res == null || res.length() == 0) throw new Exception("No response from restore");
        if (syncProgress.stopped) throw new Exception("Action Stopped");
        if (includeImages) {
            setSubAction(352);
            String imgRes = sendAndWaitResponse("rem-res-img]=]", "rem-res-ifi]=]", 90);
            if (imgRes == null || imgRes.length() == 0) throw new Exception("No response from restore");
        }
    }

    /**
     * Returns the first entry whose name matches while ignoring case, or null. It is used on both
     * local and incoming lists.
     */
    private static RecordInfo findRemoteEntry(ArrayList<RecordInfo> list, String name) {
        for (RecordInfo info : list) {
            if (info.name.equalsIgnoreCase(name)) return info;
        }
        return null;
    }

    /** Drops numbered images that do not belong to a known item. */
    private static void filterExistingFiles(ArrayList<RecordInfo> list) throws Exception {
        // Each image's base name is looked up with ids.contains; for example "42.jpg" is checked
        // as "42". The loop runs from the end so that removing by index is safe.
        List ids = syncProgress.getPendingIds(false);
        for (int i = list.size() - 1; i >= 0; i--) {
            String name = list.get(i).name;
            if (FileHelper.isNumberedImage(name)) {
                int dot = name.lastIndexOf('.');
                // dot > 0 keeps a name that starts with a dot whole instead of cutting it down to
                // an empty string.
                if (dot > 0) name = name.substring(0, dot);
                if (!ids.contains(name)) list.remove(i);
            }
        }
    }

    /**
     * Transfers nothing. It selects the folder named by folderName, gathers the numbered images
     * already in it, and restores locally from that folder. Collecting from the end puts the list
     * in reverse order of localFiles.
     */
    private static void restoreOtherDevice(Boolean includeData, Boolean includeImages, String folderName) throws Exception {
        AppLog.verbose("RESTORE OTHER", "method=" + ConnectManager.connectionMethod);
        sendCommand(folderName);
        String folder = ConnectManager.getSubFolderPath();
        syncProgress.loadFolderFiles(folder);
        ArrayList<RecordInfo> list = new ArrayList<>();
        for (int i = syncProgress.localFiles.size() - 1; i >= 0; i--) {
            RecordInfo info = syncProgress.localFiles.get(i);
            if (FileHelper.isNumberedImage(info.name)) list.add(info);
        }
        restoreFiles(Boolean.valueOf(false), folder, includeData.booleanValue(), includeImages.booleanValue(), list);
    }

    /** Fetches the backup files and images from the other device, then restores from them. */
    private static void restoreFromRemote(Boolean includeData, Boolean includeImages) throws Exception {
        sendCommand("restore");
        if (!hasRemoteListing())
            throw new Exception("cannot list files on other device");
        String folder = ConnectManager.getSubFolderPath();
        syncProgress.loadFolderFiles(folder);

        RecordInfo prefsLocal = findRemoteEntry(syncProgress.localFiles, "remotebackup_preferences.xml");
        RecordInfo prefsRemote = findRemoteEntry(syncProgress.incomingFiles, "remotebackup_preferences.xml");
        if (prefsRemote == null) throw new Exception("remote preferences backup not found");
        syncProgress.incomingFiles.remove(prefsRemote);
        if (prefsLocal != null) syncProgress.localFiles.remove(prefsLocal);
        if (prefsLocal != null && prefsLocal.size == prefsRemote.size && prefsLocal.modified >= prefsRemote.modified) {
            ConnectManager.appendLog("Preferences already transferred");
        } else {
            setSubAction(202);
            if (!ConnectManager.sendCommand("remotebackup_preferences.xml", false)) {
                if (syncProgress.stopped) throw new Exception("Action Stopped");
                throw new Exception("Cannot copy file");
            }
            if (syncProgress.stopped) throw new Exception("Action Stopped");
        }

        RecordInfo dbLocal = findRemoteEntry(syncProgress.localFiles, "remotebackup_main.db");
        RecordInfo dbRemote = findRemoteEntry(syncProgress.incomingFiles, "remotebackup_main.db");
        if (dbRemote == null) throw new Exception("remote database backup not found");
        syncProgress.incomingFiles.remove(dbRemote);
        if (dbLocal != null) syncProgress.localFiles.remove(dbLocal);
        if (dbLocal != null && dbLocal.size == dbRemote.size && dbLocal.modified >= dbRemote.modified) {
            ConnectManager.appendLog("Database already transferred");
        } else {
            setSubAction(201);
            // Set only while the database transfer runs, so its progress is also sent to the peer.
            restoring = true;
            if (!ConnectManager.sendCommand("remotebackup_main.db", false)) {
                if (syncProgress.stopped) throw new Exception("Action Stopped");
                throw new Exception("Cannot copy file");
            }
            restoring = false;
            if (syncProgress.stopped) throw new Exception("Action Stopped");
        }

        ArrayList<RecordInfo> list = new ArrayList<>();
        // Every numbered remote image goes into list whether or not it is fetched, so restoreFiles
        // receives the peer's complete image set. The loop counts down for the same removal reason
        // as in sendShelfFiles.
        if (includeImages) {
            setSubAction(203);
            int size = syncProgress.incomingFiles.size();
            ConnectManager.progressEnabled = false;
            long total = size;
            ConnectManager.updateProgress(0, total);
            ConnectManager.progressText = "";
            int last = size - 1;
            for (int i = last; i >= 0; i--) {
                ConnectManager.updateProgress(last - i, total);
                RecordInfo remote = syncProgress.incomingFiles.get(i);
                syncProgress.incomingFiles.remove(remote);
                RecordInfo local = findRemoteEntry(syncProgress.localFiles, remote.name);
                if (local != null) syncProgress.localFiles.remove(local);
                if (FileHelper.isNumberedImage(remote.name)) {
                    list.add(remote);
                    if (local == null || remote.size != local.size || remote.modified > local.modified) {
                        ConnectManager.progressText = remote.name + " " + ConnectManager.progressText;
                        if (!ConnectManager.sendCommand(remote.name, false)) {
                            if (syncProgress.stopped) throw new Exception("Action Stopped");
                            throw new Exception("Cannot copy file");
                        }
                    }
                    if (syncProgress.stopped) throw new Exception("Action Stopped");
                    messenger.submit(14018, null);
                }
            }
            //remove local copies of images the other device no longer has
            for (int i = 0; i < syncProgress.localFiles.size(); i++) {
                RecordInfo local = syncProgress.localFiles.get(i);
                // These deletions happen in the restore folder; images in imageDir are pruned
                // later by restoreFiles.
                if (FileHelper.isNumberedImage(local.name))
                    FileHelper.deleteFileIn(folder, local.name);
            }
        }
        // The data flag and images flag given by the caller decide which parts restoreFiles
        // restores.
        restoreFiles(Boolean.valueOf(false), folder, includeData.booleanValue(), includeImages.booleanValue(), list);
    }

    /**
     * Restores the database and preferences and/or images from the given folder.
     * When remote is set, progress goes to the other device instead of the sub action.
     */
    private static void restoreFiles(Boolean remote, String folder, boolean restoreData, boolean restoreImages,
            ArrayList<RecordInfo> list) throws Exception {
        // The received database backup is first copied to remoterestore_main.db, and the restore
        // reads that copy. The finally block deletes the copy even when the restore fails, and any
        // error from the deletion is ignored.
        if (restoreData) {
            // When restoring for the peer, act-alive is sent instead of recording a local step.
            if (!remote) setSubAction(204);
            else ConnectManager.sendMessage("act-alive]=]");
            backupHelper = new BackupManager(appContext, backupRoot);
            backupHelper.progressHandler = messageHandler;
            try {
                if (!FileHelper.copyFile(folder, folder, "remotebackup_main.db", "remoterestore_main.db", true))
                    throw new Exception("Cannot create restore db");
                AppLog.verbose("RESTORE", "Restore from " + folder + " for remoterestore_main.db, remotebackup_preferences.xml");
                if (!backupHelper.restoreFromFolder(folder, "remoterestore_main.db", "remotebackup_preferences.xml", false))
                    throw new Exception("restore error");
                if (syncProgress.stopped) throw new Exception("Action Stopped");
            } finally {
                try {
                    FileHelper.deleteFileIn(folder, "remoterestore_main.db");
                } catch (Exception ignored) {}
            }
        }
        if (restoreImages) {
            if (!remote) setSubAction(205);
            else ConnectManager.sendMessage("act-alive]=]");
            // Takes the images currently in imageDir as existing and swaps localFiles for the
            // wanted list. Each wanted image is copied from the restore folder when it is missing,
            // differs in size or is newer. Matched entries are taken out of existing, so what
            // remains there are images no longer wanted.
            String imageDir = FileHelper.imageDir;
            syncProgress.loadImageFiles(imageDir);
            ArrayList<RecordInfo> existing = new ArrayList<>(syncProgress.localFiles);
            syncProgress.localFiles.clear();
            syncProgress.localFiles.addAll(list);
            int size = syncProgress.localFiles.size();
            ConnectManager.progressEnabled = false;
            long total = size;
            ConnectManager.updateProgress(0, total);
            ConnectManager.progressText = "";
            int last = size - 1;
            int imageCount = 0;
            for (int i = last; i >= 0; i--) {
                ConnectManager.updateProgress(last - i, total);
                RecordInfo incoming = syncProgress.localFiles.get(i);
                RecordInfo current = findRemoteEntry(existing, incoming.name);
                if (current != null) existing.remove(current);
                if (FileHelper.isNumberedImage(incoming.name)) {
                    imageCount++;
                    if (current == null || current.size != incoming.size || incoming.modified > current.modified) {
                        // Removing by reference is safe because the loop counts down and lower
                        // indices stay valid.
                        syncProgress.localFiles.remove(incoming);
                        ConnectManager.progressText = ConnectManager.progressText + " " + incoming.name;
                        String name = incoming.name;
                        if (!FileHelper.copyFile(folder, imageDir, name, name, true)) {
                            if (syncProgress.stopped) throw new Exception("Action Stopped");
                            throw new Exception("Cannot copy file");
                        }
                    }
                    messenger.submit(14018, "");
                    // On a restore for the peer, each image also sends rem-prg so the requester's
                    // progress moves.
                    if (remote) sendRemainingProgress();
                    if (syncProgress.stopped) throw new Exception("Action Stopped");
                }
            }
            // Old images are deleted only when at least one numbered image was handled, so an
            // empty list never clears imageDir.
            if (imageCount > 0) {
                for (int i = 0; i < existing.size(); i++) {
                    RecordInfo old = existing.get(i);
                    if (FileHelper.isNumberedImage(old.name)) {
                        AppLog.verbose("Restore", "remove image: " + old.name);
                        FileHelper.deleteFileIn(imageDir, old.name);
                    }
                }
            }
        }
    }

    /**
     * Exports each listed shelf and has the other device import it.
     * shelves is a comma separated list of shelf id and name pairs.
     */
    private static void copyShelves(String shelves, Boolean removeDuplicates, Boolean copyImages) throws Exception {
        // Parses pairs from the front. Example: "7,Books,9,Games" first gives id 7 and "Books"
        // with "9,Games" remaining, then id 9 and "Games" with nothing remaining. A shelf name
        // cannot contain a comma, and an id with no comma after it makes substring throw, which
        // fails the action.
        List list = new ArrayList<>();
        String remaining = shelves;
        AppLog.verbose("connect", "copy shelf " + shelves + " img: " + copyImages + " deDup:" + removeDuplicates);
        if (!hasRemoteListing())
            throw new Exception("cannot list files on other device");
        String imageDir = FileHelper.imageDir;
        // Local images are loaded once; entries are removed as they are matched, so an image
        // shared by several shelves is considered only once.
        if (copyImages) syncProgress.loadImageFiles(imageDir);
        while (remaining.length() > 0) {
            int comma = remaining.indexOf(",");
            long shelfId = Long.parseLong(remaining.substring(0, comma));
            String rest = remaining.substring(comma + 1);
            int next = rest.indexOf(",");
            if (next < 0) {
                currentFile = rest;
                remaining = "";
            } else {
                currentFile = rest.substring(0, next);
                remaining = rest.substring(next + 1);
            }
            setSubAction(401);
            AppLog.verbose("Copy Shelf", "copying " + remaining + " = " + shelfId);
            list.clear();
            // Fills list with the shelf's item ids. A shelf with no items is skipped completely:
            // nothing is exported, sent or imported.
            ShelfExporter.addValueIds(appContext, list, shelfId);
            AppLog.verbose("Copy Shelf", "copy * " + list.size());
            if (list.size() != 0) {
                ActionRequest msg = new ActionRequest(0L, 10208, "", messageHandler);
                // The export goes to the current subfolder and is sent under the same name, which
                // is the file runImport on the peer reads.
                String exportPath = ConnectManager.getSubFolderPath() + "remotebackup_shelf.xml";
                ExportRequest options = new ExportRequest();
                options.format = 3;
                options.exportType = 3;
                options.target = 0;
                options.fileName = exportPath;
                if (!ShelfExporter.exportShelf(appContext, options, exportPath, list, msg, null)) {
                    if (syncProgress.stopped) throw new Exception("Action Stopped");
                    throw new Exception("Cannot export shelf data");
                }
                setSubAction(402);
                if (!ConnectManager.sendFile("remotebackup_shelf.xml", exportPath, false)) {
                    if (syncProgress.stopped) throw new Exception("Action Stopped");
                    throw new Exception("Cannot copy file");
                }
                if (copyImages) {
                    setSubAction(403);
                    int size = list.size();
                    ConnectManager.progressEnabled = false;
                    long total = size;
                    ConnectManager.updateProgress(0, total);
                    ConnectManager.progressText = "";
                    int last = size - 1;
                    for (int i = last; i >= 0; i--) {
                        ConnectManager.updateProgress(last - i, total);
                        // Image names come from the item id, for example 42 gives "42.jpg".
                        String name = list.get(i) + ".jpg";
                        RecordInfo local = findRemoteEntry(syncProgress.localFiles, name);
                        RecordInfo remote = findRemoteEntry(syncProgress.incomingFiles, name);
                        if (local != null) syncProgress.localFiles.remove(local);
                        if (remote != null) syncProgress.incomingFiles.remove(remote);
                        // An image is sent only when it exists locally and the peer lacks it, has
                        // a different size, or has an older copy. Missing local images are skipped
                        // but still counted.
                        if (local != null && (remote == null || (remote.size != local.size || local.modified > remote.modified))) {
                            ConnectManager.progressText = local.name + " " + ConnectManager.progressText;
                            if (!ConnectManager.sendFile(local.name, imageDir + local.name, false)) {
                                if (syncProgress.stopped) throw new Exception("Action Stopped");
                                throw new Exception("Cannot copy file");
                            }
                        }
                        messenger.submit(14018, null);
                        if (syncProgress.stopped) throw new Exception("Action Stopped");
                    }
                    ConnectManager.progressEnabled = true;
                }
                ConnectManager.updateProgress(0, 0);
                ConnectManager.progressText = "";
                setSubAction(404);
                // Two flag characters, duplicates first and images second; runImport on the peer
                // reads them as its first and second flag. Example: removeDuplicates true and
                // copyImages false give "10".
                String request = "rem-imp-sta]=]" + (removeDuplicates ? "1" : "0") + (copyImages ? "1" : "0");
                String res = sendAndWaitResponse(request, "rem-imp-end]=]", 90);
                if (res == null || res.length() == 0) throw new Exception("Remote import failed");
            }
        }
    }

    /** Syncs shelf contents with the remote shelf contents.
     *
     * options%16 selects how items are matched; the higher bits are option flags.
     */
    private static void syncItems(int options, boolean images) throws Exception {
        AppLog.verbose("Sync", "get items " + options + "," + images);
        ConnectManager.progressEnabled = false;
        ConnectManager.updateProgress(0, 0);
        ConnectManager.progressText = "";
        // The folder is read here so that applyRemoteItem can find images fetched from the peer.
        // Both failure branches below throw; they differ only in the message.
        String folder = ConnectManager.getSubFolderPath();

        //get remote item list
        if (!hasRemoteItems(images))
            if (syncProgress.stopped) throw new Exception("Action Stopped");
            else throw new Exception("Cannot query items");

        //check action list
        setSubAction(501);
        syncProgress.loadLocalItems(images);
        // Example: options 0x35 (53) gives idoption 53 % 16 = 5 and leaves 48, so includedata
        // (0x20) and forcenumeric (0x10) are true while recheck and nomatched are false.
        int idoption = options%16;
        options-=idoption;
        boolean includedata=(options & 0x20)!=0;
        boolean forcenumeric=(options & 0x10)!=0;
        boolean recheck=(options & 0x40)!=0;
        boolean nomatched=(options & 0x80)!=0;
        // resolveActions returns null on failure, and that aborts the sync.
        ArrayList<SyncState> items = syncProgress.resolveActions(images, false);
        if (items==null) throw new Exception("Sync failed");
        if (syncProgress.stopped) throw new Exception("Action Stopped");

        //process actions
        syncProgress.processActions(items, "", idoption, includedata, forcenumeric, recheck, nomatched, images, false);
        int count = items.size();
        ConnectManager.progressEnabled = false;
        ConnectManager.updateProgress(0, count);
        ConnectManager.progressText = "";

        //execute changes one by one
        setSubAction(502);
        int update;
        // The 14018 notice interval is count / 200, kept between 1 and 10. Examples: 100 items
        // give 1 (every item), 1000 give 5, and 5000 give 10.
        if (count / 200 < 1) update=1;
        else if (count / 200 > 10) update=10;
        else update=count / 200;
        SyncState state;
        for (int i=0;i<count;i++) {
            state = items.get(i);
            ConnectManager.updateProgress(i, count);
            ConnectManager.progressText = state.locationName() + "\n" + ConnectManager.progressText;
            if (i%update==0)
                messenger.submit(14018, null);

            // Each state can run several branches. Action 11 fetches from the peer, 13 deletes
            // locally, 12 pushes to the peer and 14 deletes on the peer. The image actions 11 and
            // 12 trigger the same fetch and push.
            if (state.action == 11 || state.imageAction == 11) {
                // The request is "id]=]flag]=]". sendItemImage on the peer answers
                // "rem-gti-end]=]id]=]result]=]xx]=]data", and the whole answer is passed to
                // applyRemoteItem.
                String text = "rem-gti-sta]=]" + state.remote.id + "]=]" + (images?1:0) + "]=]";
                String res = sendAndWaitResponse(text,"rem-gti-end]=]",45);
                if (syncProgress.stopped) throw new Exception("Action Stopped");
                if (res==null || res.length()==0) throw new Exception("Remote get item failed");
                syncProgress.applyRemoteItem(state, false, res, images, false, folder);
            }

            if (state.action == 13) {
                String itemname="";
                // The remote entry's modified value is passed as the second argument, or "" when
                // there is no remote entry.
                if (state.remote!=null) itemname=state.remote.modified;
                syncProgress.deleteItem(state.local.id, itemname);
            }

            if (state.action == 12 || state.imageAction == 12) {
                updateRemoteItem(state);
            }

            if (state.action == 14) {
                String itemname="";
                // Mirrors the local delete: the local modified value is sent along, or "" when
                // there is no local entry.
                if (state.local!=null) itemname=state.local.modified;
                deleteRemoteItem(state.remote.id, itemname);
            }

            if (syncProgress.stopped) throw new Exception("Action Stopped");
        }
        ConnectManager.progressEnabled=true;
    }

    /**
     * Peer side of deleteRemoteItem, whose payload is "id]=]name". It replies rem-dit-end with the
     * id. If the id does not parse, the error is only recorded locally, and the requester waits
     * out its 30 s timeout.
     */
    private static void applyItemEdit(String data) {
        try {
            String[] args = data.split("]=]");
            long itemid=Long.parseLong(args[0]);
            String itemname="";
            if (args.length>=2) itemname=args[1];
            syncProgress.deleteItem(itemid, itemname);
            ConnectManager.sendMessage("rem-dit-end]=]" + itemid);
        } catch (Exception ex) {
            ConnectManager.setError(ex);
        }
    }

    /**
     * Payload is "id]=]flag]=]"; with fewer than two parts it returns without replying. If the
     * flag is 1 and id.jpg exists, the image is sent as remotesync_image.jpg. A missing image
     * turns the result to 0, but the item data is still returned.
     */
    private static void sendItemImage(String data) {
        try {
            String[] split = CommonUtils.splitToArray(data, "]=]");
            if (split.length < 2) return;
            long id=Long.parseLong(split[0]);
            boolean result = split[1].startsWith("1");
            String message;
            if (result) {
                String from = FileHelper.imageDir;
                String filename = id + ".jpg";
                if (!FileHelper.fileExists(from, filename)) result=false;
                else if (!ConnectManager.sendFile("remotesync_image.jpg", from + filename, false))
                    throw new Exception("failed to copy image");
            }
            message=syncProgress.readItemData(id);
            ConnectManager.sendMessage("rem-gti-end]=]" + id+"]=]" + (result ? 1 : 0) + "]=]" + "xx"+"]=]"+message);
        } catch (Exception ex) {
            ConnectManager.setError(ex);
        }
    }

    /**
     * Peer side of updateRemoteItem. A full payload has five parts:
     * "id]=]image]=]modified]=]removed]=]data". With exactly four parts the fourth is the data and
     * no removal is possible. The reply carries the id that was actually used, which becomes the
     * requester's remote id for a new item.
     */
    private static void applyItemSync(String data) {
        try {
            String folder = ConnectManager.getSubFolderPath();
            String[] split = CommonUtils.splitToArray(data, "]=]");
            if (split.length<4) throw new Exception("Returned item data incorrect");
            boolean removed = false;
            long id=Long.parseLong(split[0]);
            boolean hasImage=split[1].startsWith("1");
            String itemname=split[2];
            String message=split[3];
            if (split.length>=5) {
                removed=split[3].startsWith("1");
                message=split[4];
            }

            if (removed) {
                syncProgress.deleteItem(id, itemname);
            } else {
                if (message.length()>0) {
                    // The returned id replaces the one received; the image is copied only when
                    // that id is positive.
                    id=syncProgress.updateItemAndTimestamp(id,itemname,message);
                }
                if (hasImage && id>0) syncProgress.copyImageFile(folder, id);
            }
            //end of process, respond
            ConnectManager.sendMessage("rem-isy-end]=]" + id+"]=]" + hasImage + "]=]");
        } catch (Exception ex) {
            ConnectManager.setError(ex);
        }
    }

    /**
     * itemid is 0 when the peer has no counterpart. An imageAction other than 10 pushes id.jpg as
     * remotesync_image.jpg after removing any stale copy on the peer. An action of 10 sends empty
     * item data. After a valid reply, both state pairs are set to 4 and 10, and a new remote entry
     * takes the id the peer returned.
     */
    private static void updateRemoteItem(SyncState state) throws Exception {
        long itemid=0;
        if (state.remote!=null) itemid=state.remote.id;
        AppLog.verbose("SYNC", "update remote item " + itemid + " (" + state.local.id + ")");

        String message="";
        boolean hasimage = (state.imageAction != 10);
        if (hasimage) {
            //check local image
            String path = FileHelper.imageDir + state.local.id + ".jpg";
            if (!FileHelper.hasFile(path)) {
                hasimage = false;
            } else {
                //transfer image if needed
                ConnectManager.removeRemoteFile(state.local.id, "remotesync_image.jpg");
                if (!ConnectManager.sendRemoteFile(state.local.id, "remotesync_image.jpg", path, false))
                    if (syncProgress.stopped) throw new Exception("Action Stopped");
                    else throw new Exception("Cannot copy image file");
            }
        }
        if (syncProgress.stopped) throw new Exception("Action Stopped");

        //send item and request response
        if (state.action != 10)
            message=syncProgress.readItemData(state.local.id);
        // A flags value of 1 is sent as the removed flag, which makes the peer delete the item.
        boolean removed=(state.local.flags==1);
        String res = sendAndWaitResponse("rem-isy-sta]=]"+itemid+"]=]"+(hasimage?1:0)+"]=]"+state.local.modified+"]=]" + (removed?"1":"0")+"]=]"+message, "rem-isy-end]=]", 45);
        if (res==null || res.length()==0) throw new Exception("Remote update failed");

        //check response
        String[] args = CommonUtils.splitToArray(res.substring(14), "]=]");
        // The reply's first 14 characters, the length of "rem-isy-end]=]", are dropped, and at
        // least two fields must remain.
        if (args.length<2) throw new Exception("invalid data returned from remote sync");
        if (state.remote==null) {
            state.remote = new ItemReference();
            state.remote.id = Long.parseLong(args[0]);
        }
        state.state=4;
        state.imageState=4;
        state.action=10;
        state.imageAction=10;
    }

    /**
     * Payload "id]=]name" is handled by applyItemEdit on the peer. An empty reply means a timeout
     * or an error and fails the sync.
     */
    private static void deleteRemoteItem(long itemid, String name) throws Exception {
        String res = sendAndWaitResponse("rem-dit-sta]=]"+itemid+"]=]"+name, "rem-dit-end]=]", 30);
        if (res==null || res.length()==0) throw new Exception("Remote delete item failed");
    }

    /**
     * Imports the shelf file received from the other device.
     * @param data flags: first character for the field mapping, second for images
     */
    private static void runImport(String data) {
        // Reads remotebackup_shelf.xml twice with ShelfImporter.loadFile: with shownCount 1 it
        // reads headers, and with shownCount 2 it reads rows. Images are an optional third step. A
        // non-null state.query after any step is raised as an error and sent as rem-err with
        // toString. Progress uses code 10208, and because restoring is set it is echoed to the
        // peer.
        SearchState state = new SearchState();
        ActionRequest msg = new ActionRequest(0L,10208,"",messageHandler);

        try {
            restoring = true;
            // Determine the shelf directory we will import from.
            String remoteShelfDir = ConnectManager.getSubFolderPath();
            // With no subfolder it returns without any reply, although the finally block still
            // runs.
            if (remoteShelfDir==null || remoteShelfDir.length() == 0) return;
            // Parse the flags that control mapping and image import.
            boolean useMapping = data.length() >= 1 && data.charAt(0) == '1';
            boolean includeImages = data.length() >= 2 && data.charAt(1) == '1';
            ConnectManager.updateProgress(0,0);
            sendRemainingProgress();
            // Each import takes a new generation number from the shared counter.
            msg.generation=++ShelfImporter.importGeneration;
            msg.resolver=appContext.getContentResolver();
            msg.payload=state;
            // The first scan only loads header metadata and column names.
            state.errorMessage=remoteShelfDir;
            state.matchCount=3;
            state.position=useMapping ? 0 : 2;
            state.secondaryTask=msg;
            state.primaryTask=msg;
            state.shownCount=1;
            ShelfImporter.loadFile(remoteShelfDir + "remotebackup_shelf.xml", state, msg, appContext);
            if (state.query != null) throw new Exception(state.query);
            if (state.pageIndex == 0) throw new Exception("No headers found in file");
            // Map the shelf headers onto the settings columns.
            for (int i = 0; i < state.pageIndex; i++) {
                // Every node starts disabled and "_id_" stays that way. Any other node takes the
                // sort order and position from its parent, and is enabled only when the settings
                // column at that sort order is enabled and its kind equals the node's position.
                ShelfNode node = state.selectedItems.get(i);
                node.enabled = false;
                if (!node.title.equalsIgnoreCase("_id_")) {
                    node.sortOrder = node.parent.sortOrder;
                    node.position = node.parent.position;
                    if (node.sortOrder > 0) {
                        ItemState col = AppSettings.getColumn(node.sortOrder);
                        if (col.enabled) node.enabled = col.kind == node.position;
                    }
                    AppLog.verbose("Import", "importing field " + node.title + " = " + node.sortOrder + " " + node.enabled);
                }
            }
            // After headers are mapped to columns, prepare the second pass to read actual data rows.
            ConnectManager.updateProgress(0,0);
            sendRemainingProgress();
            try {
                // The bulk helper is optional: if it cannot be created, the failure is logged and
                // the import continues without it.
                if (state.sortFilter==null) state.sortFilter = new ItemStore(appContext);
                state.secondaryFilter=state.sortFilter;
                AppLog.verbose("Import", "Created bulk import helper");
            } catch (Exception e) {AppLog.verbose("Import", "Unable to create bulk import helper:" + e.getMessage());}
            state.shownCount = 2;
            state.selectedCount = 0;
            state.loading=includeImages;
            // The row buffer has two columns per row. Its length is the cursor's count, or
            // lastIndex when that is positive.
            int imgMax = state.cursor.getCount();
            if (state.lastIndex>0) imgMax = state.lastIndex;
            // Allocate the import buffer for item rows only after we know how many rows we expect.
            state.rows = new String[imgMax][2];
            ShelfImporter.loadFile(remoteShelfDir + "remotebackup_shelf.xml", state, msg, appContext);
            if (state.query != null) throw new Exception(state.query);
            if (includeImages) {
                // Image import runs as a separate step after the item rows are written.
                ConnectManager.updateProgress(0,0);
                sendRemainingProgress();
                if (!ShelfImporter.copyImages(state)) throw new Exception("Failed to copy images");
                if (state.query != null) throw new Exception(state.query);
            }
            ConnectManager.sendMessage("rem-imp-end]=]");
        } catch (Exception ex) {
            ConnectManager.sendMessage("rem-err]=]"+ex.toString());
        } finally {
            // Closes the helper and clears every reference held by state and msg, even on failure.
            if (state.sortFilter != null) {
                try {state.sortFilter.close();} catch (Exception e2) {}
                state.sortFilter=null;
                state.secondaryFilter=null;
            }
            msg.resolver = null;
            msg.payload = null;
            state.primaryTask = null;
            state.secondaryTask = null;
            restoring = false;
        }
    }

    /**
     * Stops the work, clears both action values, tells the peer with act-stg when asked to, and
     * moves to stage 10 unless already there.
     */
    public static void cancelAction(boolean usesocket) {
        stopCurrentAction();
        resetActionState();
        if (usesocket) ConnectManager.sendMessage("act-stg]=]");
        if (ConnectManager.stage!=10) ConnectManager.changeStage(10, false);
    }

    public static void resetActionState() {
        mainAction = 0;
        subAction = 0;
    }

    /**
     * A new main action always resets the sub action to 0, and that goes through setSubAction, so
     * the change is announced with 10241.
     */
    public static void setMainAction(int action) {
        mainAction = action;
        setSubAction(0);
    }

    /**
     * checkImageSizes runs on every call, including when an existing ShelfSyncer is reused.
     */
    private static void ensureSyncProgress() {
        if (syncProgress == null) syncProgress = new ShelfSyncer(appContext);
        syncProgress.checkImageSizes();
    }

    /**
     * Tracing is enabled before the message goes out, so a fast reply is not missed. The wait is
     * doubled when syncTimeout is set, for example 45 s becomes 90 s. Any failure is recorded and
     * returns "", which callers treat as failure. The connection is suspended afterwards in every
     * case.
     */
    public static String sendAndWaitResponse(String message, String terminator, long seconds) {
        String result="";
        try {
            if (!ConnectManager.enableTrace()) throw new Exception("No Connection");
            long actual = seconds;
            if (AppSettings.syncTimeout) actual *= 2;
            ConnectManager.sendMessage(message);
            result = ConnectManager.getTrace(terminator, false, actual);
            if (result.length()==0) throw new Exception("No message response");
        } catch (Exception e) {
            ConnectManager.setError(e);
            return "";
        } finally {
            ConnectManager.suspendConnection();
        }
        return result;
    }

    /**
     * True once either value is 2 (completed) or 3 (failed). cleanupSession does not reset them,
     * so this stays true until the next setMainAction or resetActionState.
     */
    public static boolean isActionEnded() {
        return RemoteSync.mainAction== 2 || RemoteSync.subAction== 2 ||
                RemoteSync.mainAction== 3 || RemoteSync.subAction==3;
    }
}
