package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Random;

import app.billing.AdIdCodec;
import app.billing.AdManager;
import app.billing.BillingFacade;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.NetworkUtil;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.WebClient;

/**
 * Cloud related operations
 * syncing settings and languages
 * cloud counts and auto-sync
 * prompting for cloud login
 */
public class CloudSync {

  /**
   * Prompt state: 0 means not yet scheduled, -1 means already shown or given up for this process,
   * any other value is the earliest time in millis a prompt may appear.
   */
  private static long nextPromptTime = 0;

/************************************************** Settings Sync *******************************************/

  /**
   * syncing all settings, languages, lookup urls
   *
   * @param ctx
   * @param prefs
   * @param dbRequest
   */
  public static void syncSettingsInBackground (final Context ctx, final SharedPreferences prefs, final ActionRequest dbRequest) {
    Thread bgThread = new Thread (new Runnable() {
        @Override
        public void run() {
          syncSettingsForRequest (ctx, prefs, dbRequest);
        }
      });
    bgThread.start();
  } // syncSettingsInBackground


  /**
   * sync all settings and report the result to the request
   *
   * @param ctx
   * @param prefs
   * @param dbRequest
   */
  private static void syncSettingsForRequest (Context ctx, SharedPreferences prefs, ActionRequest dbRequest) {
    // Both start as null, so a failed sync leaves value null and selection 0, with the exception
    // message in errorMessage.
    String status = null;
    String err = null;
    try {
      final boolean updateCode = syncAllSettings (ctx, prefs);
      status = (updateCode) ? "1" : "";
    } catch (Exception e) {
      err = e.getMessage();
    }

    if (dbRequest != null) {
      dbRequest.value = status;
      // Only "1" counts as success; the empty string from an unchanged sync also maps to
      // selection 0.
      dbRequest.selection = (CommonUtils.isNullOrBlank (status)) ? 0 : 1;
      dbRequest.errorMessage = err;
      dbRequest.finish();
    }
  } // syncSettingsForRequest


  /**
   * syncing all settings (incl. languages)
   *
   * @param ctx
   * @param prefs
   * @return boolean setting changed
   */
  private static boolean syncAllSettings (Context ctx, SharedPreferences prefs) {
    // A shelf type of 0, or an app slug starting with "test", switches every download below to the
    // "test" set of files.
    String code = "" + PreferenceStore.shelfType;
    if (code.equalsIgnoreCase ("0") || AppInfo.appSlug.startsWith("test")) {
      code = "test";
    }

    // The ads check runs first so that its user agent text is in place before the web text
    // downloads that follow.
    boolean updateCode = com.evvinia.lib.centraldata.CloudSync.checkAdsUpdate(ctx, prefs);
    if (!CommonUtils.isNullOrBlank(AdManager.wagText)) {
      WebClient.setCustomUserAgent(AdManager.wagText);
    }
    // An empty omit value never matches a real version, so the webview text is fetched on every
    // sync.
    if (syncWebText (prefs, code + "_webview", "pref_item_buy_uri", "")) {
      updateCode = true;
    }
    if (syncWebText (prefs, code + "_codelookup2", "pref_code_lookup_uri", ShelfSourceConfig.buildStamp)) {
      updateCode = true;
    }
    if (syncLanguageList (prefs)) {
      updateCode = true;
    }
    // Link rules and language are reloaded only when something changed, so an unchanged sync costs
    // no reload.
    if (updateCode) {
      AppSettings.loadLinkRulesPrefs (prefs);
      AppSettings.applyLanguage (ctx);
    }

    return updateCode;
  } // syncAllSettings


  /**
   * get supported languages
   *
   * @param prefs
   * @return boolean result of the language sync
   */
  public static boolean refreshLanguageList (SharedPreferences prefs) {
    return syncLanguageList (prefs);
  } // refreshLanguageList


