/*
 * Synchronizes shelf items, their images and a settings backup file between the local store and a
 * cloud service, reporting progress to an optional Android Handler. startSync runs a pass on the
 * calling thread and startThread runs one on a new thread; both reset state in prepareSync and
 * then call runSync. runSync fetches the remote settings timestamp and then either restores or
 * pushes settings. It loads the local and remote item lists, lets the ShelfSyncer resolve one
 * action per item, and then carries out the data and image transfers item by item. A static flag
 * guarded by a static lock allows only one sync at a time across every instance. Any failed cloud
 * call goes through reportError, which records the first error and sets the stop flag that ends
 * the item loop.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.bluetooth.ConnectManager;
import app.saf.StorageFile;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.centraldata.SettingsBundle;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.CursorHelper;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.NetworkUtil;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.TextCodec;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.WebClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

public class CloudSync2 {
	/**
	 * Static, so the check and set of syncRunning in runSync is atomic across all instances, not
	 * just this one.
	 */
	private static final Object syncLock = new Object();
	/**
	 * One-shot cap on how many resolved items the next runSync processes; startSync sets it to 100
	 * and runSync resets it to 0 after reading it.
	 */
	private int pendingLimit = 0;
	/**
	 * Static and shared by all instances; true only while runSync holds the sync slot, and
	 * startSync, canSync and prepareSync refuse to start while it is set.
	 */
	private static boolean syncRunning = false;
	/**
	 * Created in the constructor by initStore; it builds the item lists, resolves the actions and
	 * applies local changes. Its stopped flag is the shared cancel signal.
	 */
	public final ShelfSyncer localStore;

	private Context context;
	private ActivityCallback cacheHelper = null;
	/**
	 * Set from the status message id passed to prepareSync and sent alongside minorState in each
	 * state event.
	 */
	public int majorState = 0;
	/**
	 * Phase of the current run: 501 while starting, 502 while looping over items, 3 after a
	 * reported error and 2 after a normal finish.
	 */
	public int minorState = 0;
	/**
	 * progress runs from 1 to itemTotal during the item loop; itemTotal is the number of items
	 * this run will handle, after any pendingLimit cap.
	 */
	public int progress = 0;
	public int itemTotal = 100;
	public SyncState currentItem = null;
	/**
	 * An empty string means no error has been recorded yet. reportError only acts while it is
	 * empty, and startSync treats a non-empty value as failure.
	 */
	public String errorMessage = "";
	public String syncReason = "";
	/**
	 * Set by checkSyncNeeded for the reasons that call for a full pass. startSync passes it to
	 * runSync as restoreSettings, which only triggers an image size check there.
	 */
	private boolean fullSync = false;
	private Thread syncThread = null;
	private Handler handler=null;


	public CloudSync2(Context context) {
		this(context, null);
	}

    /**
     * Only the first error of a run is shown and posted; later errors are just logged. The visible
     * text stays generic unless debug mode is on.
     */
    private void reportError(String errorM) {
        AppLog.verbose("Cloud", "cloud error: " + this.errorMessage.isEmpty() + " >> " + errorM);
        if (this.errorMessage.isEmpty()) {
	        errorMessage = "Cloud call failed";
	        if (AppInfo.debugMode) {
		        errorMessage = errorM;
		        new Exception(errorM).printStackTrace();
	        }
	        this.postStatus(errorMessage);
            postEvent(14008, errorMessage, null);
	        // Marking state 3 before stopping keeps runSync's finally block from overwriting it
	        // with the normal finish state 2.
	        setMinorState(3);
	        // Sets the store's stopped flag, so the item loop and resolveActions bail out with
	        // "Action Stopped" after this call.
	        stopSync(false);
        }
    }

    /**
     * Sends the image file of one item, or the settings backup file for the settings item, in two
     * cloud calls. It returns true or throws; it never returns false.
     */
    private boolean uploadImage(SyncState syncItem) throws Exception {
        StorageFile file1;
        long id;
        long fileSize, fileTS;
        String str;

        try {
            id = syncItem.local.id;
            str = id + ".jpg";
            file1 = FileHelper.getImageFile(str);
            // The id -999999 marks the synthetic settings item built by fetchRemoteSettings. Its
            // payload is the backup preferences file, the same file restoreRemoteSettings writes.
            if (id == -999999) {
                //the settings item is sent from the backup file
                str = BackupManager.getPrefsFileName(0);
                file1 = FileHelper.getFile(FileHelper.getBackupDir(), str);
            }

            // Checked before any network call, so a missing file fails the item without touching
            // the remote copy.
            if (!file1.exists()) {
                throw new Exception("File not found");
            }

            fileTS = file1.lastModified();
            fileSize = file1.length();
            postEvent(14017, str, fileSize);
            AppLog.verbose("Cloud", "Send File *" + fileSize + ": " + str);

            // The first call uses the same regdi action as deleteRemoteImage with an empty
            // modified value, before the file is sent.
            if (callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
                    + "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
                    + "&action=regdi&id={id}&dm={modified}", new String[]{"{id}", "{modified}"}, new String[]{"" + id, ""}) == null) {
                throw new Exception("failed to prepare image transfer");
            }

            // The size and last-modified time sent here come from the local file.
            // downloadRemoteImage later stamps the fetched copy with the timestamp the server
            // returns.
            if (callCloudWithFile("{u:control}shelfcloudcall{testpoint}.{u:type}"
                            + "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
                            + "&action=regii&id={id}&sz={size}&dm={modified}"
                    , new String[]{"{id}", "{size}", "{modified}"}, new String[]{"" + id, "" + fileSize, "" + fileTS}, file1) == null) {
                //invalid response
                throw new Exception("failed to transfer image part");
            }

            return true;
        } catch (Exception ex) {
            AppLog.verbose("Cloud", "Send File Error: " + ex.getMessage());
            throw ex;
        }
    }

	/**
	 * Uploads one item record. It returns false only when the cloud call fails, and in that case
	 * reportError has already recorded the error.
	 */
	private boolean pushItem(SyncState syncItem) throws Exception
	{
		String status, shelfName, desc;
		long remoteID;

		desc = "";
		// Uses the remote id when the item already exists remotely, so the record is updated
		// there; otherwise the local id is sent.
		remoteID = syncItem.local.id;
		if (syncItem.remote != null)
			remoteID= syncItem.remote.id;
		status = "" + syncItem.local.flags;
		shelfName = syncItem.local.shelf;
		String descText= localStore.readItemData(syncItem.local.id);

		// A flags value of 1 is sent as a tombstone: title, shelf name and stored data go out
		// empty, so only the id, modified tag and flag reach the cloud.
		if (syncItem.local.flags == 1) {
			//an item was deleted - sync the deletion
			descText = "";
			shelfName = "";
			status = "1";
		} else {
			desc = syncItem.local.title;
		}

		if (callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
						+ "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
						+ "&action=regud&id={id}&cd={code}&dm={modified}&sh={shelfname}&fg={flags}&va={value}"
				, new String[]{"{id}", "{modified}", "{code}", "{shelfname}", "{flags}", "{value}"},
				new String[]{"" + remoteID, WebClient.urlEncode(syncItem.local.modified), WebClient.urlEncode(desc), WebClient.urlEncode(shelfName), "" + status, WebClient.urlEncode(descText)}) == null) {
			return false;
		}
		// imageRef is read out of the data text that was sent; a non-blank value makes resyncItem
		// recompute this item's actions after the upload.
		syncItem.imageRef= CursorHelper.findValue("5", "1", descText);
		return true;
	}

	//runs the sync on the calling thread
	public boolean startSync() {
		// Returns false without syncing if another sync holds the slot or prepareSync refuses.
		// Otherwise it returns true only when the run recorded no error.
		int mode;
		if (syncRunning)
			return false;

		// Mode 51 splits in runSync into action code 51 % 16 = 3 and flags 48. Neither the 0x80
		// nor the 0x100 bit is set, so symmetrical and sizes are both false.
		mode=51;
		if (!prepareSync(503))
			return false;

		AppLog.warn("Cloud", "start sync in line");
		// Limits this in-line run to at most 100 items; runSync also checks sync permission, not
		// just connectivity, for such limited runs.
		this.pendingLimit = 100;

		runSync(mode, true, false, this.fullSync);
		return (errorMessage.isEmpty());
	}

    /**
     * Runs from the constructor before any other state exists. It must set context and cacheHelper
     * here because later cloud calls and resource lookups read them.
     */
    public ShelfSyncer initStore(Context ctx, ActivityCallback cacheHelper)
    {
		FileHelper.initialize(ctx);
		ConnectManager.setSubFolder("");//clear folders
		// Creates a default ActivityCallback when none is given, so callCloudWithFile always has
		// one to pass on.
		if (cacheHelper == null)
			cacheHelper = new ActivityCallback(ctx);

		this.context = ctx;
		this.cacheHelper = cacheHelper;
		return new ShelfSyncer(ctx);
    }

    public void setHandler(Handler handler){
		this.handler=handler;
    }

	//send event + msg
	private void postEvent(int eventType, String msg, Object param)
    {
		ActionRequest ar;

        // With no handler set, as before setHandler or after shutdown, every event, status and
        // progress post is dropped silently.
        if (handler == null)
            return;

		ar = new ActionRequest(0, eventType, msg, handler);
        ar.data = param;
        ar.post();
    }

	//return true if succeeded
	private boolean loadRemoteLists(boolean justCount) {
		// Returns false as soon as either list call fails; the failure has already been recorded
		// by callCloudWithFile.
		String[] strs;

		//GET ITEM INFO - NO IMAGE
		strs = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
				+ "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
				+ "&action=regld&id=0", null, null);
		if (strs == null) {
			return false;
		}

		// Tells the store how many lines arrived, blank ones included, before each non-empty line
		// is parsed as one remote item.
		localStore.clearIncomingItems("" + strs.length);
		for (int iCtr = 0; iCtr < strs.length; iCtr++) {
			if (strs[iCtr].isEmpty())
				continue;

			localStore.parseIncomingItem(strs[iCtr]);
		}

		//GET LIST OF IMAGES
		strs = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
				+ "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
				+ "&action=regli&id=0", null, null);
		if (strs == null) {
			return false;
		}

		// The second list holds image entries; each non-empty line is handed to the store's
		// forceImageUpload.
		for (int iCtr = 0; iCtr < strs.length; iCtr++) {
			if (strs[iCtr].isEmpty())
				continue;

			localStore.forceImageUpload(strs[iCtr]);
		}

		return true;
	}

	//get the remote settings item
	public SyncState fetchRemoteSettings()
	{
		SyncState syncItem;
		String str;
		String[] strs;

		//GET ITEM INFO - NO IMAGE
		strs = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
				+ "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
				+ "&action=regup&id=0", null, null);
		// Only the first response line is used; its text before the first "[!]" is taken as the
		// remote settings timestamp. An empty or failed response leaves str empty.
		str = "";
		if (strs != null && strs.length > 0)	{
			strs = strs[0].split(Pattern.quote("[!]"));
			str = strs[0].trim();
		}

		// Builds the synthetic settings item with id -999999 on both sides. It is always returned,
		// so callers compare imageModified values instead of checking for null.
		syncItem = new SyncState();
		syncItem.local = new ItemReference();
		syncItem.local.id = -999999;
		syncItem.local.imageModified = BackupManager.getPrefsTimestamp(this.context);
		syncItem.remote = new ItemReference();
		syncItem.remote.id = -999999;
		// A timestamp that does not parse is logged and left unset, which callers such as
		// restoreCustomFields then treat as having no remote settings.
		if (!str.isEmpty())
			try {
				syncItem.remote.imageModified = Long.parseLong(str);
			}catch (Exception txx){
				AppLog.verbose("cloud", "failed to parse settings TS " + str);
			}
		AppLog.verbose("cloud", "settings TS " + syncItem.local.imageModified + "/" + syncItem.remote.imageModified + "-" + str);
		return syncItem;
	}

	public void stopSync(boolean wait) {
		AppLog.verbose("Cloud", "stop requested");
		// Cancellation is cooperative: this only raises the flag, and runSync notices it after
		// resolveActions or after the current item finishes.
		localStore.stopped = true;
		postEvent(14006, null, "[*[stp]*]");
	}

	/**
	 * The store is built first; initStore also fills in context and cacheHelper as a side effect.
	 */
	public CloudSync2(Context context, ActivityCallback cacheHelper) {
		localStore = initStore(context, cacheHelper);
	}

	// ******** cloud methods ******** //

	private String[] callCloud(String action, String[] fields, String[] values) {
		// Same as the file variant with no attachment; fields and values are parallel arrays of
		// placeholders and their replacement values.
		return callCloudWithFile(action, fields, values, null);
	}

	private String[] callCloudWithFile(String prmAction, String[] prmFields, String[] prmValues, StorageFile file) {
		SettingsBundle bundle = CloudSync.callCloudService(prmAction, prmFields, prmValues, cacheHelper, file);
		// On failure it reports the service's message, or a broken-connection text when that
		// message is empty, and returns null. Every caller treats null as failure.
		if (!bundle.success) {
			reportError(bundle.errorMessage.isEmpty()? ResourceText.getString(context, StringResourceIds.error_con_broken_connection) : bundle.errorMessage);
			return null;
		}

		bundle.resultCount.isEmpty();
		//return string array [msg]
		return bundle.lines;
	}

	/**
	 * Stops any run, closes the store and drops references. Events posted after this are ignored
	 * because handler is null.
	 */
	public void shutdown() {
		stopSync(true);
		localStore.close();
		handler = null;
		syncThread = null;
		context = null;
	}

	//fetch the remote record and apply it locally
	private boolean applyRemoteItem(SyncState syncItem) throws Exception {
		// Null or empty data throws, and runSync's catch turns that into a reported error for the
		// whole run.
		String data = fetchRemoteItem(syncItem.remote.id, false);
		if (data == null || data.length() == 0)
			throw new Exception("failed retrieving remote data");

		if (!localStore.applyRemoteItem(syncItem, true, data, false, true, FileHelper.syncDir))
			throw new Exception("failed to update local data");

		return true;
	}

	//returns the remote record packed for the local store, or null
	private String fetchRemoteItem(long id, boolean resync) throws Exception {
		String[] strs, parts;

		// The packed record has the form "rem-gti-end]=]<id>]=]<0|1>]=]xx]=]<fourth field>"; for
		// id 42 with resync false it begins "rem-gti-end]=]42]=]0]=]xx]=]".
		strs = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
				+ "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
				+ "&action=reggd&id={id}", new String[]{"{id}"}, new String[]{"" + id});
		// The first response line must split on "[!]" into exactly four fields; any other count,
		// or an empty response, yields null.
		if (strs != null && strs.length != 0) {
			parts = CommonUtils.splitToArrayWithOptions(strs[0], "[!]", 4, false, true);
			if (parts.length != 4)
				return null;

			return "rem-gti-end]=]" + id + "]=]" + (resync ? 1 : 0) + "]=]xx]=]" + parts[3];
		}
		return null;
	}

	/**
	 * Marks a remote record with flags 1 and the given modified tag. runSync uses it for action 14
	 * to delete remote data.
	 */
	private boolean markRemoteModified(long id, String modified) {
		return callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
				+ "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
				+ "&action=regdd&id={id}&dm={modified}&fg={flags}", new String[]{"{id}", "{modified}", "{flags}"},
				new String[]{"" + id, modified, "1"}) != null;
	}

	//return true on success
	private boolean downloadRemoteImage(SyncState syncItem, long id) throws Exception {
		String imgFN, imgDir, localPath, linkPath;
		String[] strs;
		StorageFile file;
		long fileSize, remaining, partSize, totalSize = 0, partNo = 1, fileTS;

		// Every download goes to one fixed temp name in the sync dir. Settings downloads stay
		// there, and restoreCustomFields and restoreRemoteSettings read that name.
		imgFN = "remotesync_image.jpg";
		imgDir = FileHelper.syncDir;
		//delete temp file
		if (FileHelper.fileExists(imgDir, imgFN))
			FileHelper.deleteFileIn(imgDir, imgFN);

		// Deleted first because the chunked path appends parts to this file; a leftover copy would
		// corrupt the result.
		strs = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
				+ "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
				+ "&action=reggi&id={id}", new String[]{"{id}"}, new String[]{"" + id});
		if (strs == null || strs.length == 0)
			return false;

		if (strs[0].isEmpty())
			return false;

		//either a redirect link (starts with /)
		// or a part number
		strs = CommonUtils.splitToArray(strs[0], "[!]");
		// Expects four fields: a redirect path or part marker, the total size, the timestamp, and
		// a fourth field that is not used here.
		if (strs.length != 4)
			return false;

		// parseLong throws on a non-numeric size or timestamp, so a malformed reply fails the run
		// instead of returning false.
		fileSize = Long.parseLong(strs[1]);
		fileTS = Long.parseLong(strs[2]);
		file = FileHelper.getFile(imgDir, imgFN);
		AppLog.verbose("Cloud", "Get remote image: " + id + ":" + fileSize + ":" + fileTS + ":" + imgDir + ":" + imgFN);

		// A leading slash means the image can be fetched whole from the connect base URL. The file
		// length must then equal the announced size.
		if (strs[0].startsWith("/")) {
			// The trailing slash is stripped from the base so that joining it to a path starting
			// with "/" gives a single slash.
			linkPath = CommonUtils.stripSuffix(CloudSync.buildCloudUrl(0, "{u:connect}"), "/");
			linkPath = linkPath + strs[0];
			FileHelper.loadCachedImage(linkPath, imgDir, imgFN, true, false, null, 0, 0);
			if (!FileHelper.fileExists(imgDir, imgFN)) {
				throw new Exception("downloaded image not found");
			}
			partSize = file.length();
			if (partSize != fileSize) {
				throw new Exception("downloaded image sizes not matching " + fileSize + " vs " + partSize);
			}
		} else {
			// The parsed value is discarded; the call only makes a non-numeric part marker throw
			// NumberFormatException.
			Integer.parseInt(strs[0]);
			remaining = fileSize;
			// Parts are requested from 1 upward until the announced size is used up. For example
			// 250000 bytes in 100000-byte parts takes three requests, leaving 150000, 50000 and
			// then 0 remaining.
			while (remaining > 0) {
				strs = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
						+ "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
						+ "&action=regpi&id={id}&pt={part}", new String[]{"{id}", "{part}"}, new String[]{"" +id, "" + partNo});
				if (strs == null || strs.length == 0) {
					throw new Exception("Failed to retrieve image part " + partNo);
				}
				strs = CommonUtils.splitToArrayWithOptions(strs[0], "[!]", 3, false, true);
				if (strs.length < 3)
					return false;

				//part way
				partSize = Long.parseLong(strs[1]);
				// The part's byte count comes from field 1, and field 2 is decoded and appended;
				// the cast to int assumes a single part fits in an int.
				if (!FileHelper.appendBytesTo(file, TextCodec.decodeBytes(strs[2]), (int) partSize)) {
					AppLog.verbose("Cloud", "cannot write cloud bytes to file");
					throw new Exception("cannot write to file");
				}

				totalSize += partSize;
				remaining -= partSize;
				partNo++;

				postEvent(14018, null, new long[]{totalSize, fileSize});
				// Pauses 50 ms between parts when there is no helper or it is throttled, to slow
				// the transfer down.
				if (cacheHelper == null || cacheHelper.throttled)
					CommonUtils.sleepQuietly(50);
			}//end while
		}

		// Stamps the temp file with the remote timestamp. The settings item then returns early and
		// stays in the sync dir for the restore code.
		FileHelper.setLastModified(file, fileTS);
		if (id == -999999)
			return true;

		//copy temp file
		localPath = id + ".jpg";
		// Moves the download to "<id>.jpg" in the image dir. The timestamp is set again after the
		// move, and the store gets the size and time so the next comparison sees the copies as
		// equal.
		if (!FileHelper.moveFileSimple(imgDir, FileHelper.imageDir, imgFN, localPath))
			throw new Exception("Cannot copy image file");

		file = FileHelper.getFile(FileHelper.imageDir, localPath);
		AppLog.verbose("Cloud", "new image timestamp:" + file.lastModified() + " vs " + fileTS);
		FileHelper.setLastModified(file, fileTS);
		localStore.updateImageTimestamp(id, fileSize, fileTS, true);
		if (!localStore.updateImageRecord(id, true))
			throw new Exception("failed to update local image data");

		syncItem.imageState = 4;
		syncItem.imageAction = 10;

		return true;
	}

	/**
	 * Throws on failure instead of returning false, so runSync's false check after it is never the
	 * path taken.
	 */
	private boolean deleteRemoteImage(long id, String modified) throws Exception {
		if (callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}"
				+ "?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_KEY_PLACEHOLDER&date={date}&z={checksum}"
				+ "&action=regdi&id={id}&dm={modified}", new String[]{"{id}", "{modified}"}, new String[]{"" + id, modified}) == null)
			throw new Exception("failed to delete remote image");

		return true;
	}

	private boolean deleteLocalImage(SyncState syncItem, long id) throws Exception {
		String imgPath, imgDir;
		boolean status;

		imgDir = FileHelper.imageDir;
		imgPath = id + ".jpg";

		// The file is removed only if it exists and the keep-images setting is off. Because of the
		// short-circuit, a kept file is never deleted.
		status = FileHelper.fileExists(imgDir, imgPath) && !AppSettings.alwaysKeepImages
				&& FileHelper.deleteFileIn(imgDir, imgPath);

		localStore.updateImageTimestamp(id, 0, 0, true);
		// The store record is cleared either way; success here makes the call succeed even when
		// the file was kept or missing.
		if (localStore.updateImageRecord(id, false))
			status = true;

		syncItem.imageState = 4;
		syncItem.imageAction = 10;

		return status;
	}


	//execute sync in a background thread
	public Thread startThread(final int mode, final boolean quickAction, final boolean forceEqual, final boolean restoreSettings, int statusMessageId) {
		//reset status when start a new sync
		prepareSync(statusMessageId);
		// The result of prepareSync is not checked here. The runSync call on the new thread still
		// refuses to run if syncRunning is set when it takes the lock.
		AppLog.verbose("Cloud", "start threaded async");

		// The thread is returned so callers can join or track it; runSync clears syncThread when
		// it finishes.
		syncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runSync(mode, quickAction, forceEqual, restoreSettings);
			}
		});

		syncThread.start();

		return syncThread;
	}

	//return true if sync needed - also set syncReason
	public boolean checkSyncNeeded() {
		// Checks cheapest-first and returns at the first reason found; the order decides which
		// reason text is shown and whether fullSync is set.
		boolean status;
		String remoteAT, remoteDT, remoteIT, localDT, localIT, remoteLatest;
		String lastSync;
		int mainCount, pendingCount, listSize;
		Calendar cal;

		try {
			remoteAT = PreferenceStore.cachedAdIds;
			remoteDT = PreferenceStore.versionMessage;
			remoteIT = PreferenceStore.lastUserToken;
			localDT = PreferenceStore.lastError;
			localIT = PreferenceStore.lastSyncTime;
			syncReason = "";
			fullSync = false;
			AppLog.verbose("cloud", "check-sync, rem A/D/I:" + remoteAT + "/" + remoteDT + "/" + remoteIT
					+ ", loc D/I: " + localDT + "/" + localIT + ", last sync TS:" + AppSettings.lastCloudSyncTs);

			// Timestamps are compared as strings, so the ordering holds only while all of them
			// share one sortable format.
			remoteLatest = remoteIT.compareTo(remoteDT) > 0 ? remoteIT : remoteDT;
			pendingCount = PreferenceStore.pendingCount;
			mainCount = PreferenceStore.shelfCount;
			listSize = PreferenceStore.maxListSize;
			// For unlicensed use the count is capped at the larger of the pending count and the
			// list size. With max list 50, pending 30 and shelf 80, the cap is 50, so 50 is
			// compared with 30.
			if (listSize > 0 && !PreferenceStore.isLicensed()) {
				listSize = Math.max(pendingCount, listSize);
				if (mainCount > listSize)
					mainCount = listSize;
			}
			//if record counts are different
			if (mainCount != pendingCount) {
				// The count gap goes into the reason, so with 10 local and 7 remote it ends in "
				// 3". A full sync is requested only when one side is empty.
				syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_counts) + " " + Math.abs(mainCount - pendingCount);
				fullSync = mainCount == 0 || pendingCount == 0;

				return true;
			}
			// With no previous sync time, any remote or local data timestamp means this is the
			// first sync.
			if (AppSettings.lastCloudSyncTs.isEmpty()) {
				if (!remoteLatest.isEmpty() || !localDT.isEmpty()) {
					syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_first);
					fullSync = true;
					return true;
				}
			} else {
				// The following checks compare the device and cloud timestamps with the last sync
				// time to decide which side has changed since then.
				if (remoteDT.isEmpty() && !localDT.isEmpty()) {
					syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_device_first);
					fullSync = true;
					return true;
				}
				if (!remoteDT.isEmpty() && localDT.isEmpty()) {
					syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_cloud_first);
					return true;
				}
				if (!remoteIT.isEmpty() && localIT.isEmpty()) {
					syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_cloud);
					return true;
				}
				if (!remoteDT.isEmpty() && AppSettings.lastCloudSyncTs.compareTo(remoteDT) < 0) {
					syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_cloud);
					return true;
				}
				if (!remoteIT.isEmpty() && AppSettings.lastCloudSync.compareTo(remoteIT) < 0) {
					syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_cloud);
					return true;
				}
				if (!localDT.isEmpty() && AppSettings.lastCloudSyncTs.compareTo(localDT) < 0) {
					syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_device);
					return true;
				}
				if (!localIT.isEmpty() && AppSettings.lastCloudSync.compareTo(localIT) < 0) {
					syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_device);
					return true;
				}
				// When both remote timestamps are older than the local one the device is ahead;
				// when both are newer the cloud is ahead. Mixed orderings fall through to the age
				// check.
				if (!localDT.isEmpty() && !remoteAT.isEmpty() && !remoteDT.isEmpty()) {
					if (remoteAT.compareTo(localDT) < 0 && remoteDT.compareTo(localDT) < 0) {
						syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_device);
						return true;
					} else {
						if (localDT.compareTo(remoteAT) < 0 && localDT.compareTo(remoteDT) < 0) {
							syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_cloud);
							return true;
						}
					}
				}
				//if more than 24 hours ago
				cal = Calendar.getInstance();
				// Any last sync older than 24 hours before now forces a full sync.
				cal.add(Calendar.HOUR, -24);
				lastSync = DateUtils.formatTimestampMillis(cal.getTimeInMillis());
				if (AppSettings.lastCloudSync.compareTo(lastSync) < 0) {
					syncReason = ResourceText.getString(context, StringResourceIds.cloud_sync_reason_time);
					fullSync = true;
					return true;
				}
			}

			// Reached only when no check matched. An exception instead leaves whatever reason was
			// set before it, and that decides the result.
			syncReason = "";
		} catch (Exception ex) {
			AppLog.verbose("cloud", "Get cloud used failed: " + ex.getMessage());
		}
		status = syncReason.isEmpty() == false;
		return status;
	}

	/**
	 * Also refreshes syncReason and fullSync as a side effect, even when the answer is false.
	 */
	public boolean canSync() {
		if (syncRunning)
			return false;

		return checkSyncNeeded();
	}

	//upload the local settings when newer than the remote ones, or when forced
    private void pushSettingsIfNewer(SyncState syncItem, boolean forced) throws Exception
	{
		// The upload is driven by timestamps: a local 2000 against a remote 1500 uploads, and
		// equal values do not. The forced flag comes from the 0x100 sizes bit of the mode.
		if (syncItem.local.imageModified > syncItem.remote.imageModified || forced) {
			postStatus("updating remote settings");
			uploadImage(syncItem);
		}
	}

    /**
     * Sends "major/minor" as the message, so a listener receives both state values in one event.
     */
    private void setMinorState(int state)
	{
		minorState = state;
		AppLog.verbose("Cloud", "change minor state: " + minorState);
        postEvent(10241, majorState + "/" + minorState, null);
    }

	//reset state before a sync
	//return true if prepared
    private boolean prepareSync(int statusMessageId)
	{
		// Returns false while another sync is running, leaving that run's counters and error
		// untouched.
		if (syncRunning)
			return false;

		// Clears store state and the previous error; without this, reportError would ignore new
		// errors because errorMessage would still be non-empty.
		localStore.clearAll();
		majorState = statusMessageId;
		minorState = 0;

        errorMessage = "";
        progress = 0;
        itemTotal = 100;
        currentItem = null;

		FileHelper.hasNomedia(FileHelper.syncDir);
        postEvent(14016, "", "");

		return true;
	}

	//sync settings and items with the cloud if another instance is not running
	private void runSync(int mode, boolean thoroughMode, boolean mergeZeros, boolean restoreSettings) {
		int flags;
		boolean symmetrical, sizes, limitedRun;
		boolean lockTaken = false;
		int actionCode, progressLimit;
		String str, tagString;
		ArrayList<SyncState> items;
		SyncState syncItem;
		final int itemsPerProgress=1;
		String tag;

		// The last sync timestamp is read before any work and passed to processActions, so the run
		// compares against the previous sync, not anything written during it.
		str = AppSettings.lastCloudSyncTs;
		try {
			setMinorState(501);

			// Check and set happen under one lock. lockTaken makes sure the finally block clears
			// only a flag this call set itself, not one held by a concurrent run.
			synchronized (syncLock) {
				if (syncRunning)
					throw new Exception("sync already running");
				else {
					syncRunning = true;
					lockTaken = true;
				}
			}

			//reset subfolder
			ConnectManager.setSubFolder("");

			//split the mode into action code and flags
			actionCode = mode % 0x10;
			// The low four bits of mode are the action code and the rest are flags: 0x80 selects
			// symmetrical handling and 0x100 forces the size check and the settings upload.
			flags = mode - actionCode;
			symmetrical = (flags & 0x80) != 0;
			sizes = (flags & 0x100) != 0;

			// Despite its name, restoreSettings here only asks the store to check image sizes.
			if (restoreSettings) {
				localStore.checkImageSizes();
			}
			//settings are restored when the shelf is empty
			if (PreferenceStore.shelfCount == 0)
				mergeZeros = true;

			// Settings are handled before the item lists, so a restored settings file is in place
			// before any item action runs.
			postStatus("comparing settings");

			syncItem = fetchRemoteSettings();
			// With mergeZeros, which is forced on when the shelf is empty, remote settings are
			// restored. Otherwise only custom fields are merged and local settings are pushed when
			// newer.
			if (mergeZeros) {
				restoreRemoteSettings(syncItem, false);
			} else {
				restoreCustomFields(syncItem);
				pushSettingsIfNewer(syncItem, sizes);
			}
			postStatus("comparing cloud data");

			AppLog.verbose("Sync", "get items " + actionCode + "," + flags + "," + symmetrical + "," + thoroughMode);

			localStore.loadLocalItems(thoroughMode);

			// A failed list load after a stop request is reported as a stop, not as a query
			// failure.
			if (!loadRemoteLists(thoroughMode))
				throw new Exception(localStore.stopped ? "Action Stopped" : "Cannot query items");

			items = localStore.resolveActions(thoroughMode, true);
			if (localStore.stopped)
				throw new Exception("Action Stopped");
			else if (items == null)
				throw new Exception("Sync failed");

			// Caps the action list at the larger of the max list size and the pending count before
			// processActions builds the tag saved at the end.
			localStore.limitActions(items, Math.max(PreferenceStore.maxListSize, PreferenceStore.pendingCount));
			tagString = localStore.processActions(items, str, actionCode, true, true, true, symmetrical, thoroughMode, sizes);
			progressLimit = items.size();
			limitedRun = false;
			// A pending limit trims the loop count and marks the run as limited, which changes the
			// connectivity check used below.
			if (pendingLimit > 0) {
				if (progressLimit > pendingLimit)
					progressLimit = pendingLimit;

				pendingLimit = 0;//reset
				limitedRun = true;
			}

			itemTotal = progressLimit;
			progress = 0;
			setMinorState(502);
			for (int index = 0; index < progressLimit; index++) {
				//keep checking the connection while cycling the items
				if (limitedRun) {
					// Limited runs check whether cloud sync is allowed at all; normal runs only
					// check that a network is connected. The check is repeated before every item.
					if (!AppSettings.isCloudSyncAllowed(this.context))
						throw new Exception("connection dropped");
				} else if (!NetworkUtil.isConnected(this.context))
					throw new Exception("connection dropped");

				syncItem = items.get(index);
				AppLog.verbose("Sync", "sync item " + syncItem.describe());
				progress = index + 1;
				currentItem = syncItem;

                // itemsPerProgress is 1, so the modulo always matches and a progress event goes
                // out for every item.
                if ((index % itemsPerProgress) == 0)
                    postEvent(14018, null, null);

				//local update
				if (syncItem.action == 11) {
					// Action 11 downloads and applies the remote record. It re-checks the action
					// afterwards because applying the item can change it, and only resyncs if it
					// is still 11.
					postStatus("update local data " + syncItem.locationName());
					if (!applyRemoteItem(syncItem))
						throw new Exception("failed to update local data");

					if (syncItem.action == 11)
						resyncItem(actionCode, symmetrical, sizes, syncItem);
				}

				//delete local data
				if (syncItem.action == 13) {
					// Deleting local data passes the remote modified tag, if any, and then sets
					// imageAction to 10 so that no image step runs for the removed item.
					postStatus("delete local data " + syncItem.locationName());
					tag = "";
					if (syncItem.local != null) {
						if (syncItem.remote != null)
							tag = syncItem.remote.modified;
						if (!localStore.deleteItem(syncItem.local.id, tag))
							throw new Exception("failed to delete local data");

						syncItem.imageAction = 10;
					}
				}

				//delete cloud data
				if (syncItem.action == 14) {
					// Deleting remote data sends the local modified tag. If a remote image exists,
					// the item's image action is switched to 14 so the image is deleted in this
					// same pass.
					postStatus("delete remote data " + syncItem.locationName());
					tag = "";
					if (syncItem.local != null)
						tag = syncItem.local.modified;
					if (syncItem.remote != null) {
						if (!markRemoteModified(syncItem.remote.id, tag))
							throw new Exception("failed to delete remote data");

						//the remote image has to go too
						if (syncItem.remote.imageModified > 0)
							syncItem.imageAction = 14;
					}
				}

				//upload data
				if (syncItem.action == 12) {
					// After an upload, resyncItem may recompute the image actions using the
					// imageRef that pushItem extracted.
					postStatus("update remote data " + syncItem.locationName());
					if (!pushItem(syncItem))
						throw new Exception("failed to update remote data");

					resyncItem(actionCode, symmetrical, sizes, syncItem);
				}

				//local image deletion
				if (syncItem.imageAction == 13) {
					// Image steps run after the data steps so they see any imageAction changed
					// above. Their order is delete local, delete remote, download, then upload.
					postStatus("delete local image " + syncItem.locationName());
					if (!deleteLocalImage(syncItem, syncItem.local.id))
						throw new Exception("failed to delete local image");
				}

				//remote image deletion
				if (syncItem.imageAction == 14) {
					postStatus("delete remote image " + syncItem.locationName());
					tag = "";
					if (syncItem.local != null) {
						// Only a negative local image timestamp is passed on as the modified
						// value; otherwise it goes out empty.
						if (syncItem.local.imageModified < 0)
							tag = "" + syncItem.local.imageModified;
					}
					if (!deleteRemoteImage(syncItem.remote.id, tag))
						throw new Exception("failed to delete remote image");
				}

				//update local image
				if (syncItem.imageAction == 11) {
					postStatus("update local image " + syncItem.locationName());
					if (!downloadRemoteImage(syncItem, syncItem.remote.id))
						throw new Exception("failed to retrieve remote image");
				}

				//upload image
				if (syncItem.imageAction == 12) {
					postStatus("update remote image " + syncItem.locationName());
					if (!uploadImage(syncItem))
						throw new Exception("failed to update remote image");
				}

				// Pauses 100 ms between items when throttled. The stop flag is checked after each
				// finished item, so a stop never interrupts an item halfway.
				if (cacheHelper == null || cacheHelper.throttled)
					CommonUtils.sleepQuietly(100);
				if (localStore.stopped)
					throw new Exception("Action Stopped");
			}//end while items

			// Every action code except 1 resets the store's image cache after the loop.
			if (actionCode != 1) {
				AppLog.verbose("sync", "check required fields");
				localStore.resetImageCache();
			}

			// Reached only when every item succeeded; the saved tag comes from processActions, so
			// a failed run leaves the last sync time unchanged.
			ShelfPreferences.saveLastCloudSync(this.context);
			ShelfPreferences.setLastCloudSync(this.context, tagString);
		} catch (Exception ex) {
			reportError("Update Failed " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// Always runs, so the sync slot is released after errors and stops as well.
			if (lockTaken)
				syncRunning = false;

			//refresh ts info
			try {
				AppLog.verbose("sync", "finished TS = " + AppSettings.lastCloudSyncTs);
				// Remote counts are refreshed on every exit and any failure is ignored, so
				// checkSyncNeeded later works on current values.
				CloudSync.fetchCloudCountsAsync(cacheHelper);
			} catch (Exception ex) {
				//do nothing
			}

			syncThread = null;
			// Keeps the error state 3 set by reportError, and otherwise marks a normal finish with
			// state 2 before the final event.
			if (!(minorState == 3))
				setMinorState(2);

			postEvent(10242, "", null);
		}
	}

	/**
	 * Merges only custom fields from the remote settings file into local settings. Every failure
	 * here is logged and never stops the sync.
	 */
	private void restoreCustomFields(SyncState syncItem) {
		ItemReference remoteItem = syncItem.remote;
		// A zero timestamp means the cloud has no settings file, so there is nothing to download.
		if (remoteItem.imageModified == 0)
			return;

		try {
			if (!downloadRemoteImage(syncItem, remoteItem.id))
				throw new Exception("download of settings failed");

			// downloadRemoteImage leaves the settings download under the fixed temp name in the
			// sync dir, and that file is read here.
			String imgDir = FileHelper.syncDir;
			SharedPreferences sharedPrefs = AppSettings.getPreferences(context);
			String path = PreferenceStore.getSettingsFile(context, sharedPrefs, true);
			BackupManager backupManager = new BackupManager(context, path);
			backupManager.restoreCustomFields(imgDir, "remotesync_image.jpg");
		} catch (Exception ex) {
			AppLog.verbose("cloud", "failed to update custom fields " + ex.getMessage());
		}
	}

	//download and restore the remote settings; shows the result unless silent
	public boolean restoreRemoteSettings(SyncState syncItem, boolean silentRestore) throws Exception {
		// Returns false when the cloud has no settings file, and in non-silent mode when local
		// settings already exist and the shelf has items.
		if (syncItem.remote.imageModified == 0)
			return false; //no restore date

		if (!silentRestore)
			if (syncItem.local.imageModified != 0)
				if (PreferenceStore.shelfCount > 0)
					return false;

		// A failed download throws, unlike the other refusals, so runSync treats it as a failed
		// run.
		postStatus("restoring remote settings");
		if (!downloadRemoteImage(syncItem, syncItem.remote.id))
			throw new Exception("download of settings failed");

		//copy to backup dir
		FileHelper.moveFileSimple(FileHelper.syncDir, FileHelper.getBackupDir(), "remotesync_image.jpg", BackupManager.getPrefsFileName(0));

		// The downloaded file is moved to the backup name for slot 0, the same file uploadImage
		// sends for the settings item, and slot 0 is then restored from it.
		SharedPreferences sharedPrefs = AppSettings.getPreferences(context);
		String path = PreferenceStore.getSettingsFile(context, sharedPrefs, true);
		BackupManager backupManager = new BackupManager(context, path);
		boolean status = backupManager.restoreSettings(0);
		// Silent callers get just the result; otherwise a short toast reports success or failure.
		if (silentRestore)
			return status;

		if (status) {
			UiHelper.showShortToast(context, ResourceText.getString(context, StringResourceIds.pref_action_restore_done));
		} else {
			UiHelper.showShortToast(context, ResourceText.getString(context, StringResourceIds.pref_action_restore_failed));
		}

		return status;
	}

	//in case the item actions changed because of resync
	private void resyncItem(int actionCode, boolean symmetrical, boolean sizes, SyncState syncItem) {
		AppLog.verbose("sync", "check resync " + !CommonUtils.isNullOrBlank(syncItem.imageRef));
		// Only items with a non-blank imageRef are reclassified; the rest keep their current
		// actions.
		if (CommonUtils.isNullOrBlank(syncItem.imageRef))
			return;

		// The stored local image timestamp is restored before classifyAction runs, so the
		// comparison uses the saved value.
		if (syncItem.local != null)
			syncItem.local.imageModified = syncItem.local.storedImageModified;

		// Recomputes the main action and then the secondary codes with the same mode settings as
		// processActions, which can change which image step runs next.
		localStore.classifyAction(syncItem);
		localStore.setSecondaryCodes(actionCode, true, true, symmetrical, sizes, syncItem);
	}

	//post a status message
	private void postStatus(String msg) {
		// Uses the same event code as the stop marker from stopSync; status events carry the text
		// as the message, and the stop event sends a null message with a marker parameter.
		postEvent(14006, msg, null);
	}
}