  /**
   * get supported languages
   *
   */
  private static boolean syncLanguageList (SharedPreferences prefs) {

    try {

      // The list is stored and then only used to load the selected language; this method always
      // returns false, so a language change never sets updateCode by itself.
      String ret = com.evvinia.lib.centraldata.CloudSync.fetchTransactionStatus ("[|-Y-|]");
      if (ret == null || ret.length() == 0) return false;

      final SharedPreferences.Editor editor = prefs.edit();
      editor.putString ("pref_language_list", ret);
      editor.commit();
      final String language = prefs.getString ("pref_language", "EN");
      // load the selected language if a newer version is listed
      findLanguageEntry (ret, language, ShelfPreferences.localizeText (language));
    } catch (Exception e) {
      AppLog.error ("SYNC LANGS", "Error: " + e.getMessage());
    }

    return false;
  } // syncLanguageList


  /**
   * sync text from the web
   * save to preferences, code lookup, webview, etc
   *
   *
   * @param prefs
   * @param code
   * @param key to save text too
   * @param omit if match
   *
   * @return boolean true if text downloaded
   */
  private static boolean syncWebText (SharedPreferences prefs, String code, String key, String omit) {

    // The version file is named by the code plus "_ver", for example "test_codelookup2_ver".
    String key1 = code + "_ver";
    try {
      String url = com.evvinia.lib.centraldata.CloudSync.buildCloudUrl (0, "{u:control}shelfsync.{u:type}?type={code}&version={version}");
      // The app version code is padded to four digits, so 57 becomes "0057".
      url = url.replace ("{version}", CommonUtils.padLeft (AppInfo.appVersionCode + "", "0", 4));

      String urlVers = url.replace ("{code}", key1);
      String ver = BookInfoLookup.downloadTextCached (key1, urlVers, "", false, 0, false, "UTF-8", false, null).trim();
      AppLog.verbose ("SYNC", "web version " + key1 + ":" + ver + ":");
      // "--" or a blank version means no version is published; the full text is then downloaded
      // without an omit check.
      if (! CommonUtils.isNullOrBlank (ver) && ! ver.equalsIgnoreCase ("--")) {
        // A trailing "-" is stripped before comparing, so "12-" matches an omit value of "12".
        ver = CommonUtils.stripSuffix (ver, "-");
        if (ver.equalsIgnoreCase (omit)) {  // do not update
          AppLog.verbose ("SYNC", "not downloading " + code + ":" + ver + ":");
          return false;
        }
      }
      String url1 = url.replace ("{code}", code);
      String text = BookInfoLookup.downloadTextCached (code, url1, "", false, 0, false, "UTF-8", false, null);
      if (text != null) {  // remove HTML comments
        // The reluctant patterns stop at the first closing marker, so two separate comments or
        // scripts are removed one by one. Without DOTALL, a block that spans lines is left in
        // place.
        text = text.replaceAll ("[<]!--.*?--[>]", "").trim();
        text = text.replaceAll ("[<]script.*?script\\s*[>]", "").trim();  // remove embedded scripts
        text = text.trim();
      }

      AppLog.verbose ("SYNC", "web version " + key1 + ":: " + text);
      if (text != null && text.length() > 0) {
        // Text not starting with "--INF--", or shorter than 10 characters, is saved as empty, so
        // the stored preference is cleared.
        String oldText = (text.length() >= 10 && text.startsWith ("--INF--")) ? text : "";  // only keep text marked with --INF--
        oldText = AdIdCodec.encodeWithPrefix (oldText);
        String oldText1 = prefs.getString (key, "");
        // Returning true when the stored text already matches still reports a change, so the
        // caller reloads link rules.
        if (oldText1.equalsIgnoreCase (oldText)) return true;

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString (key, oldText);
        editor.commit();
        if (! CommonUtils.isNullOrBlank (key1)) AppLog.verbose ("SYNC", "updated " + key1 + ":" + ver + ":");
        return true;
      }
    } catch (Exception e) {
      AppLog.error ("SYNC WEB", "Error: " + e.getMessage());
    }

    return false;
  } // syncWebText


  /**
   * sync all settings in the background when the sync date is due
   *
   * @param prefs
   * @param ctx
   */
  public static void syncCentralSettings (SharedPreferences prefs, final Context ctx) {

    try {
      // A null result means the sync date is not yet due, so nothing runs; the 12 is passed as the
      // interval for this check.
      if (com.evvinia.lib.centraldata.CloudSync.syncPrefDate (prefs, ctx, "pref_sync_date", 12, true) == null) return;

      // A null prefs is replaced before the thread starts, so the background code always has
      // preferences.
      final SharedPreferences prefs1 = (prefs == null) ? AppSettings.getPreferences (ctx) : prefs;
      Thread bgThread = new Thread (new Runnable() {
          @Override
          public void run() {
            syncAllSettings (ctx, prefs1);
          }
        });
      bgThread.start();

    } catch (Exception e) {
      AppLog.error ("SYNC CENTRAL SETTINGS", "error: " + e.getMessage());
    }

  } // syncCentralSettings


/************************************************** General Sync *******************************************/

  /**
   * check the website for updates in the background
   *
   * @param act
   */
  public static void startCloudCheckInBackground (final Activity act) {

    Thread bgThread = new Thread (new Runnable() {
        @Override
        public void run() {

          checkWebsiteForUpdates (act, false);

        } // run
      }); // bgThread

    bgThread.start();
  } // startCloudCheckInBackground


  /**
   * check for website updates, lookup urls, languages
   *
   * @param ctx
   * @param force if true skip the backup date check
   * @return boolean true if settings changed
   */
  private static boolean checkWebsiteForUpdates (Activity ctx, boolean force) {

    boolean updateCode = false;

    try {

      if (!NetworkUtil.isNetworkAvailable (ctx)) return false;
      if (NetworkUtil.isDataRestricted (ctx)) return false;
      final SharedPreferences prefs = AppSettings.getPreferences (ctx);

      // force skips only the backup-date check; the network and data-restriction checks above
      // still apply.
      if (!force && com.evvinia.lib.centraldata.CloudSync.syncPrefDate (prefs, ctx, "pref_last_backup", 4, true) == null) {
        return false;
      }

      updateCode = syncAllSettings (ctx, prefs);

    } catch (Exception e) {
      // Any failure logs and returns the current updateCode, so a throw inside syncAllSettings
      // reports false.
      AppLog.verbose ("CHECK WEBSITE", "general error: " + e.toString());
    }

    return updateCode;
  } // checkWebsiteForUpdates


  /**
   * refresh local item counts and timestamps
   *   then the cloud counts and dates when online
   *
   * @param handler to send messages to process views at end of download
   */
  public static void refreshSyncState (Context ctx, ActivityCallback handler, ActionRequest dbRequest) {

    // shelfName is set from the logged-in uid before the counts are read, so the cloud fetches
    // below use the current account.
    PreferenceStore.shelfName = AuthHelper.getLoggedInUid ();

    ShelfDatabase dba = new ShelfDatabase (ctx);

    // Only items up to the id at this position take part in the timestamps below; with a full
    // licence the id is Long.MAX_VALUE, so every item counts.
    long startId = getActiveIdAtPosition (dba, Math.max (PreferenceStore.maxListSize, PreferenceStore.pendingCount));

    PreferenceStore.shelfCount = countActiveItems (dba);
    PreferenceStore.lastError = CloudSync.getLastModified (dba, startId);
    PreferenceStore.lastSyncTime = CloudSync.getLastImageTimestamp (dba, startId);
    AppLog.verbose ("sync", "local ts D/I: " + PreferenceStore.lastError + "," +  PreferenceStore.lastSyncTime);

    // check online status, update cloud counts
    if (NetworkUtil.isOnline (ctx)) {
      // Counts and dates are fetched only when online; the local values above are always
      // refreshed.
      com.evvinia.lib.centraldata.CloudSync.fetchCloudCounts (handler);
      com.evvinia.lib.centraldata.CloudSync.fetchCloudDates (handler);
    }

    com.evvinia.lib.centraldata.CloudSync.scheduleAdvertRefresh();
    // The request finishes even when offline, so a waiting caller is always released on a normal
    // return.
    if (dbRequest != null) dbRequest.finish();

  } // refreshSyncState


  /**
   * get language code to prompt for
   *
   * @param langList cached language list
   * @param lookup language to query
   * @param deviceVers device locale version
   *
   */
  public static String findLanguageEntry (String langList, String lookup, String deviceVers) {

    // English is never offered as a download, so "EN" and an empty lookup both give "".
    if (lookup == null || lookup.length() == 0) return "";
    if (lookup.equals ("EN")) return "";

    String[] langs = CommonUtils.splitToArray (langList, "[|-Y-|]");
    // The loop starts at 1, so the first split segment is never read as a language row.
    for (int i = 1; i < langs.length; i++) {

      String[] row = CommonUtils.splitToArray (langs[i], "[|-Z-|]");
      if (row.length < 3) continue;

      // check for download based on language code, and version
      if (row[0].equalsIgnoreCase (lookup)) {
        // Versions are compared as strings without case, so "10" sorts before "9"; an empty device
        // version always passes.
        if (deviceVers.length() == 0 || row[2].compareToIgnoreCase (deviceVers) > 0) {  // check lexical version

          // The language file is loaded as part of this check, and its code is returned only when
          // the load succeeds.
          if (isLanguageCurrent (lookup)) return row[1];
        }
      }

    } // for

    return "";
  } // findLanguageEntry


  /**
   * load the language file for the code, if the server lists one
   * @param code
   * @return boolean true if loaded
   */
  public static boolean isLanguageCurrent (String code) {

    // A null payload means the server lists no file for this code.
    String url = com.evvinia.lib.centraldata.CloudSync.fetchTransactionPayload (code, "[|-Y-|]");
    if (null != url) {
      return ResourceText.loadLanguageFile (code, url, FileHelper.languagesDir);
    }
    return false;
  } // isLanguageCurrent


  /**
   * get the id of the item at the specified position in shelf
   * with a full licence, the max id
   *
   * @param dba
   * @param pos
   *
   * @return id
   */
  public static long getActiveIdAtPosition (ShelfDatabase dba, int pos) {

    if (PreferenceStore.hasFullLicense()) {
      return Long.MAX_VALUE;
    }

    long ret = Long.MAX_VALUE;
    SQLiteDatabase db = dba.getWritableDb();
    Cursor cur = null;
    try {
      cur = db.rawQuery (" SELECT _id FROM items"
                         + " WHERE flags=0 ORDER BY _id",
                         null);  // linear scan
      // move(pos) counts from the position before the first row, so pos 5 lands on the fifth
      // active row. When there are fewer rows, the cursor fails to move and Long.MAX_VALUE is
      // kept.
      if (cur.move (pos) && cur.getLong (0) > 0) {
        ret = cur.getLong (0);
        AppLog.verbose ("cloud", "id at pos #" + pos + " = " + ret);
      }
    } catch (Exception e) {
      AppLog.verbose ("sync", "failed to get active id at pos: " + e.getMessage());
    } finally {
      if (cur != null) {
        cur.close();
      }
    }

    return ret;
  } // getActiveIdAtPosition


  /**
   * get latest modified timestamp up to sinceId in shelf
   *
   * @param dba
   * @param sinceId
   * @return string timestamp
   */
  public static String getLastModified (ShelfDatabase dba, long sinceId) {

    SQLiteDatabase db = dba.getWritableDb();
    Cursor cur = null;
    try {
      cur = db.rawQuery (" SELECT  v.modified AS modified FROM items v WHERE _id <= ?"
                         + " ORDER BY v.modified DESC LIMIT 1",
                         new String[] { "" + sinceId });
      // An empty shelf, or no rows up to sinceId, returns "".
      if (cur.moveToFirst()) {
        return cur.getString (0);
      }

    } catch (Exception e) {
      AppLog.verbose ("sync", "failed to get last timestamp: " + e.getMessage());
    } finally {
      if (cur != null) {
        cur.close();
      }
    }

    return "";
  } // getLastModified


  /**
   * get latest image timestamp up to sinceId in shelf
   *
   * @param dba
   * @param sinceId
   * @return string timestamp
   */
  public static String getLastImageTimestamp (ShelfDatabase dba, long sinceId) {

    long ret;
    SQLiteDatabase db = dba.getWritableDb();
    Cursor cur = null;
    try {
      if (db.inTransaction()) {
        AppLog.verbose ("sync", "get img ts, still in a transaction !!");
      }
      cur = db.rawQuery (" SELECT  v.img_modified AS img_modified FROM items v WHERE _id <= ?"
                         + " ORDER BY v.img_modified DESC LIMIT 1",
                         new String[] { sinceId + "" });
      // A zero or null image time means no timestamp is recorded in the database, so the newest
      // image file time is used instead.
      if (cur.moveToFirst() && (ret = cur.getLong (0)) > 0) {
        return DateUtils.formatTimestampMillis (ret);
      }

    } catch (Exception e) {
      AppLog.verbose ("sync", "failed to get last image timestamp: " + e.getMessage());
    } finally {
      if (cur != null) {
        cur.close();
      }
    }

    return getLatestImageFileTime();
  } // getLastImageTimestamp


  /**
   * get date time of image files
   *
   * @return String time
   */
  private static String getLatestImageFileTime () {

    // Only files named by digits with a .jpg ending are considered.
    long max = FileHelper.getMaxFileTime (FileHelper.imageDir, "^[0-9]+\\.jpg");
    if (max > 0) {
      return DateUtils.formatTimestampMillis (max);
    }
    return "";
  } // getLatestImageFileTime


  /**
   * get count of active items
   *
   * @param dba
   * @return int
   */
  public static int countActiveItems (ShelfDatabase dba) {

    int ret = 0;
    SQLiteDatabase db = dba.getWritableDb();
    Cursor cur = null;
    try {
      cur = db.rawQuery (" SELECT COUNT(0) FROM items"
                         + " WHERE flags=0",
                         null);  // linear scan
      if (cur.moveToFirst()) {
        ret = cur.getInt (0);
        return ret;
      }

    } catch (Exception e) {
      AppLog.verbose ("sync", "failed to get last timestamp: " + e.getMessage());
    } finally {
      if (cur != null) {
        cur.close();
      }
    }

    return 0;
  } // countActiveItems


  /**
   * get cloud message, if any
   *
   * @return message text, or empty
   */

  public static String getStoredMessage () {

    String ret = AdManager.msgText;
    // The stored message has three "^" separated parts, start date, end date and text; fewer parts
    // return "".
    if (ret.isEmpty()) return "";

    // {date start}^{date end}^{message}
    AppLog.verbose ("msg", "stored msg:" + ret);
    String[] msgs = CommonUtils.splitToArray (ret, "^");
    if (msgs.length < 3) return "";
    try {
      Long dateStart = DateUtils.parseDate (msgs[0]).getTime();
      Long dateEnd = DateUtils.parseDate (msgs[1]).getTime();
      Long dateNow = Calendar.getInstance().getTime().getTime();
      // Both ends of the date range count as inside it. A date that fails to parse drops the
      // message silently.
      if ((dateNow >= dateStart) && (dateNow <= dateEnd)) {
        return msgs[2];
      }
    } catch (Exception e) {}

    return "";
  } // getStoredMessage


  /**
   * see if a cloud sync is needed automatically
   *
   * @param ctx
   * @return boolean true if attempted
   */
  public static boolean autoSync (final Context ctx) {

    // always sync unless disabled or not logged in
    if (!AppSettings.cloudSyncEnabled) {
      AppLog.warn ("cloud", "no auto-sync - disabled");
      return false;
    }

    if (!AuthHelper.isSignedIn()) {
      AppLog.warn ("cloud", "no auto-sync - not logged in");
      return false;
    }
    PreferenceStore.shelfName = AuthHelper.getLoggedInUid ();

    // The callback and sync object are built on the calling thread, before the worker starts.
    final ActivityCallback handler = new ActivityCallback (ctx);
    final CloudSync2 cloudSync = new CloudSync2 (ctx);

    Thread bgThread = new Thread (new Runnable() {

        @Override
        public void run() {

          // first standard stuff
          CloudSync.startIapLoad (ctx, null);

          // get local state and cloud counts
          CloudSync.refreshSyncState (ctx, handler, null);

          // canSync runs only after refreshSyncState, so it sees fresh local and cloud counts.
          boolean ok = cloudSync.canSync();
          AppLog.verbose ("cloud", "auto-sync: " + ok + " = " + cloudSync.syncReason);
          if (! ok) return;

          ok = cloudSync.startSync();
          if (ok) {
            AppLog.warn ("cloud", "auto-sync complete * " + cloudSync.itemTotal);
          } else {
            AppLog.warn ("cloud", "auto-sync failed: " + cloudSync.errorMessage);
          }

        } // run

      }); // bgThread

    try {
      bgThread.start();
      // join blocks the caller until the whole sync ends, so autoSync must not be called from the
      // UI thread.
      bgThread.join();
    } catch (Exception e) {
      AppLog.warn ("cloud", "auto-sync error: " + e.getMessage());
    }

    // true means a sync was attempted, not that it succeeded.
    return true;
  } // autoSync


  /**
   * refresh sync state and cloud counts in the background
   *
   * @param ctx
   * @param handler
   * @param dbRequest
   */
  public static void syncCloudInBackground (final Context ctx, final ActivityCallback handler, final ActionRequest dbRequest) {

    Thread bgThread = new Thread (new Runnable() {
        @Override
        public void run() {
          try {
            refreshSyncState (ctx, handler, dbRequest);
          } catch (Exception e) {
            AppLog.verbose ("cloud", "error getting cloud info: " + e.getMessage());
          }
        }
      }); // bgThread
    bgThread.start();
  } // syncCloudInBackground


/************************************************** IAP load *******************************************/

  /**
   * load iap info in the background
   *
   * @param ctx
   * @param runnable run after the first load
   */
  public static void startIapLoad (final Context ctx, final Runnable runnable) {

    // Each call starts a new thread; calls are not merged or deduplicated.
    Thread bgThread = new Thread (new IapLoadTask (ctx, runnable));
    bgThread.start();
  } // startIapLoad


  /**
   * iap init finished, start the receipt load
   *
   * @param ctx
   * @param runnable
   */
  static void onIapInitFinished (Context ctx, Runnable runnable) {
    AppLog.verbose ("iap", "init finished, start iap receipt load");

    // The receipt is consumed for this device id before the asynchronous receipt load starts.
    BillingFacade.consumeReceipt (AppInfo.deviceId);
    com.evvinia.lib.centraldata.CloudSync.loadIapReceiptsAsync (ctx, runnable, true);
  } // onIapInitFinished


  /**
   * first iap load finished
   *
   * @param ctx
   * @param runnable
   */
  static void onIapFirstLoadFinished (Context ctx, Runnable runnable) {
    AppLog.verbose ("iap", "first load finished");

    if (runnable != null) {
      runnable.run();
    }
  } // onIapFirstLoadFinished


/********************************************** Cloud Prompt *******************************************/

  /**
   * prompt for cloud login, cloud sync or cloud purchase
   *
   * at most once per session
   * not before 4 minutes after the first call
   * only if the shelf has items
   *
   * @param act
   */
  public static void maybePromptCloudLogin (final Activity act) {

    // After one prompt, or after a random roll has passed, -1 stops every later call for the rest
    // of the process.
    if (nextPromptTime == -1) return;
    if (act == null) return;

    Calendar today = Calendar.getInstance();
    // The first call only schedules the prompt four minutes ahead; it never shows one.
    if (nextPromptTime == 0) {
      today.add (Calendar.SECOND, 60 * 4);
      nextPromptTime = today.getTimeInMillis();
      return;
    }

    if (today.getTimeInMillis() < nextPromptTime) return;
    // After the delay, each call has a 1 in 40 chance of going on. Once that roll passes, the
    // prompt is used up even if the checks below then return without a dialog.
    if (new Random().nextInt (40) != 0) return;
    nextPromptTime = -1;

    if (PreferenceStore.shelfCount == 0) return;  // empty shelf

    String msg = ResourceText.getString (act, R.string.dlg_prompt_nocloud_login_msg);
    Runnable action = new Runnable() {
        @Override
        public void run() {
          act.startActivityForResult (new Intent (act, ShelfShare.class), 10104);
        }
      };

    String prefKey;
    if (AuthHelper.isSignedIn()) {
      // Signed in with no pending items: suggest connecting cloud sync. Pending items lead instead
      // to a purchase suggestion, and only when over the free list size.
      if (PreferenceStore.pendingCount == 0) {
        prefKey = "pref_not_ask_cloud_sync";
        msg = ResourceText.getString (act, R.string.dlg_prompt_nocloud_nosync_msg);
        action = new Runnable() {
            @Override
            public void run() {
              act.startActivityForResult (new Intent (act, ConnectCloud.class), 10264);
            }
          };

      } else {
        if (PreferenceStore.shelfCount <= PreferenceStore.maxListSize) return;
        if (PreferenceStore.isLicensed()) return;
        if (!((BillingFacade) null).isActive()) return;
        if (((BillingFacade) null).hasSku ("PROMODE")) return;
        if (!((BillingFacade) null).isPurchased ("C####")) return;
        if (((BillingFacade) null).hasSku ("C####")) return;

        // logged in, but not enough space left, suggest cloud purchase
        prefKey = "pref_not_ask_cloud_iap";
        msg = ResourceText.getString (act, R.string.dlg_prompt_nocloud_nospace_iap_msg);
        action = new Runnable() {
            @Override
            public void run() {
              act.startActivityForResult (new Intent (act, ShelfPreferencesIAP.class), 10104);
            } // run
          }; // action
      }
    } else {
      prefKey = "pref_not_ask_login";
    }

    try {

      DialogInterface.OnClickListener doneClick = new DialogInterface.OnClickListener() {
          @Override
          public void onClick (DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        };

      final Runnable action1 = action;
      DialogInterface.OnClickListener notNowClick1 = new DialogInterface.OnClickListener() {
          @Override
          public void onClick (DialogInterface dialog, int which) {
            dialog.dismiss();
            action1.run();
          }
        };

      // When the user has chosen never to be asked, the dialog for that key is skipped. The
      // three-button form stores that choice.
      if (prefKey.length() > 0) {
        if (PreferenceStore.getIntPref (act, prefKey) == 1) {
          return;
        }

        final String prefKey1 = prefKey;
        DialogInterface.OnClickListener neverClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
              dialog.dismiss();
              PreferenceStore.putIntPref (act, prefKey1, 1);
            }
          };

        UiHelper.showAlertDialog (act,
                                  ResourceText.getString (act, R.string.dlg_prompt_nocloud),
                                  msg,
                                  0, ResourceText.getString (act, R.string.yes),
                                  ResourceText.getString (act, R.string.dlg_prompt_not_ask),
                                  ResourceText.getString (act, R.string.no),
                                  notNowClick1, neverClick, doneClick);

      } else {

        UiHelper.showAlertDialog (act,
                                  ResourceText.getString (act, R.string.dlg_prompt_nocloud),
                                  msg,
                                  0, ResourceText.getString (act, R.string.yes),
                                  ResourceText.getString (act, R.string.no),
                                  notNowClick1, doneClick);
      }

      // Dialog failures are swallowed, so the prompt is simply not shown.
      return;
    } catch (Exception e) {
    }

  } // maybePromptCloudLogin

} // CloudSync
