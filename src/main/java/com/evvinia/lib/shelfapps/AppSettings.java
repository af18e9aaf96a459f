/*
 * Keeps the app's settings in public static fields, loads them from SharedPreferences and writes
 * changes straight back through editors. initSettings drives startup: it prepares app info and
 * shelf type, loads language and string resources, and runs upgradePreferences to migrate stored
 * prefs one version at a time. loadSettings then reads every value, rebuilds column metadata from
 * pref_column_list into columnMap and columnIds, and caches per-shelf sort and view overrides.
 * Lookup and buy link parsers are rebuilt from built-in source config plus stored rule text, and
 * the scanner, storage and alarm helpers are configured from the loaded values. Sort helpers turn
 * a sort code into field ids and then into SQL aliases and joins collected on a SortBuilder.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import app.billing.AdIdCodec;
import app.billing.AdIdentity;
import app.billing.AdManager;
import app.bluetooth.Defaults;
import app.drawer.ThemeManager;

import com.evvinia.lib.centraldata.AlarmBroadcastReceiver;
import com.evvinia.lib.centraldata.AppActionService;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.NetworkUtil;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.WebClient;
import com.evvinia.lib.utility.XmlRes;
import com.google.zxing.client.android.InternalCaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The lint check is suppressed because columnMap and shelfSettingsCache use boxed Integer and Long
 * keys in HashMaps rather than sparse arrays.
 */
@SuppressLint("UseSparseArrays")
public final class AppSettings {

	// System generated Strings
	public static String defaultShelfName = "Items";
	/**
	 * Replaced with a localized string by loadStringResources; this literal is only used until
	 * initSettings has run.
	 */
	public static String notDefinedText = "Not Set";
    /**
     * Filled from resources by loadStringResources. initSettings calls that before
     * upgradePreferences, so the version 0 migration and loadFromPreferences get the localized
     * default series list.
     */
    public static String seriesReduceDefaults = "";
    public static int maxRecentItems = 10;

	// list of column names and IDs
	public static HashMap<Integer, ItemState> columnMap = new HashMap<Integer, ItemState>();
    /**
     * Per-shelf sort and view overrides keyed by shelf id. Entries are created lazily by
     * getShelfSettings and filled from prefs by syncShelves; id 0 is always loaded.
     */
    public static HashMap<Long, ItemRecord> shelfSettingsCache = new HashMap<Long, ItemRecord>();
	public static int loadCounter;
    public static String languageOverride;

    /**
     * Passes text through EmojiCompat so emoji get replacement spans. EmojiCompat.get() throws
     * while it isn't initialized, for example before or after a failed initEmojiFonts; the
     * exception is swallowed and the plain text is returned.
     */
    public static CharSequence toEmojiText(String text) {
        try {
            return android.support.text.emoji.EmojiCompat.get().process(text);
        }
        catch (Exception e ) {

        }

        return text;
    }

    /**
     * True when any of the four cleanup flags is on; with the field defaults this is true.
     */
    public static boolean hasCleanOptions() {

        return (cleanCaps || cleanRemoveWords || cleanUpper || cleanEndText);
    }
	// preferences
	public static String[] columnIdStrings = new String[]{};
	/**
	 * Field ids in display order, parsed by syncColumns from pref_column_list and kept parallel to
	 * columnIdStrings. Ids of 100 and above are user-created custom columns.
	 */
	public static int[] columnIds = new int[] { };
	// yes/no fields and the loan field, shown as tags
	public static int[] tagColumns = new int[] { };
	/**
	 * Merged edit-screen order of column id strings, set by updateEditFields each time syncColumns
	 * runs.
	 */
	public static String[] editFieldOrder = new String[] { };
	//
	public static String[] columnNames = new String[30];
	// default shelf sort
	public static int sortItem = 10;
	/**
	 * Used by buildSortClause only when the sort code is -97; otherwise the numeric sortItem
	 * decides.
	 */
	public static String sortItemCustom = "10";
	// Data cleanup
	public static boolean cleanCaps = true;
	public static boolean cleanCapsSeries = true;
	public static boolean cleanRemoveWords = true;
	// Display
	public static boolean largeImages = false;
    public static boolean expandImages = true;
	public static boolean setWanted = false;
	public static boolean setOwned = false;
	public static boolean setViewed = false;
	public static String defaultFormat = "";
	public static String seriesReduceList = "";
	public static boolean showListImages = true;
	public static boolean reverseContributors = false;
	public static boolean forceIsbn = false;
	public static boolean forceUpc = false;
	/**
	 * Parsed from a string pref with parseIntOrDefault, so an unparseable value becomes 0.
	 */
	public static int twoPartCodes = 0;
	public static boolean typeUpcExtra = true;
	public static boolean scanToClip = true;
	/**
	 * Overwritten from the default_scan_option integer resource during initSettings and used
	 * whenever pref_scan_override is missing or negative.
	 */
	public static int defaultScanOption = 3;
	/**
	 * -1 means not yet resolved; configureScannerIntent and loadFromPreferences replace a negative
	 * value with defaultScanOption, then with 3.
	 */
	public static int scanOption = -1;
	public static boolean longSearchDelay = false;
	public static boolean anyFileApp = false;
	// data storage
	public static boolean alwaysKeepImages = true;
	/**
	 * Fallback view mode returned by getShelfViewMode when a shelf has no stored view of its own.
	 */
	public static int gridSize = 2;

	public static String password = "";

	public static boolean largeDescriptionField = false;
	public static boolean tagIcons = true;

	public static boolean fastRestore = true;
	public static int autofocusDelay = 0;
	public static boolean cleanUpper = false;
	public static boolean viewedNotOwned = true;

	public static boolean excludeWantedTotal = false;
	public static int displayShelfTotal = 0;
	public static int displayTotalField = 0;
	/**
	 * Gates every per-shelf override: when false, getShelfSortType, getShelfSortCustom,
	 * getShelfViewOverride and getShelfViewMode ignore shelfSettingsCache.
	 */
	public static boolean useShelfSort = true;
    public static boolean displayItemsIndexer = true;

	public static String prefixSequence = "0";
	public static boolean detectScan00 = false;
	public static int scanDuplicates = 0;

	public static boolean hideShelfTotals = false;
	public static boolean hideUnshelved = true;

	public static boolean displayQuicklist2 = true;
	public static boolean displayQuicklist3 = true;

	public static int autostartScreen = 0;

	public static boolean alwaysTitleSearch = false;
	public static String localesList = "";

    /**
     * A backupInterval of 0 together with cloudSyncEnabled false makes updateAlarms stop the alarm
     * receiver.
     */
    public static int backupInterval = 1, backupKeepHistory = 3;
    public static boolean backupNotification = true;

	/**
	 * Each holds a network mode read by isNetworkAllowed: 0 any connection, 1 Wi-Fi, 2 mobile, 3
	 * never.
	 */
	public static int networkActionSearch = 0, networkBulkSearch = 0, networkBackgroundSearch = 0;
	public static boolean networkNotRoaming = true;

	public static int networkCloudSync = 0;
	public static boolean cloudSyncEnabled = true;
	public static String lastCloudSync = "", lastCloudSyncTs = "";

	public static boolean syncTimeout = false;

	public static boolean connectWifiOnly;
	public static boolean connectAllApps = false;
	public static boolean bluetoothDiscover = true;

	public static boolean updateViewedDate = true;
    public static String customExportFields = "";

	public static boolean cleanEndText = true;
	public static boolean allNumberInputs = false;
	public static boolean menuTextOnly = false;
	public static boolean actionBar = false;
	public static boolean actionBarUpgrade = false;
    public static boolean compactViews = false;
	public static boolean compactViewsUpgrade = false;

	public static int loginState = 0;

	/**
	 * Five layout slots, matching the five pref_field_layout_item_N keys written by the version 3
	 * migration; filled by loadFieldLayout with defaults from ShelfConstants.sizes.
	 */
	public static int[] fieldLayoutItems = new int[5];
	public static int[] fieldLayoutColumns = new int[5];

	/**
	 * Four favourite slots created lazily by getFavouriteSlot. loadSettings forces a full reload
	 * while any slot is still null.
	 */
	public static ItemState2[] favouriteShelves = new ItemState2[4];

	public static String emergencyContact = "emergency911";
	public static String[] articleWords = new String[] { "the", "an", "a" };
	public static String punctuationChars = " -:;.,?!@#_&/*+()[]{}<>";
	public static String punctuationCharsQuoted = " -:;.,?!@#_&/*+'[]{}<>\"";
	//
	public static List<LinkEntry> codeLookupParsers = new ArrayList<LinkEntry>(2);
	public static List<LinkEntry> webLookupParsers = new ArrayList<LinkEntry>(5);
	/**
	 * Raw rule text returned by loadSanitizedPref for pref_code_lookup_uri; it is empty unless it
	 * starts with the "--INF--" header.
	 */
	public static String codeLookupRules = "";
	public static String buyRules = "";

	public static String noConnectionMessage = "No Data Connection";
	public static String searchCancelledMessage = "Search Cancelled";

	/**
	 * Set only after loadSettings finishes every step. It is cleared first, so an exception
	 * part-way leaves it false and the next call reloads.
	 */
	private static boolean settingsLoaded = false;
	private static boolean initDone = false;
	/**
	 * Seeded from ShelfSourceConfig.defaultLanguage in initSettings when blank, and replaced by a
	 * VVV line in the code lookup rules.
	 */
	public static String lookupLanguage = "";

	/**
	 * Every read and write in this class goes through this, so values missing from storage fall
	 * back to the defaults declared in the preferences XML resource.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return AppInfo.getPreferencesWithDefaults(context, XmlRes.preferences);
	}

	/**
	 * Each check passes its configured network mode to isNetworkAllowed, which also refuses while
	 * roaming if networkNotRoaming is set.
	 */
	public static boolean isActionSearchAllowed(Context context) { return(isNetworkAllowed(context, networkActionSearch)); }
	public static boolean isBackgroundSearchAllowed(Context context) { return(isNetworkAllowed(context, networkBackgroundSearch)); }
	public static boolean isBulkSearchAllowed(Context context) { return(isNetworkAllowed(context, networkBulkSearch)); }
	public static boolean isCloudSyncAllowed(Context context) { return(isNetworkAllowed(context, networkCloudSync)); }

	/**
	 * Reinitialises FileHelper after a path change; the flag additionally rewrites the nomedia
	 * markers.
	 */
	public static void refreshStorage(Context context, boolean overwriteNomedia) {
		FileHelper.initialize(context);
        if (overwriteNomedia) { FileHelper.writeAllNomedia(); }
	}

	/**
	 * Writing version 0 makes upgradePreferences rerun every migration step from the beginning,
	 * with file-related steps skipped. FileHelper.storageMode is captured first because
	 * loadSettings overwrites it from pref_images_location, and it is put back through
	 * setFolderMode afterwards.
	 */
	public static void resetSettings(Context context) {

		SharedPreferences prefs = (AppInfo.getPreferencesWithDefaults(context, XmlRes.preferences));
		SharedPreferences.Editor ed = prefs.edit();
		// Committed at once so that upgradePreferences, which reads committed prefs, sees version
		// 0.
		ed.putInt("pref_data_version", 0);
		ed.commit();

        int storageMode = FileHelper.storageMode;
        upgradePreferences(context, true);
        loadSettings(context, true);
        loadLinkRulesPrefs(prefs);
        ShelfPreferences.setFolderMode(context, storageMode);
	}

	/**
	 * Blanks both stored rule prefs and clears the parser lists, then initLinks with forceConfig
	 * true rebuilds them.
	 */
	public static void clearLookupLinks(Context context) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("pref_code_lookup_uri", "");
		ed.putString("pref_item_buy_uri", "");
		ed.commit();

		codeLookupParsers.clear();
		webLookupParsers.clear();

		initLinks(true, null);
	}

	/**
	 * Alarms run while either scheduled backups or cloud sync is active. A StartupTask is
	 * installed as the action handler only if none is set, so repeated calls keep the existing
	 * handler.
	 */
	public static void updateAlarms(Context context) {

		if (backupInterval == 0 && !cloudSyncEnabled) {
            AppActionService.actionHandler = null;
            AlarmBroadcastReceiver.stop(context);
		}
		else {
			if (AppActionService.actionHandler == null) { AppActionService.actionHandler = new StartupTask(); }
            AlarmBroadcastReceiver.start(context);
		}
	}

	/**
	 * PreferenceStore is initialised before the storage paths are built and FileHelper reads them;
	 * the scanner target is configured last from scanOption.
	 */
	public static void initStorageAndScanner(Context context) {
		PreferenceStore.init(context);
		FileHelper.storagePaths = StoragePaths.create(context);
		FileHelper.initialize(context);
		configureScannerIntent(context);
	}

	/**
	 * Loads every setting from prefs unless already loaded. forceUpdate is raised while any
	 * favourite slot is still null, so the first call always loads.
	 */
	public static void loadSettings(Context context, boolean forceUpdate) {
		try {
			for (int n = 0; n < favouriteShelves.length; n++) {
				if (favouriteShelves[n] == null) { forceUpdate = true; }
			}
			if (settingsLoaded && !forceUpdate) { return; }
			settingsLoaded = false;
			LocaleSettings.load(context);
			SharedPreferences prefs = getPreferences(context);
			// Order matters: loadFromPreferences sets shelf type and globals, syncColumns reads
			// the column list and updates columnMap, and syncShelves needs the database to list
			// shelf ids.
			loadFromPreferences(context, prefs);
            syncColumns(context, prefs, null);
			syncShelves(context, prefs);

            settingsLoaded = true;

		} catch (Exception e) {
			AppLog.error("LOAD SETTINGS", e.getMessage());
			UiHelper.showShortToast(context, e.getMessage());
		}
	}

	/**
	 * Passes force false, so initSettings returns early when it has already completed for a known
	 * shelf type with columns in place.
	 */
	public static void reinitSettings(Context context) { initSettings(context, false); }

    /**
     * Requests the downloadable emoji font and initialises EmojiCompat with setReplaceAll(true),
     * so all emoji are rendered with that font rather than only those the system lacks. Any
     * failure is logged and toEmojiText falls back to plain text.
     */
    private static void initEmojiFonts(Context context) {

        try {
            android.support.v4.provider.FontRequest request = new android.support.v4.provider.FontRequest(
                    "com.google.android.gms.fonts",
                    "com.google.android.gms",
                    "Noto Color Emoji Compat",
                    ResourceIds.com_google_android_gms_fonts_certs);

            android.support.text.emoji.EmojiCompat.Config config = new android.support.text.emoji.FontRequestEmojiCompatConfig(context.getApplicationContext(), request);
            config.setReplaceAll(true);
            android.support.text.emoji.EmojiCompat.init(config);
        }
        catch (Exception e) {
            AppLog.verbose("init", "emoji fonts failed: " + e.getMessage());
        }
	}

	/**
	 * Brings up the whole settings state in a fixed order. A failure in any step is logged, shown
	 * as a toast and sets initDone back to false so the next call retries from the start.
	 */
	private static void initSettings(Context context, boolean force) {

        if (context == null) { return; }

		try {

            AppInfo.ensureAppInfo(context);

			// Skips the work only when all of these hold: init finished, a shelf type is set,
			// columnMap has entries and no force.
			if (initDone && PreferenceStore.shelfType != 0 && columnMap.size() > 0 && !force) { return; }

			AppLog.warn("INIT SETTINGS", "init start");

			AdIdentity.initialize(context);
			AppInfo.initialize(context);

			if (CommonUtils.isNullOrBlank(lookupLanguage)) { lookupLanguage = ShelfSourceConfig.defaultLanguage; }

			// shelf type
			int shelfTypeSetting = context.getResources().getInteger(R.integer.shelf_type);
			// A nonzero shelf_type resource overrides the stored type; the new value is also
			// copied into Defaults.shelfType.
			if (shelfTypeSetting != 0 && shelfTypeSetting != PreferenceStore.shelfType) {
				AppLog.verbose("Init", "set shelf type: " + shelfTypeSetting);
				PreferenceStore.setShelfType(shelfTypeSetting);
				Defaults.shelfType = PreferenceStore.shelfType;
			}
			AppLog.warn("Init settings", "shelf type: " + PreferenceStore.shelfType + ", " + PreferenceStore.linkedShelfTypes);

			// Language is applied early, separately guarded, so that a missing language file does
			// not stop the rest of initialisation.
			try {
				ResourceText.language = (getPreferences(context)).getString("pref_language", "EN");
				applyLanguage(context);
			} catch (Exception e) {
				AppLog.verbose("Init Settings", "load language (first) failed");
			}
			// columnIds may still be empty on a first start, giving an empty array; applyLanguage
			// recomputes it once columns exist.
			columnNames = getColumnSearchNames(context);

            DataSetup.initialize(context);
            // initDone is set before the remaining steps, and settingsLoaded is cleared so the
            // loadSettings call below always reloads even though force is false.
            initDone = true;
			settingsLoaded = false;

			// GLOBALS
			defaultScanOption = context.getResources().getInteger(R.integer.default_scan_option);
			// Must precede upgradePreferences, whose version 0 step writes seriesReduceDefaults.
			loadStringResources(context);

			LocaleSettings.load(context);
			// Migration runs before loading so loadSettings reads values already upgraded to the
			// current version.
			upgradePreferences(context, false);
			loadSettings(context, force);

            // loadFromPreferences has already forced a rebuild through loadLinkRulesPrefs, so this
            // call returns early whenever both parser lists are non-empty.
            initLinks(false, null);

			initStorageAndScanner(context);
			updateAlarms(context);

		} catch (Exception ex) {
			AppLog.error("INIT SETTINGS", "Error: " + ex.toString());
			UiHelper.showShortToast(context, ex.getMessage());
			initDone = false;
		}

        // Runs even if initialisation failed, so emoji rendering is still prepared.
        initEmojiFonts(context);

        AppLog.warn("INIT SETTINGS", "complete");	
	}
	/**
	 * Migrates stored prefs from pref_data_version to the current version. Each block increments
	 * dataVersion, so the following blocks run in order: stored version 33 runs the 33 and 34
	 * steps and stores 35. With skipFileUpgrades true, steps that touch storage paths or file
	 * settings are skipped.
	 */
	public static void upgradePreferences(Context context, boolean skipFileUpgrades) {

        SharedPreferences prefs;
		// If prefs can't be opened, no migration or column sync happens.
		try { prefs = getPreferences(context); } catch (Exception e) { return; }

		SharedPreferences.Editor ed;

		AppLog.warn("INIT PREF", "initialize prefs");
        ed = prefs.edit();

		int dataVersion = prefs.getInt("pref_data_version", 0);
		int startingVersion = dataVersion;

		// Column prefs are refreshed before the migrations, using the unmigrated version. The same
		// editor is passed down, and loadColumnPrefs and saveFieldList commit it themselves.
		loadColumnPrefs(context, dataVersion, prefs, ed);

		// initialize defaults
		if (dataVersion == 0) {

			// Version 0 writes the full default set, then falls through to every later step.
			dataVersion++;
			AppLog.warn("INIT PREF", "version 0");
            PreferenceStore.clearAdvancedSettings(ed);

			// link settings
			ed.putString("pref_code_lookup_uri", "");
			ed.putString("pref_item_buy_uri", "");

			// -99 is the series then item index sort code handled by buildSortClause.
			ed.putInt("pref_sort_item", -99);
			ed.putInt("pref_sort_shelf", 1);
			ed.putBoolean("pref_clean_caps", true);
			ed.putBoolean("pref_clean_remove_words", true);

			ed.putBoolean("pref_large_images", false);
			ed.putBoolean("pref_always_title_search", false);
			ed.putBoolean("pref_set_wanted", false);
			ed.putBoolean("pref_set_owned", false);
			ed.putBoolean("pref_set_viewed", false);
			ed.putBoolean("pref_clean_caps_series", true);
			ed.putBoolean("pref_reverse_contributors", false);
			ed.putString("pref_default_format", "");
			ed.putString("pref_series_reduce_list", seriesReduceDefaults);
			ed.putBoolean("pref_show_list_images", true);
			ed.putBoolean("pref_show_images_in_gallery", false);

			ed.putBoolean("pref_force_isbn", false);
			ed.putBoolean("pref_force_upc", false);
			ed.putBoolean("pref_type_upc_extra", true);
			ed.putBoolean("pref_scan_to_clip", true);
			ed.putBoolean("pref_long_search_delay", false);

			ed.putBoolean("pref_any_file_app", false);
			ed.putBoolean("pref_always_keep_images", true);
			ed.putInt("pref_grid_size", 2);
			ed.putString("pref_password", "");

			ed.putInt("pref_scan_override", 3);

			ed.putBoolean("pref_large_description_field", false);
			ed.putBoolean("pref_tag_icons", true);

			ed.putBoolean("pref_fast_restore", true);
			ed.putInt("pref_autofocus_delay", 0);
			ed.putBoolean("pref_clean_upper", false);
			ed.putBoolean("pref_viewed_not_owned", true);
			ed.putInt("pref_display_shelf_total", 0);
			ed.putInt("pref_display_total_field", 0);
			ed.putBoolean("pref_use_shelf_sort", true);

			ed.putString("pref_prefix_sequence", "None");
			ed.putBoolean("pref_detect_scan_00", false);
			ed.putInt("pref_scan_duplicates", 0);

			ed.putBoolean("pref_hide_shelf_totals", false);
			ed.putBoolean("pref_hide_unshelved", true);

            ed.putBoolean("pref_action_bar_upgrade", false);
            ed.putBoolean("pref_compact_views_upgrade", false);
            ed.putBoolean("pref_compact_views", true);
		}


		if (dataVersion == 1) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 1");

			ed.putBoolean("pref_any_file_app", true);
			ed.putInt("pref_scan_override", 3);

		}

		if (dataVersion == 2) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 2");

			ed.putString("pref_code_lookup_uri", "");
			ed.putString("pref_item_buy_uri", "");
			
		}

		if (dataVersion == 3) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 3");

			// Stored as a string because loadFromPreferences parses it with parseIntOrDefault.
			ed.putString("pref_autostart_screen", "0");
			ed.putBoolean("pref_display_quicklist_2", true);
			ed.putString("pref_locales_list", "");

			ed.putInt("pref_field_layout_item_0", 10);
			ed.putInt("pref_field_layout_item_1", 1);
			ed.putInt("pref_field_layout_item_2", 4);
			ed.putInt("pref_field_layout_item_3", 15);
			ed.putInt("pref_field_layout_item_4", 2);
			ed.putInt("pref_field_layout_item_column_0", 1);
			ed.putInt("pref_field_layout_item_column_1", 1);
			ed.putInt("pref_field_layout_item_column_2", 1);
			ed.putInt("pref_field_layout_item_column_3", 1);
			ed.putInt("pref_field_layout_item_column_4", 1);

			// Resets all four favourite slots; the keys match those read by loadFavourite.
			for (int n = 0; n < favouriteShelves.length; n++) {
				ed.putInt("pref_shelf_favourite_screen_" + n, 0);
				ed.putLong("pref_shelf_favourite_shelf_" + n, 0);
				ed.putString("pref_shelf_favourite_shelf_name_" + n, "");
				ed.putInt("pref_shelf_favourite_filter_" + n, 0);
				ed.putString("pref_shelf_favourite_search_" + n, "");
				ed.putBoolean("pref_shelf_favourite_random_" + n, false);
			}
		}

        if (dataVersion == 4) {
            dataVersion++;
            AppLog.warn("INIT PREF", "version 4");

            ed.putInt("pref_backup_interval", 7);
            ed.putInt("pref_backup_keep_history", 3);
            ed.putBoolean("pref_backup_notification", true);
        }

        if (dataVersion == 5) {
            dataVersion++;
            AppLog.warn("INIT PREF", "version 5");

            ed.putInt("pref_network_background_search", 0);
            ed.putInt("pref_network_bulk_search", 0);
            ed.putInt("pref_network_action_search", 0);
            ed.putBoolean("pref_network_not_roaming", true);
        }

		if (dataVersion == 6) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 6");

			ed.putString("pref_sort_item_custom", "10");
			ed.putString("pref_sort_shelf_custom", "1");
		}

        if (dataVersion == 7) {
            dataVersion++;
            AppLog.warn("INIT PREF", "version 7");

            ed.putBoolean("pref_exclude_wanted_total", false);
        }

		if (dataVersion == 8) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 8");

			ed.putBoolean("pref_sync_timeout", false);
		}

		if (dataVersion == 9) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 9");

			ed.putBoolean("pref_connect_wifi_only", false);
			ed.putBoolean("pref_bluetooth_discover", true);
		}

		if (dataVersion == 10) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 10");

			ed.putBoolean("pref_update_viewed_date", true);
			ed.putString("pref_main_theme", "");
		}

		if (dataVersion == 11) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 11");

			ed.putBoolean("pref_clean_end_text", true);
		}

		if (dataVersion == 12) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 12");

			// Resetting the alternate storage path is skipped during resetSettings so storage does
			// not move.
			if (!skipFileUpgrades) {
				ed.putString("pref_alt_sdcard_path", "");
			}
		}

		if (dataVersion == 13) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 13");

			ed.putString("pref_custom_export_fields", "");
		}

		if (dataVersion == 14) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 14");

			ed.putBoolean("pref_expand_images", true);
		}

		if (dataVersion == 15) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 15");

			ed.putString("pref_edit_fields_order", "");
			// Relies on columnIds already populated by the loadColumnPrefs call above, so custom
			// columns already listed are not added twice.
			migrateColumnList(prefs, ed);
		}

		if (dataVersion == 16) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 16");

			ed.putBoolean("pref_connect_all_apps", false);
		}

		if (dataVersion == 17) {
			dataVersion++;

			// Reads committed prefs, not pending editor values: a value put earlier in the same
			// pass is not seen until commit.
			if (!skipFileUpgrades
				&& prefs.getInt("pref_scan_override", defaultScanOption) == 2) {

				ed.putInt("pref_scan_override", 3);
			}
		}

		if (dataVersion == 18) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 18");

			// two_part_codes list
			if (PreferenceStore.shelfType == 4) {
				ed.putString("pref_two_part_codes", "0");
			}
			else {
				ed.putString("pref_two_part_codes", "-1");
				ed.putBoolean("pref_type_upc_extra", false);
			}
		}

		if (dataVersion == 19) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 19");

			ed.putString("pref_language", "EN");
		}

		if (dataVersion == 20) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 20");

            // Only sets an images location when none is stored, so an existing choice survives;
            // fresh installs also get the clean-install flag.
            if (prefs.getInt("pref_images_location", -1) == -1) {
                if (!skipFileUpgrades) { ed.putBoolean("pref_clean_install", true); }
                ed.putInt("pref_images_location", 4);
            }

            // Makes the backup interval explicit, keeping the stored value or writing 7 if none
            // exists.
            ed.putInt("pref_backup_interval", prefs.getInt("pref_backup_interval", 7));
		}


		if (dataVersion == 21) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 21");

            // Runs even when skipFileUpgrades is true, because it rebuilds data in LookupStore
            // rather than files.
            LookupStore.rebuildSubValues(context);
		}

		if (dataVersion == 22) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 22");

			ed.putBoolean("pref_all_number_inputs", false);
		}

		if (dataVersion == 23) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 23");

            if (!skipFileUpgrades) {

                // The alternate folder is the app slug with "shelf" and "library" removed plus
                // "shelf". A slug such as "moviesshelf" yields "moviesshelf" again, so nothing is
                // stored; a slug "movielibrary" yields "movieshelf", which is stored only if that
                // folder exists under the storage root.
                String packageFolder = AppInfo.appSlug.toLowerCase();
                String packageRoot = AppInfo.appSlug.toLowerCase().replace("shelf", "").replace("library", "") + "shelf";

                String altFolder = (packageRoot.equalsIgnoreCase(packageFolder)
                        || !FileHelper.hasFile(FileHelper.joinPath(FileHelper.getStorageRoot(), packageRoot))
                    ? ""
                    : packageRoot);

                ed.putString("pref_alt_sdcard_folder", altFolder);
            }
		}

        if (dataVersion == 24) {
            dataVersion++;
            AppLog.warn("INIT PREF", "version 24");

            // Reasserts the fifth layout slot defaults first written by the version 3 step.
            ed.putInt("pref_field_layout_item_4", 2);
            ed.putInt("pref_field_layout_item_column_4", 1);
        }

        if (dataVersion == 25) {
            dataVersion++;
            AppLog.warn("INIT PREF", "version 25");
        }

        if (dataVersion == 26) {
            dataVersion++;
        }

        if (dataVersion == 27) {
            dataVersion++;
            AppLog.warn("INIT PREF", "version 27");

            // default fields
            ItemState[] fieldDefaults = ShelfConstants.options;
            // Raises the stored count of these fields to the built-in default where a smaller
            // positive count is stored.
            adjustColumnCount(prefs, ed, 10, fieldDefaults);
            adjustColumnCount(prefs, ed, 15, fieldDefaults);
            adjustColumnCount(prefs, ed, 19, fieldDefaults);
            adjustColumnCount(prefs, ed, 12, fieldDefaults);
            adjustColumnCount(prefs, ed, 18, fieldDefaults);
            adjustColumnCount(prefs, ed, 25, fieldDefaults);
        }

        if (dataVersion == 28) {
            dataVersion++;
            AppLog.warn("INIT PREF", "version 28");

            ed.putBoolean("pref_large_images", true);
            ed.putBoolean("pref_any_file_app", false);
            ed.putBoolean("pref_bluetooth_discover", false);
            ed.putBoolean("pref_show_images_in_gallery", false);
        }

        if (dataVersion == 29) {
            dataVersion++;
        }

        if (dataVersion == 30) {
            dataVersion++;
            AppLog.warn("INIT PREF", "version 30");

            ed.putBoolean("pref_action_bar", false);
        }

		if (dataVersion == 31) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 31");

			ed.putInt("pref_network_cloud_sync", 2);
			ed.putBoolean("pref_cloud_sync_enabled", true);
		}

		if (dataVersion == 32) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 32");

			ed.putBoolean("pref_display_quicklist_3", true);
		}

		if (dataVersion == 33) {
			dataVersion++;
			AppLog.warn("INIT PREF", "version 33");

			ed.putBoolean("pref_menu_text_only", false);
		}

        if (dataVersion == 34) {
            dataVersion++;
            AppLog.warn("INIT PREF", "version 34");

            ed.putBoolean("pref_display_items_indexer", true);
        }

		AppLog.warn("INIT PREF", "prefs version " + dataVersion + " updated " + (startingVersion != dataVersion));

		// Writes the new version only when a step ran; the commit also flushes every put made in
		// this pass.
		if (startingVersion != dataVersion) {
			ed.putInt("pref_data_version", dataVersion);
			ed.commit();
		}

		// Runs after the commit so a column list rewritten by the migrations is picked up.
		syncColumns(context, prefs, ed);
	}

    /**
     * Refreshes cached strings from ResourceText so they follow the current language.
     */
    private static void loadStringResources(Context context) {

        defaultShelfName = ResourceText.getString(context, R.string.default_shelf);
        notDefinedText = ResourceText.getString(context, R.string.not_defined);
        noConnectionMessage = ResourceText.getString(context, R.string.msg_no_connection);
        searchCancelledMessage = ResourceText.getString(context, R.string.msg_search_cancelled);
        seriesReduceDefaults = ResourceText.getString(context, R.string.pref_series_reduce_list_defaults);
    }

	/**
	 * Runs ItemRepository maintenance at most once every 72 hours unless runNow is set. With no
	 * stored time, or one that fails to parse, the threshold is one second ago, so it runs at
	 * once.
	 */
	public static void vacuumIfNeeded(SharedPreferences prefs, final Context context, boolean runNow, boolean runAsync) {

		String lastVacuum = null;
		try {
			if (prefs == null) { prefs = getPreferences(context); }
			lastVacuum = prefs.getString("pref_vacuum_date", "");
		} catch (Exception ex) { }

		Calendar vacuumInterval = Calendar.getInstance();
		vacuumInterval.add(Calendar.SECOND, -1);
		Calendar now = Calendar.getInstance();

		final ItemRepository maintainer;

		try {
			if (lastVacuum != null && lastVacuum.length() > 0) {

				try {
					vacuumInterval.setTime(
							DateUtils.DATE_TIME_FORMAT.parse(lastVacuum));
					// The threshold becomes 72 hours after the stored time; maintenance is due
					// once that is before now.
					vacuumInterval.add(Calendar.HOUR, 72);
				} catch (Exception ex) { }
			}

			if (!vacuumInterval.before(now) && !runNow) { return; }

			// The new time is stored before the work starts, so a failing run is not retried until
			// 72 hours later.
			final String curDate2 = DateUtils.DATE_TIME_FORMAT.format(
					now.getTime());
			if (prefs != null) {
				try {
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("pref_vacuum_date", curDate2);
					ed.commit();
				} catch (Exception ex) { }
			}

			maintainer = new ItemRepository(context);

			// In async mode the work runs on a new thread and all errors there are dropped.
			if (runAsync) {
				new Thread(new Runnable() {
					public void run() { try { vacuumDb(maintainer); } catch (Exception e) {} }
				}).start();
				return;
			}
		} catch (Exception ex) {
			AppLog.error("DB VACUUM CHECK", "error: " + ex.getMessage());
			return;
		}

		try { vacuumDb(maintainer); } catch (Exception e) {}
	}

	/**
	 * Calls applyDefaults on the repository, logging any failure instead of throwing.
	 */
	private static void vacuumDb(ItemRepository maintainer) {
		try {
            maintainer.applyDefaults();
		} catch (Exception ex) {
			AppLog.error("DB VACUUM", "Error: " + ex.getMessage());
		}
	}

	/**
	 * Returns one name per entry of columnIds: built-in fields below 100 get their localized name
	 * lowercased with whitespace removed, for example "Date Added" becomes "dateadded", while
	 * custom columns get an empty string.
	 */
	public static String[] getColumnSearchNames(Context context) {
		String names[] = new String[columnIds.length];

		for (int n = 0; n < columnIds.length; n++) {
			names[n] = "";
			ItemState col = getColumn(columnIds[n]);
			if (col.power < 100) {
				names[n] = getColumnName(context, col.power).toLowerCase();
			}
			names[n] = names[n].replaceAll("\\s+", "");
		}
		return names;
	}

	/**
	 * Maps scanOption to the scanner target: 0 no package, 1 the ZXing client package, 4 an
	 * external package with targetApp 1, and 2, 3 and 5 the app's own scanner when the
	 * has_internal_scanner resource is 1. Other values leave the previous target package.
	 */
	public static void configureScannerIntent(Context context) {
		if (scanOption < 0) { scanOption = defaultScanOption; }

		// Second fallback covers a negative defaultScanOption as well.
		if (scanOption < 0) { scanOption = 3; }
		if (BarcodeScanner.nativeScanActivity == null) {
			BarcodeScanner.nativeScanActivity = InternalCaptureActivity.class;
		}
		BarcodeScanner.targetApp = 0L;

		switch (scanOption) {
		case 0:
			BarcodeScanner.targetPackage = "";
			break;
		case 4:
			BarcodeScanner.targetPackage = "com.visionsmarts.pic2shop";
			BarcodeScanner.targetApp = 1L;
			break;
		case 1:
		
			BarcodeScanner.targetPackage = "com.google.zxing.client.android"; 
			break;

		case 2:
		case 3:
		case 5:

            if (context.getResources().getInteger(R.integer.has_internal_scanner) == 1) { BarcodeScanner.targetPackage = context.getPackageName(); }
			else { BarcodeScanner.targetPackage = "com.google.zxing.client.android"; }

			// For the internal scanner the focus option follows the scan option: 3 gives 0, 2
			// gives 1, 5 gives 2.
			BarcodeScanner.focusOption = 0;
			if (scanOption == 2) {
				BarcodeScanner.focusOption = 1;
			}
			if (scanOption == 5) {
				BarcodeScanner.focusOption = 2;
			}
			break;

		}
	}

	/**
	 * Rereads the column list and column prefs without reloading other settings.
	 */
	public static void reloadPreferences(Context context) { syncColumns(context, getPreferences(context), null); }

	/**
	 * Loads the language strings, then recomputes columnNames and the cached resource strings,
	 * since both come from ResourceText.
	 */
	public static void applyLanguage(Context context) {

        ResourceText.loadLanguage(ResourceText.language,
            "[|-Y-|]",
            "[|-Z-|]",
            FileHelper.languagesDir);

        columnNames = getColumnSearchNames(context);

        loadStringResources(context);

	}

	/**
	 * An empty language falls back to "EN" before it is saved and applied.
	 */
	public static void setLanguage(Context context, String language) {
		ResourceText.language = language;
		if (language.length() == 0) { ResourceText.language = "EN"; }

		SharedPreferences.Editor ed = getPreferences(context).edit();
		ed.putString("pref_language", ResourceText.language);
		ed.commit();

		applyLanguage(context);
	}

	/**
	 * Without a context it returns English names so it works before resources are available; ids
	 * without a case return the number as text, for example 105 gives "105".
	 */
	public static String getColumnName(Context context, int field) {

		switch (field) {
        case 99: return ((context == null) ? "List Marker" : ResourceText.getString(context, R.string.nameof_listmarker));
        case 1: return ((context == null) ? "Shelf" : ResourceText.getString(context, R.string.nameof_shelf));
        case 2: return ((context == null) ? "Title" : ResourceText.getString(context, R.string.nameof_title));
        case 3: return ((context == null) ? "Date Added" : ResourceText.getString(context, R.string.nameof_added));
        case 4: return ((context == null) ? "Date Released" : ResourceText.getString(context, R.string.nameof_released));
        case 5: return ((context == null) ? "Image" : ResourceText.getString(context, R.string.nameof_image));
        case 6: return ((context == null) ? "Rating" : ResourceText.getString(context, R.string.nameof_rating));
        case 7: return ((context == null) ? "Owned" : ResourceText.getString(context, R.string.nameof_owned));
        case 8: return ((context == null) ? "Viewed" : ResourceText.getString(context, R.string.nameof_viewed));
        case 9: return ((context == null) ? "Wanted" : ResourceText.getString(context, R.string.nameof_wanted));
        case 10: return ((context == null) ? "Series" : ResourceText.getString(context, R.string.nameof_series));
        case 11: return ((context == null) ? "Code" : ResourceText.getString(context, R.string.nameof_code));
        case 12: return ((context == null) ? "Genre" : ResourceText.getString(context, R.string.nameof_genre));
        case 13: return ((context == null) ? "Format" : ResourceText.getString(context, R.string.nameof_format));
        case 14: return ((context == null) ? "Classification" : ResourceText.getString(context, R.string.nameof_classification));
        case 15: return ((context == null) ? "Contributor" : ResourceText.getString(context, R.string.nameof_contributors));
        case 16: return ((context == null) ? "Publisher" : ResourceText.getString(context, R.string.nameof_publisher));
        case 17: return ((context == null) ? "Description" : ResourceText.getString(context, R.string.nameof_description));
        case 18: return ((context == null) ? "Characters" : ResourceText.getString(context, R.string.nameof_characters));
        case 19: return ((context == null) ? "Artists" : ResourceText.getString(context, R.string.nameof_artists));
        case 20: return ((context == null) ? "Color" : ResourceText.getString(context, R.string.nameof_color));
        case 21: return ((context == null) ? "Loaned" : ResourceText.getString(context, R.string.nameof_loaned));
        case 22: return ((context == null) ? "Sequence" : ResourceText.getString(context, R.string.nameof_sequence));
        case 23: return ((context == null) ? "Date Viewed" : ResourceText.getString(context, R.string.nameof_dateviewed));
        case 24: return ((context == null) ? "Discs" : ResourceText.getString(context, R.string.nameof_discs));
        case 25: return ((context == null) ? "Tracks" : ResourceText.getString(context, R.string.nameof_tracks));
        case 26: return ((context == null) ? "Director" : ResourceText.getString(context, R.string.nameof_director));
        case 27: return ((context == null) ? "IMDB" : ResourceText.getString(context, R.string.nameof_imdb));
        case 28: return ((context == null) ? "Link" : ResourceText.getString(context, R.string.nameof_link));
        case 29: return ((context == null) ? "Duration" : ResourceText.getString(context, R.string.nameof_duration));

        default:
			return "" + field;

		}
	}
	/**
	 * Copies consent and its stored date into AdManager; absent values give false and "".
	 */
	protected static void loadGdprConsent(SharedPreferences prefs) {
		AdManager.gdprConsent = prefs.getBoolean("pref_gdpr_consent_given", false);
		AdManager.debugInfo = prefs.getString("pref_gdpr_consent_date", "");
	}
	/**
	 * Joins the ids of columns both selected and enabled, in columnIds order, for example "2,15"
	 * when column 10 in "2,10,15" is disabled. With none it returns "2".
	 */
	public static String getVisibleColumnIds() {

		String activeIds = "";

		for (int n = 0; n < columnIds.length; n++) {
			ItemState col = getColumn(columnIds[n]);
			if (col.selected && col.enabled) {
				activeIds += (activeIds.length() == 0 ? "" : ",") + col.power;
			}
		}

		return ((activeIds.length() == 0) ? "2" : activeIds);
	}

	public static String[] getEditFieldOrder(Context context) { return editFieldOrder; }

	public static void reloadLinks() { initLinks(false, null); }

	/**
	 * Updates the field and the pref together and clears the upgrade flag in both.
	 */
	public static void setCompactViews(Context context, boolean newMode) {
        SharedPreferences prefs = getPreferences(context);
        compactViews = newMode;
        compactViewsUpgrade = false;
        SharedPreferences.Editor ed = prefs.edit();

        ed.putBoolean("pref_compact_views", newMode);
        ed.putBoolean("pref_compact_views_upgrade", false);
        ed.commit();
    }

	/**
	 * Roaming blocks every mode when networkNotRoaming is set. An unknown mode behaves like 0.
	 */
	private static boolean isNetworkAllowed(Context context, int allowedNetwork) {

		if (networkNotRoaming && NetworkUtil.isRoaming(context)) { return false; }

		switch (allowedNetwork) {
			case 0: return NetworkUtil.isConnected(context);
			case 1: return NetworkUtil.isWifiConnected(context);
            case 2: return NetworkUtil.isMobileConnected(context);
            case 3: return false;
		}
		return NetworkUtil.isConnected(context);
	}
	/**
	 * Reads the slot fresh from prefs, which also validates and corrects it through
	 * validateFavourite.
	 */
	public static ItemState2 getShelfFavourite(Context context, int n) {
		return(loadFavouriteShelf(n, context));
	}

    private static ItemState2 loadFavouriteShelf(int n, Context context) {
		return loadFavourite(context, n, getPreferences(context));
	}

    /**
     * Uses the shelf's own sort when a shelf id of zero or more is given, per-shelf sorting is on
     * and the stored order is not -1; otherwise the global sortItem.
     */
    public static int getShelfSortType(long shelfId) {

		if (shelfId >= 0 && useShelfSort) {
			ItemRecord shelfSettings = getShelfSettings(shelfId);
			if (shelfSettings != null && shelfSettings.sortOrder != -1) {
				return shelfSettings.sortOrder;
			}
		}

		return AppSettings.sortItem;
	}

    /**
     * Same rule as getShelfSortType but for the custom sort text: an empty per-shelf label falls
     * back to sortItemCustom.
     */
    public static String getShelfSortCustom(long shelfId) {

		if (shelfId >= 0 && useShelfSort) {
			ItemRecord shelfSettings = getShelfSettings(shelfId);
			if (shelfSettings != null && shelfSettings.label != null && shelfSettings.label.length() > 0) {
				return shelfSettings.label;
			}
		}

		return AppSettings.sortItemCustom;
	}

	/**
	 * Wraps a column in nested SQLite REPLACE calls that remove every "The ", "the ", "A " and "a
	 * " in the value, so "Into the Woods" sorts as "Into Woods".
	 */
	private static String wrapRemoveArticles(String textColumn) {
		String sql = "";

		sql = "REPLACE(" + textColumn + ",'The ','')";
		sql = "REPLACE(" + sql + ",'the ','')";

		sql = "REPLACE(" + sql + ",'A ','')";
		sql = "REPLACE(" + sql + ",'a ','')";

		return sql;
	}

    /**
     * Trims the path and normalises it when longer than one character; a result of three
     * characters or fewer is stored as empty. FileHelper picks it up at once through
     * refreshStorage.
     */
    public static void setAltSdcardPath(Context context, String newPath) {
        SharedPreferences prefs = getPreferences(context);
        newPath = (newPath == null) ? "" : newPath.trim();
        if (newPath.length() > 1) { newPath = CommonUtils.buildPath(newPath, false); }

        newPath = (newPath.length() > 3) ? newPath : "";

        SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.putString("pref_alt_sdcard_path", newPath);
        prefsEd.commit();

        FileHelper.customRoot = newPath;

        refreshStorage(context, false);
    }
	/**
	 * Takes the absolute value so a negative code point gives the same character, then runs it
	 * through toEmojiText.
	 */
	public static CharSequence codePointToText(Integer c) {
		// returns the character(s) for a code point
		return (toEmojiText(new String(Character.toChars(Math.abs(c)))));
	}

	/**
	 * Makes sure every built-in column in ShelfConstants.options has a columnMap entry and stored
	 * prefs. Columns not flagged for the current shelf type become kind 0, hidden and not
	 * searchable. Built-in columns missing from the stored order are appended, so stored "2,10"
	 * plus a new column 15 becomes "2,10,15".
	 */
	public static void loadColumnPrefs(Context context, int dataVer, SharedPreferences prefs, SharedPreferences.Editor ed) {

		String order = (prefs.getString("pref_column_list", ShelfConstants.orderString));
		ArrayList<String> orderNames = CommonUtils.splitCsvToList(order);

		boolean modified = false;

		for (int q = 0; q < ShelfConstants.options.length; q++) {
			String key = "" + ShelfConstants.options[q].power;

			ItemState col = getOrCreateColumn(ShelfConstants.options[q].power,
                ShelfConstants.options[q]);

			// Shelf type 5 forces a single value for column 15 on the shared columnMap entry.
			if (PreferenceStore.shelfType == 5 && col.power == 15) { col.scale = 1; }

			if (!col.isFlagSet(PreferenceStore.shelfType)) {
				col.kind = 0;
				col.enabled = false;
				col.selected = false;
			}

			// Column prefs are rewritten on first setup or when the stored version or type differs
			// from the built-in definition.
			if (dataVer == 0 || (col.tag != prefs.getInt("pref_column_version_" + col.power, -1)
							|| col.kind != prefs.getInt("pref_column_type_" + col.power, -1))) {

				col.label = getColumnName(context, col.power);
				AppLog.verbose("INIT PREFS", "Update field " + col.power
						+ " " + col.label);

				// Visibility, counts and name are written only for a column never stored before,
				// so user changes survive later definition updates.
				if (prefs.getInt("pref_column_version_" + col.power, -1) == -1) {
					ed.putBoolean("pref_column_visible_" + col.power,
							col.enabled);
					ed.putInt("pref_column_count_" + col.power,  col.scale);
					ed.putInt("pref_column_mincount_" + col.power,  col.level);

					ed.putString("pref_column_name_" + col.power,
							getColumnName(context, col.power));
				}
				// For these columns the name is reset to the built-in name on every definition
				// update.
				if (col.isFavorite()) {
					ed.putString("pref_column_name_" + col.power,
							getColumnName(context, col.power));
				}
				ed.putBoolean("pref_column_searchable_" + col.power,
						col.selected);
				ed.putInt("pref_column_flags_" + col.power,
						col.flags);

				ed.putInt("pref_column_type_" + col.power,
						col.kind);
				ed.putInt("pref_column_version_" + col.power, col.tag);

				ed.putInt("pref_column_icon_" + col.power + "_true", col.stage);
				ed.putInt("pref_column_icon_" + col.power + "_false", col.extra);
				modified = true;
			}

			// Kind 0 columns are forced hidden and not searchable every time and are not added to
			// the order.
			if (col.kind == 0) {
				ed.putInt("pref_column_type_" + col.power, 0);
				ed.putBoolean("pref_column_visible_" + col.power, false);
				ed.putBoolean("pref_column_searchable_" + col.power, false);
				modified = true;
				continue;
			}
			else if (!orderNames.contains(key)) {
				orderNames.add(key);
			}
		}

		// The commit flushes everything queued on the editor, including puts made by the caller
		// before this call.
		if (modified) { ed.commit(); }

		// Writes the column list only when the merged order differs from the stored one.
		saveFieldList(prefs, "pref_column_list", ed, order, orderNames);

		syncColumns(context, prefs, ed);
	}

	/**
	 * Copies every stored pref into the static fields and helper classes. Defaults here apply when
	 * a key is missing and mostly match the version 0 migration values. It ends by loading
	 * favourites, field layout, scanner choice, theme and link rules.
	 */
	public static void loadFromPreferences(Context context, SharedPreferences prefs) {

		AppLog.warn("INIT PREF", "sync with prefs");

        PreferenceStore.loadSettings(prefs);

		sortItem = prefs.getInt("pref_sort_item", -99);
		sortItemCustom = prefs.getString("pref_sort_item_custom", "10");

		prefs.getInt("pref_sort_shelf", 1);
		prefs.getString("pref_sort_shelf_custom", "1");

		cleanCaps = prefs.getBoolean("pref_clean_caps", true);
		cleanRemoveWords = prefs.getBoolean("pref_clean_remove_words", true);
		cleanCapsSeries = prefs.getBoolean("pref_clean_caps_series", true);

		// Storage mode defaults to 1 here, while the version 20 migration writes 4 for installs
		// that had no value.
		FileHelper.storageMode = prefs.getInt("pref_images_location", 1);
		prefs.getBoolean("pref_clean_install", false);

		largeImages = prefs.getBoolean("pref_large_images", false);
        expandImages = prefs.getBoolean("pref_expand_images", true);
		alwaysTitleSearch = prefs.getBoolean("pref_always_title_search",
				false);

		setWanted = prefs.getBoolean("pref_set_wanted", false);
		setOwned = prefs.getBoolean("pref_set_owned", false);
		setViewed = prefs.getBoolean("pref_set_viewed", false);
		reverseContributors = prefs.getBoolean("pref_reverse_contributors",
				false);
		defaultFormat = prefs.getString("pref_default_format", "");
		seriesReduceList = prefs.getString("pref_series_reduce_list", seriesReduceDefaults);
		showListImages = prefs.getBoolean("pref_show_list_images", true);
		FileHelper.forceNomedia = prefs.getBoolean("pref_show_images_in_gallery", false);
		AppLog.logToFile = prefs.getBoolean("pref_log_to_file", false);

		forceIsbn = prefs.getBoolean("pref_force_isbn", false);
		forceUpc = prefs.getBoolean("pref_force_upc", false);
		twoPartCodes = CommonUtils.parseIntOrDefault((prefs.getString("pref_two_part_codes", "0")), 0);
		typeUpcExtra = prefs.getBoolean("pref_type_upc_extra", true);
		scanToClip = prefs.getBoolean("pref_scan_to_clip", true);
		longSearchDelay = prefs.getBoolean("pref_long_search_delay", false);
		anyFileApp = prefs.getBoolean("pref_any_file_app", false);
		alwaysKeepImages = prefs.getBoolean("pref_always_keep_images", true);
        gridSize = prefs.getInt("pref_grid_size", 2);
        password = prefs.getString("pref_password", "");

        largeDescriptionField = prefs.getBoolean("pref_large_description_field", false);
		tagIcons = prefs.getBoolean("pref_tag_icons", true);

		fastRestore = prefs.getBoolean("pref_fast_restore", true);
		autofocusDelay = prefs.getInt("pref_autofocus_delay", 0);
		cleanUpper = prefs.getBoolean("pref_clean_upper", false);
		cleanEndText = prefs.getBoolean("pref_clean_end_text", true);
		viewedNotOwned = prefs.getBoolean("pref_viewed_not_owned", true);
		excludeWantedTotal = prefs.getBoolean("pref_exclude_wanted_total", false);

		displayTotalField = prefs.getInt("pref_display_total_field", 0);
		displayShelfTotal = prefs.getInt("pref_display_shelf_total", 0);
		useShelfSort = prefs.getBoolean("pref_use_shelf_sort", true);
        displayItemsIndexer = prefs.getBoolean("pref_display_items_indexer", true);
		FileHelper.backupOverride = prefs.getString("pref_alt_backup_path", "");

		prefixSequence = prefs.getString("pref_prefix_sequence", "None");
		detectScan00 = prefs.getBoolean("pref_detect_scan_00", false);
		scanDuplicates = prefs.getInt("pref_scan_duplicates", 0);

		hideShelfTotals = prefs.getBoolean("pref_hide_shelf_totals", false);
		hideUnshelved = prefs.getBoolean("pref_hide_unshelved", true);

		displayQuicklist2 = prefs.getBoolean("pref_display_quicklist_2", true);
		displayQuicklist3 = prefs.getBoolean("pref_display_quicklist_3", true);
		autostartScreen = CommonUtils.parseIntOrDefault((prefs.getString("pref_autostart_screen", "0")), 0);

		localesList = prefs.getString("pref_locales_list", "");

		backupInterval = prefs.getInt("pref_backup_interval", 7);
		backupKeepHistory = prefs.getInt("pref_backup_keep_history", 3);
        backupNotification = prefs.getBoolean("pref_backup_notification", true);

		networkActionSearch = prefs.getInt("pref_network_action_search", 0);
		networkBulkSearch = prefs.getInt("pref_network_bulk_search", 0);
		networkBackgroundSearch = prefs.getInt("pref_network_background_search", 0);
		networkNotRoaming = prefs.getBoolean("pref_network_not_roaming", true);

		networkCloudSync = prefs.getInt("pref_network_cloud_sync", 2);
		cloudSyncEnabled = prefs.getBoolean("pref_cloud_sync_enabled", true);
		lastCloudSync = prefs.getString("pref_last_cloud_sync", "");
		lastCloudSyncTs = prefs.getString("pref_last_cloud_sync_ts", "");

		syncTimeout = prefs.getBoolean("pref_sync_timeout", false);

		prefs.getBoolean("pref_connect_wifi_only", false);
		connectAllApps = prefs.getBoolean("pref_connect_all_apps", false);
		bluetoothDiscover = prefs.getBoolean("pref_bluetooth_discover", true);

		updateViewedDate = prefs.getBoolean("pref_update_viewed_date", true);

		FileHelper.customRoot = prefs.getString("pref_alt_sdcard_path", "");
		FileHelper.folderName = prefs.getString("pref_alt_sdcard_folder", "");
        customExportFields = prefs.getString("pref_custom_export_fields", "");
		ResourceText.language = prefs.getString("pref_language", "EN");

        allNumberInputs = prefs.getBoolean("pref_all_number_inputs", false);
        menuTextOnly = prefs.getBoolean("pref_menu_text_only", false);
        actionBar = prefs.getBoolean("pref_action_bar", false);
        actionBarUpgrade = prefs.getBoolean("pref_action_bar_upgrade", true);

        compactViews = prefs.getBoolean("pref_compact_views", false);
        compactViewsUpgrade = prefs.getBoolean("pref_compact_views_upgrade", true);

		loginState = prefs.getInt("pref_login_state", 0);

		loadGdprConsent(prefs);
        LocaleSettings.selectLocales(localesList);

		loadFavourites(context, prefs);
		loadFieldLayout(prefs);

		// A missing or negative override falls back to defaultScanOption, which initSettings has
		// already read from resources.
		scanOption = prefs.getInt("pref_scan_override", -1);
		if (scanOption < 0) { scanOption = defaultScanOption; }
		// In transfer mode any file app is forced on and a blank backup path is set to the default
		// backups dir; setAltBackupPath commits its own editor.
		if (FileHelper.isXferMode()) {
			SharedPreferences.Editor ed = prefs.edit();

			if (!anyFileApp) { anyFileApp = true; ed.putBoolean("pref_any_file_app", true); }
			if (CommonUtils.isNullOrBlank(FileHelper.backupOverride)) {
                setAltBackupPath(context, FileHelper.getBackupsDir());
			}
			ed.apply();
		}

		// The theme is chosen by stored name, defaulting to the first theme name.
		ThemeManager.setTheme(ThemeManager.indexOfThemeName(
				prefs.getString("pref_main_theme", ThemeManager.themeNames[0])));

		// Runs last and rebuilds the parser lists from the stored rules.
		loadLinkRulesPrefs(prefs);
	}

	/**
	 * Raises a field's stored count to the built-in default only when the stored count is positive
	 * and smaller. With default scale 3 and level 2, a stored count of 1 becomes 3 and its minimum
	 * becomes 2; a missing count, read as 0, is left alone.
	 */
	private static void adjustColumnCount(SharedPreferences prefs, SharedPreferences.Editor ed, int field,
                                          ItemState[] fieldDefaults) {
		ItemState defaultCol = null;
		for (int q = 0; q < fieldDefaults.length; q++) {
			if (fieldDefaults[q].power == field) {
				defaultCol = fieldDefaults[q];
				break;
			}
		}
		if (defaultCol == null) { return; }
		int scale = prefs.getInt("pref_column_count_" + field, 0);
		if (scale > 0 && scale < defaultCol.scale) {
			ed.putInt("pref_column_count_" + field, defaultCol.scale);
			ed.putInt("pref_column_mincount_" + field, Math.min(defaultCol.scale, defaultCol.level));
		}
	}

	/**
	 * Rebuilds columnIds, columnIdStrings and tagColumns from pref_column_list and refreshes every
	 * listed column in columnMap from its prefs. Built-in ids below 100 keep their kind unless the
	 * linked shelf types exclude them; custom ids read kind and flags from prefs. It finishes by
	 * recomputing the edit-field order.
	 */
	private static void syncColumns(Context context, SharedPreferences prefs, SharedPreferences.Editor ed) {

		AppLog.warn("INIT PREF", "sync columns");

        String rawList = prefs.getString("pref_column_list", ShelfConstants.orderString);
		// A leading comma is dropped so the first id is not an empty segment.
		rawList = (rawList.startsWith(",")) ? rawList.substring(1) : rawList;

		String[] colIds = rawList.split(",");

		columnIds = new int[colIds.length];
		columnIdStrings = new String[colIds.length];

		for (int n = 0; n < colIds.length; n++) {
			// Empty segments, for example from ",," in the list, are skipped and leave that slot's
			// id at 0.
			if (colIds[n].length() == 0) { continue; }
			// A non-numeric entry throws NumberFormatException to the caller; loadSettings catches
			// and reports it.
			int columnId = Integer.parseInt(colIds[n]);
			columnIds[n] = columnId;
			columnIdStrings[n] = "" + columnId;

			ItemState col = getColumn(columnId);

			col.label = prefs.getString("pref_column_name_" + columnId, col.label);

			// Listed columns default to visible when no visibility pref exists.
			col.enabled = prefs.getBoolean("pref_column_visible_" + columnId, true);
			col.selected = prefs.getBoolean("pref_column_searchable_" + columnId,
					col.selected);

			if (columnId < 100) {
				// Built-in columns are checked against all linked shelf types here, while
				// loadColumnPrefs checks only the current shelf type.
				if (!col.isFlagSet(PreferenceStore.linkedShelfTypes)) { 
					col.kind = 0;
					col.enabled = false;
					col.selected = false;
				}
				// A blank label is replaced by the built-in name in lowercase.
				if (col.label == null || col.label.length() == 0) {
					for (int m = 0; m < columnIds.length; m++) {
						if (columnIds[m] == col.power) {
							col.label = getColumnName(
									context, col.power)
									.toLowerCase();
							break;
						}
					}
				}
			} else {

                col.kind = prefs.getInt("pref_column_type_" + columnId, col.kind);
                col.flags = prefs.getInt("pref_column_flags_" + columnId, col.flags);
                // type 3 columns always carry flag 0x40, all others never do
                if (col.kind == 3) {
					// The XOR in the else branch runs only when the bit is set, so it always
					// clears it.
					col.flags = ((col.flags & ItemState.FLAG_TAG) == 0) ? (col.flags | ItemState.FLAG_TAG) : col.flags;
				}
                else {
					col.flags = ((col.flags & ItemState.FLAG_TAG) != 0) ? (col.flags ^ ItemState.FLAG_TAG) : col.flags;
				}
			}

			// A non-positive scale is raised to 1 before the stored count, if any, replaces it.
			if (col.scale <= 0) { col.scale = 1; }
            col.scale = prefs.getInt("pref_column_count_" + columnId, col.scale);
            col.level = prefs.getInt("pref_column_mincount_" + columnId, col.level);

			col.stage = prefs.getInt("pref_column_icon_" + columnId + "_true", col.stage);
			col.extra = prefs.getInt("pref_column_icon_" + columnId + "_false", col.extra);

			col.updateMode();
		}

		ArrayList<Integer> tags = new ArrayList<Integer>();
		// Tag columns are every kind 3 column plus the loan field 21, in column order.
		for (int id : columnIds) { if (getColumn(id).kind == 3 || id == 21) { tags.add(id); } }
		tagColumns = new int[tags.size()];
		for (int n = 0; n < tagColumns.length; n++) { tagColumns[n] = tags.get(n); }

		// Runs last because updateEditFields checks names against the columnIdStrings just
		// rebuilt.
		loadEditFieldsOrder(prefs, ed);
	}

	/**
	 * Appends stored custom columns missing from pref_column_list, scanning ids upward from 101
	 * and stopping at the first id with no stored name. With names stored for 101 to 103, 101
	 * already listed and 102 of type 0, it appends ",103" and stops at 104.
	 */
	private static void migrateColumnList(SharedPreferences prefs, SharedPreferences.Editor ed) {

		String rawList = prefs.getString("pref_column_list", ShelfConstants.orderString);

		int q = 100;
		while(true) {
			q++;
			if (isColumnInList(q)) { continue; }

            String colName = prefs.getString("pref_column_name_" + q, "");
            if (colName == null || colName.length() == 0) { break; }
            if (prefs.getInt("pref_column_type_" + q, 0) == 0) { continue; }

			rawList += "," + q;
		}
		ed.putString("pref_column_list", rawList);
	}

	/**
	 * Marks custom columns after startFrom as type 0, scanning upward until the first id with no
	 * stored name; their names stay stored.
	 */
	public static void clearOldCustomPrefs(Context context, int startFrom) {

        SharedPreferences prefs;
		try { prefs = getPreferences(context); } catch (Exception e) { return; }

		SharedPreferences.Editor ed;

		AppLog.warn("INIT PREF", "clear old custom prefs");
        ed = prefs.edit();

		int q = startFrom;
		while (true) {
			q++;

			String colName = prefs.getString("pref_column_name_" + q, "");
			if (colName == null || colName.length() == 0) { break; }

			ed.putInt("pref_column_type_" + q, 0);
		}
		ed.commit();
	}

	/**
	 * Stores a new custom column and returns its id, or 0 when the name is null or the type is 0.
	 * An id of zero or less is replaced by one more than the highest listed id, at least 101: with
	 * 105 the highest listed, the new id is 106.
	 */
	public static int addCustomColumn(Context context, SharedPreferences prefs, String colName, int searchType, int scale, int level, int id) throws Exception {

		if (colName == null || searchType == 0) {return 0; }

		if (id <= 0) {
			for (int n = 0; n < columnIds.length; n++) {
				if (columnIds[n] > id) { id = columnIds[n]; }
			}
			id = (id < 100) ? 100 : id;
			id += 1;
		}

		SharedPreferences.Editor ed = prefs.edit();

		String rawList = prefs.getString("pref_column_list", ShelfConstants.orderString);
		// A trailing comma is added only when missing, so an id is never joined without a
		// separator.
		rawList = (rawList.endsWith(",")) ? rawList : rawList + ",";
		rawList += id;
		ed.putString("pref_column_list", rawList);

		int columnFlags = 0;

		// The initial flags depend only on the search type: 3 gives 88, types 1, 2, 6 and 7 give
		// 0x18, 13 gives 8, others 0.
		columnFlags = (searchType == 3) ? 88 : columnFlags;
		columnFlags |= (searchType == 1) ? 0x18 : 0;
		columnFlags |= (searchType == 7) ? 0x18 : 0;
		columnFlags |= (searchType == 6) ? 0x18 : 0;
		columnFlags |= (searchType == 2) ? 0x18 : 0;
		columnFlags |= (searchType == 13) ? 8 : 0;

		ed.putInt("pref_column_type_" + id, searchType);
		ed.putString("pref_column_name_" + id, colName);
		ed.putBoolean("pref_column_visible_" + id, true);
		ed.putBoolean("pref_column_searchable_" + id, false);
		ed.putInt("pref_column_count_" + id, scale);
		ed.putInt("pref_column_mincount_" + id, level);
		ed.putInt("pref_column_flags_" + id, columnFlags);
		ed.commit();

		// Reloads the columns so the new id is in columnIds and columnMap before returning.
		syncColumns(context, prefs, ed);

		return id;
	}

	/**
	 * Updates the field and the pref together and clears the upgrade flag in both.
	 */
	public static void setActionBar(Context context, boolean newMode) {

        SharedPreferences prefs = getPreferences(context);
        actionBar = newMode;
        actionBarUpgrade = false;
        SharedPreferences.Editor ed = prefs.edit();

        ed.putBoolean("pref_action_bar", newMode);
        ed.putBoolean("pref_action_bar_upgrade", false);
        ed.commit();
    }

	/**
	 * Returns the shelf's stored view mode, or -1 when per-shelf settings are off or the shelf has
	 * the -2 "none stored" value from loadShelfSettings.
	 */
	public static int getShelfViewOverride(long shelfId) {

		if (useShelfSort) {
			ItemRecord record = getShelfSettings(shelfId);
			if (record != null && record.state != -2) {
				return (record.state);
			}
		}
		return (-1);
	}

    /**
     * A non-blank folder name is sanitised before it is stored and handed to FileHelper; storage
     * is then reinitialised.
     */
    public static void setAltSdcardFolder(Context context, String newPath) {

        newPath = (newPath == null) ? "" : newPath.trim();
        newPath = newPath.isEmpty() ? "" : CommonUtils.sanitizeName(newPath);

        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.putString("pref_alt_sdcard_folder", newPath);
        prefsEd.commit();

        FileHelper.folderName = newPath;

        refreshStorage(context, false);
    }

	/**
	 * Changes the enabled flag on the shared columnMap entry, so every later reader of that column
	 * sees it.
	 */
	public static ItemState getColumnByNameOrDefault(int colId, boolean isVisible) {

		ItemState c = getColumn(colId);
		c.enabled = isVisible;
		return c;
	}

	/**
	 * Changes only the in-memory column; the minimum is clamped to the new count, so count 2 with
	 * minimum 3 gives minimum 2.
	 */
	public static ItemState setFieldCount(int field, int count) {

		ItemState col = getColumn(field);

		col.scale = count;
		col.level = (col.level > count) ? count : col.level;

		return col;
	}

	public static ItemState setFieldIcon(int field, boolean toggle, int icon) {

		ItemState col = getColumn(field);

		if (toggle) { col.stage = icon; }
        else { col.extra = icon; }

		return col;
	}

	public static void loadColumnsFromDefaults(SharedPreferences prefs) {
		loadColumnsFrom(prefs, ShelfConstants.orderString);
	}
	/**
	 * Compares id strings case-insensitively against the current columnIdStrings.
	 */
	public static boolean isColumnInListNamed(String colName) {
		for (int n = 0; n < columnIdStrings.length; n++) {
			if (columnIdStrings[n].equalsIgnoreCase(colName)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * A non-numeric name gives column 0, which getColumn creates as a placeholder if absent.
	 */
	public static ItemState getColumnByName(String fieldName) {
		try { return getColumn(Integer.parseInt(fieldName)); }
		catch (Exception ex) { }

		return getColumn(0);
	}
	public static boolean isColumnInList(int field) {
		for (int n = 0; n < columnIds.length; n++) {
			if (columnIds[n] == field) { return true; }
		}
		return false;
	}
	/**
	 * Negative ids map to the same column as their absolute value. A missing id gets a new
	 * placeholder entry that stays in columnMap, so this never returns null.
	 */
	public static ItemState getColumn(int column) {
		column = Math.abs(column);

		ItemState col = columnMap.get(column);
		col = (col == null) ? createColumn(column, "", 0, false, false) : col;
		return col;
	}

	/**
	 * A new entry is a copy of the default; an existing entry is returned unchanged and never
	 * reset to the default.
	 */
	public static ItemState getOrCreateColumn(int column, ItemState defaultValue) {

		ItemState col = columnMap.get(column);
		if (col == null) {
			col = new ItemState(defaultValue);
			columnMap.put(column, col);
		}
		return col;
	}
	public static ItemState createColumn(int column, String columnName, int kind, boolean enabled, boolean searchable) {
		ItemState col = columnMap.get(column);

		if (col == null) {
			col = new ItemState(column, kind, enabled, searchable, 1, 0, 0, columnName, 0);
			columnMap.put(column, col);
		}
		return col;
	}

	public static void loadFavourites(Context context, SharedPreferences prefs) {
		for (int n = 0; n < favouriteShelves.length; n++) {
			loadFavourite(context, n, prefs);
		}
	}

    /**
     * Fills the slot from its six pref keys: screen into count, shelf id into lastModified, shelf
     * name into path, filter into flags, search into name and random into dirty. The slot is then
     * corrected by validateFavourite.
     */
    private static ItemState2 loadFavourite(Context context, int n, SharedPreferences prefs) {

		ItemState2 fav = getFavouriteSlot(n);
		fav.count = prefs.getInt("pref_shelf_favourite_screen_" + n, 0);
		fav.lastModified = prefs.getLong("pref_shelf_favourite_shelf_" + n, 0);
		fav.path = prefs.getString("pref_shelf_favourite_shelf_name_" + n, "");
		fav.flags = prefs.getInt("pref_shelf_favourite_filter_" + n, 0);
		fav.name = prefs.getString("pref_shelf_favourite_search_" + n, "");
		fav.dirty = prefs.getBoolean("pref_shelf_favourite_random_" + n, false);

		validateFavourite(context, prefs, n, fav);		

		return fav;
	}

    public static ItemState setDefaultColumnLabel(int field, String newLabel) {
		ItemState col = getColumn(field);
		col.label = newLabel;
		return col;
	}


	public static ItemState setColumnSearchable(int field, boolean toggle) {

		ItemState col = getColumn(field);

		col.selected = toggle;

		return col;
	}

	/**
	 * Changes only the in-memory column, clamping the minimum to the current count.
	 */
	public static ItemState setColumnMinCount(int field, int count) {

		ItemState col = getColumn(field);

		col.level = count;
		col.level = (col.level > col.scale) ? col.scale : col.level;

		return col;
	}

	/**
	 * Keeps a favourite's shelf id and shelf name consistent, writing corrections to prefs. A name
	 * matching one of the "all items" or "all shelves" labels, compared case-insensitively, turns
	 * a positive shelf id into -1. Otherwise a stored name refreshes the id from LookupStore, and
	 * an id without a name refreshes the name.
	 */
	private static void validateFavourite(Context context, SharedPreferences prefs, int n, ItemState2 fav) {
		boolean defaultShelf = (
				(fav.path.equalsIgnoreCase("All " + ResourceText.getString(context, R.string.nameof_items))
						|| fav.path.equalsIgnoreCase("All " + ResourceText.getString(context, R.string.nameof_items))
						|| fav.path.equalsIgnoreCase("All " + ResourceText.getString(context, R.string.nameof_items).toLowerCase())
						|| fav.path.equalsIgnoreCase(ResourceText.getString(context, R.string.txt_all) + " " + ResourceText.getString(context, R.string.nameof_items))
						|| fav.path.equalsIgnoreCase(ResourceText.getString(context, R.string.txt_all) + " " + ResourceText.getString(context, R.string.nameof_items).toLowerCase())
						|| fav.path.equalsIgnoreCase("All Shelves")
						|| fav.path.equalsIgnoreCase(ResourceText.getString(context, R.string.nameof_shelfs_all))
				));

		if (fav.lastModified > 0 && defaultShelf) {
			LookupStore.reassignValueIn(context, fav.lastModified, 1);

            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong("pref_shelf_favourite_shelf_" + n, -1);
            ed.commit();

			fav.lastModified = -1;
		}

		// This filter value only marks the stored shelf id as -1; the in-memory lastModified is
		// left as it was.
		if (fav.flags == -2147483647) {
			if (fav.lastModified >= 0) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putLong("pref_shelf_favourite_shelf_" + n, -1);
                ed.commit();
			}
		}
        else if (!CommonUtils.isNullOrBlank(fav.path)) {
            if (fav.lastModified >= 0) {
                // Finds the shelf by name; a positive id that differs from the stored one replaces
                // it in memory and in prefs.
                long newlastModified = LookupStore.findValueIdIn(context, fav.path,1, true);

                if (newlastModified > 0 && newlastModified != fav.lastModified) {
                    fav.lastModified = newlastModified;
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putLong("pref_shelf_favourite_shelf_" + n, fav.lastModified);
                    ed.commit();
                }
            }
        }
        else if (fav.lastModified > 0) {
            // The name is refreshed only when the lookup returns a non-blank name different from
            // the stored one.
            String shelfName = LookupStore.lookupText(context, fav.lastModified);
            if (!CommonUtils.isNullOrBlank(shelfName) && !shelfName.equals(fav.path)) {
                fav.path = shelfName;
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("pref_shelf_favourite_shelf_name_" + n, shelfName);
                ed.commit();
            }
        }
	}

	/**
	 * Indexes 0 to 3 are valid; the slot records its own index when first created.
	 */
	public static ItemState2 getFavouriteSlot(int favID) {
		if (favouriteShelves[favID] == null) {
			favouriteShelves[favID] = new ItemState2();
			favouriteShelves[favID].position = favID;
		}

		return favouriteShelves[favID];
	}

    /**
     * Resets the slot by storing zeros and empty strings through setFavourite.
     */
    public static void clearFavourite(Context context, int fav) {
		setFavourite(context, fav, 0, 0, "", 0, false, "");
	}

	private static void loadFieldLayout(SharedPreferences prefs) {

		for (int n = 0; n < fieldLayoutItems.length; n++) {
			fieldLayoutItems[n] = prefs.getInt("pref_field_layout_item_" + n, ShelfConstants.sizes[n]);
			fieldLayoutColumns[n] = prefs.getInt("pref_field_layout_item_column_" + n, 1);
		}
	}

	/**
	 * Loads per-shelf settings for id 0 plus every id returned by queryValues(1); the cursor and
	 * store are closed before any prefs are read.
	 */
	private static void syncShelves(Context context, SharedPreferences prefs) {

		AppLog.warn("INIT PREF", "sync shelves");

		LookupStore maintainer = new LookupStore(context);
		List<Long> ids = new ArrayList<Long>();
		ids.add(0L);

		Cursor c = maintainer.queryValues(1);

		int id_col = c.getColumnIndex("_id");
		for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
			ids.add(c.getLong(id_col));
		}
		c.close();
		maintainer.close();

		for (int n = 0; n < ids.size(); n++) {
			loadShelfSettings(prefs, ids.get(n));
		}

	}

	/**
	 * Never returns null: a missing id gets a new record that is cached.
	 */
	private static ItemRecord getShelfSettings(long shelfId) {
		ItemRecord record = (shelfSettingsCache.containsKey(shelfId)) ? shelfSettingsCache.get(shelfId) : null;
		if (record == null) {
			record = new ItemRecord(shelfId);
			shelfSettingsCache.put(shelfId, record);
		}
		return record;
	}

    /**
     * Returns true when the version message names a newer version, or any version in debug mode,
     * and the display counter has run down. For a new version number the counter resets to 0: the
     * first call then gets 4 and false, later calls give 3, 2, 1 and finally 0 with true, and
     * after that it shows again every 21 calls.
     */
    public static boolean isNewVersionAvailable(Context context) {

        String ver[] = PreferenceStore.getVersionMessageParts();
		int verNumber = 0;
		if (ver != null && ver.length > 0) {
			try { verNumber = Integer.parseInt(ver[0]); } catch (Exception e) { }
		}

        AppLog.verbose("settings", "new version check " + verNumber + "/" + AppInfo.appVersionCode);

		if (verNumber == 0) { return false; }
		if (verNumber <= AppInfo.appVersionCode && !AppInfo.debugMode) { return false; }

        SharedPreferences prefs = getPreferences(context);

		if (!prefs.getString("pref_new_version_msg_displayed_text", "").equalsIgnoreCase("" + verNumber)) {
            PreferenceStore.putIntPref(context, "pref_new_version_msg_displayed", 0);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("pref_new_version_msg_displayed_text", "" + verNumber);
			ed.apply();
		}

		// The repeat key is the second message part, or the version number when there is only one
		// part.
		int showCount = decrementCounter(context, prefs, "pref_new_version_msg_displayed", (ver.length >= 2 ? ver[1] : "" + verNumber));

		return (showCount <= 0);
	}

    /**
     * Loads and validates the stored slot first, then overwrites all six values, validates again
     * and writes them all back.
     */
    public static void setFavourite(Context context, int fav, int count, long shelfId, String shelfName, int qrtTable, boolean random, String title) {

        SharedPreferences prefs = getPreferences(context);
		ItemState2 shelf = loadFavourite(context, fav, prefs);

		shelf.count = count;
		shelf.lastModified = shelfId;
		shelf.path = shelfName;
		shelf.flags = qrtTable;
		shelf.name = title;
		shelf.dirty = random;

		validateFavourite(context, prefs, fav, shelf);

        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("pref_shelf_favourite_screen_" + fav, shelf.count);
        ed.putLong("pref_shelf_favourite_shelf_" + fav, shelf.lastModified);
        ed.putString("pref_shelf_favourite_shelf_name_" + fav, shelf.path);
        ed.putInt("pref_shelf_favourite_filter_" + fav, shelf.flags);
        ed.putString("pref_shelf_favourite_search_" + fav, shelf.name);
        ed.putBoolean("pref_shelf_favourite_random_" + fav, shelf.dirty);
        ed.commit();
	}

	/**
	 * A blank path becomes the default backups dir; the path gets a trailing separator and is
	 * normalised before being stored and handed to FileHelper.
	 */
	public static void setAltBackupPath(Context context, String newPath) {

		newPath = CommonUtils.isNullOrBlank(newPath) ? FileHelper.getBackupsDir() : newPath;
		newPath = newPath.trim();
		newPath = FileHelper.addTrailingSeparator(newPath);
		newPath = CommonUtils.buildPath(newPath, false);

        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.putString("pref_alt_backup_path", newPath);
        prefsEd.commit();

        FileHelper.backupOverride = newPath;

        FileHelper.initialize(context);
    }

	/**
	 * Index must be 0 to 4, the length of the layout arrays.
	 */
	public static void setFieldLayout(Context context, int index, int item, int column) {
		fieldLayoutItems[index] = item;
		fieldLayoutColumns[index] = column;
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("pref_field_layout_item_" + index, item);
		ed.putInt("pref_field_layout_item_column_" + index, column);
		ed.commit();
	}

	/**
	 * Applies stored buy rules to webLookupParsers. Rules are split on their line and part
	 * separators; blank lines and the "--INF--" header are skipped. A part list reads operation,
	 * link name, then definition: DEL removes the named entry, ADD and UPD replace it with the
	 * parsed definition.
	 */
	private static void applyBuyRules() {
        if (buyRules == null || buyRules.length() == 0) { return; }

        LinkEntry current;
        String lines[] = buyRules.split(Pattern.quote("[|-U-|]"));
		for (int q = 0; q < lines.length; q++) {
			current = null;
			if (lines[q].length() == 0 || lines[q].startsWith("--INF--")) { continue; }

            String parts[] = lines[q].split(Pattern.quote("[|-V-|]"));
			if (parts.length < 2) { continue; }

			if (parts[0].equalsIgnoreCase("VVV")) { parts[1].trim().toLowerCase(); }
            else {
                current = findLink(webLookupParsers, parts[1]);
                if (parts[0].equalsIgnoreCase("DEL")) {
                    if (current != null) { webLookupParsers.remove(current); }
                }
                else if ((parts[0].equalsIgnoreCase("ADD") || parts[0].equalsIgnoreCase("UPD")) && parts.length >= 3) {
                    // The old entry is removed first, so a definition that fails to parse leaves
                    // no entry under that name.
                    if (current != null) { webLookupParsers.remove(current); }
                    LinkEntry entry = new LinkEntry();
                    if (entry.parseLine(parts[2])) { webLookupParsers.add(entry); }
                }
            }
		}
	}

    /**
     * Saves the pref and updates the field together.
     */
    public static void setCustomExportFields(Context context, String fieldList) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pref_custom_export_fields", fieldList);
        ed.commit();

        customExportFields = fieldList;
    }

    /**
     * Builds the label for a field option from a resource template, replacing {tag}, {field} and
     * {value}. A negative option chooses the "no" form. Kind 3 columns, and column 21 with an
     * empty value, use the tag templates; other columns use opt_field when negative or a value is
     * given, else opt_field_only. Options 0 and -2147483647, or a disabled column, give "".
     */
    public static String buildOptionLabel(Context context, int actualOption, String nameValue) {

        if (actualOption != 0 && actualOption != -2147483647) {
            ItemState col = getColumn(actualOption);

            if (col.enabled && col.power != 0) {

                boolean useTag = (col.kind == 3)
                        || (col.power == 21 && nameValue.length() == 0);

                String optionString = ResourceText.getString(context, R.string.opt_field_only);
                optionString = (useTag) ? (actualOption < 0) ? ResourceText.getString(context, R.string.opt_tagno) : ResourceText.getString(context, R.string.opt_tagyes)
                        : (actualOption < 0 || nameValue.length() > 0) ? ResourceText.getString(context, R.string.opt_field) : optionString;

                return (optionString.replace("{tag}", col.label)
                        .replace("{field}", col.label)
                        .replace("{value}", (nameValue.length() == 0 && !useTag) ? ResourceText.getString(context, R.string.txt_empty) : nameValue));

            }
        }

        return "";
    }

    /**
     * Case-insensitive match on codeText; returns the first index or -1.
     */
    public static int indexOfLink(List<LinkEntry> parsers, String domain) {
		for (int n = 0; n < parsers.size(); n++) {
			if (parsers.get(n).codeText.equalsIgnoreCase(domain)) { return n; }
		}
		return (-1);
	}

	/**
	 * Passes no editor, so saveFieldList opens its own when it writes.
	 */
	public static void loadColumnsFrom(SharedPreferences prefs, String newOrder) {
		updateEditFields(prefs, null, newOrder);
	}

	private static void loadEditFieldsOrder(SharedPreferences prefs, SharedPreferences.Editor ed) {

        String order = prefs.getString("pref_edit_fields_order", "");
		updateEditFields(prefs, ed, order);
	}

	/**
	 * With a shelf id of zero or more and per-shelf sorting on, only that shelf's sort is stored
	 * and no change is notified. Otherwise the global sort is stored and observers of the item URI
	 * are notified so lists requery.
	 */
	public static void setShelfSort(Context context, int sort, long shelf, String custom) {

        SharedPreferences prefs = getPreferences(context);
		if (shelf >= 0 && useShelfSort) {
            setShelfSortCustom(context, shelf, sort, custom);
			return;
		}

        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("pref_sort_item", sort);
        ed.putString("pref_sort_item_custom", custom);
        ed.commit();

        sortItem = sort;
		sortItemCustom = custom;

        Uri shelvesUri = ShelfContentProvider.itemUri;
        context.getContentResolver().notifyChange(shelvesUri, null);
	}

	/**
	 * Turns a sort code into a comma list of field ids, a trailing "-" meaning descending, ending
	 * with title field 2. -98 gives "15,4,2", 1 gives "1,10,2", 6 gives "6-,2" and 22 gives
	 * "22,2". -99 returns "-99" alone, and -97 returns the custom text unchanged, or "2" when it
	 * is empty.
	 */
	public static String buildSortClause(int colSort, String customSort) {
		String defaultSort = "";

		switch (colSort) {
		case -99: return ("-99");    // series, item index
		case -98: defaultSort = "15,4"; break;  // contributor, date released
		case -97: if (customSort.length() > 0) { return (customSort); } break;
		case 1: defaultSort = "1,10"; break;                               // shelf, series
		case 10: defaultSort = "10"; break;                                // series
		case 22: defaultSort = "22"; break;                                // sequence
		default: defaultSort = "" + colSort + ((colSort == 6) ? "-" : ""); break;  // rating sorts descending
		}

		if (defaultSort.length() > 0) { defaultSort += ","; }
		defaultSort += "2";

		return (defaultSort);
	}

	/**
	 * Resets the SortBuilder's sort state, then appends one sort part per field id in the clause.
	 * Entries that fail to parse and ids already sorted are skipped. For "6-,2" the result is
	 * "sort_1 desc" followed by the title part, with matching "AS sort_N" columns added to
	 * selectColumns.
	 */
	public static String buildSortOrder(SortBuilder result, int colSort, String customSort) {
		String orderBy = "";
		String colName;

		// build a cursor sort clause
		String colSortAdd = buildSortClause(colSort, customSort);

		colSortAdd = (colSortAdd.length() == 0) ? "2" : colSortAdd;

		result.sortColumns = colSortAdd.split(",");
		result.sortedColumns = new ArrayList<Integer>();
		result.aliasCount = 0;

		for (int q = 0; q < result.sortColumns.length; q++) {
			boolean reverseOrder = false;

			colName = result.sortColumns[q];
			try {
				reverseOrder = colName.endsWith("-");

				if (colName.endsWith("-")) { colName = colName.substring(0, colName.length() - 1); }
				colSort = Integer.parseInt(colName);
			} catch (Exception ex) {
				AppLog.verbose("SORT", "unrecognised sort col: " + colName);
				continue;
			}

			// sort rule already done
			if (result.sortedColumns.contains(colSort)) { continue; }

			orderBy += buildSortPart(result, colSort, reverseOrder);
		}

		// Every part starts with a comma from addSortAlias, so only the leading one is removed.
		orderBy = orderBy.startsWith(",") ? orderBy.substring(1) : orderBy;
		return (orderBy);
	}

	/**
	 * Adds the joins and aliased select columns for one sort field and returns its ORDER BY
	 * fragment. Join names come from joinTemplate with "#" replaced by the field id and "$" by "0"
	 * if that join is already registered, else "1". -98 sorts by contributor then release date,
	 * -99 by series or title, series position, then title, and 22 by numeric sequence.
	 */
	private static String buildSortPart(SortBuilder result, int colSort, boolean reverseOrder) {
		String joinName;
		ItemState searchCol;
		String colName;
		String orderBy = "";
		String colCast = "";

		String sortRule = (reverseOrder ? " desc" : "");

		switch (colSort) {
        case -98:
			result.sortedColumns.add(colSort);
			colCast = "" + 15;
			joinName = result.joinTemplate.replace("#", colCast).replace("$", "0");
			joinName = result.joins.contains(joinName) ? joinName : result.joinTemplate.replace("#", colCast).replace("$", "1");
			if (!result.joins.contains(joinName)) {
				result.joins.add(joinName);
				if (!result.leftJoins.contains(joinName)) { result.leftJoins.add(joinName); }
			}

			result.sortedColumns.add(15);
			orderBy += addSortAlias(result, result.leftJoinPrefix + joinName + ".value_text", sortRule, "sort_");

			colCast = "" + 4;
			joinName = result.joinTemplate.replace("#", colCast).replace("$", "0");
			joinName = result.joins.contains(joinName) ? joinName : result.joinTemplate.replace("#", colCast).replace("$", "1");
			if (!result.joins.contains(joinName)) {
				result.joins.add(joinName);
			}

			result.sortedColumns.add(4);
			orderBy += addSortAlias(result, result.joinPrefix + joinName + ".value_text", sortRule, "sort_");
			break;

		case -99: // series & position
            result.sortedColumns.add(colSort);

			result.sortedColumns.add(10);
			colCast = "" + 10;
			joinName = result.joinTemplate.replace("#", colCast).replace("$", "0");
			joinName = result.joins.contains(joinName) ? joinName : result.joinTemplate.replace("#", colCast).replace("$", "1");
			if (!result.joins.contains(joinName)) {
				result.joins.add(joinName);
				if (!result.leftJoins.contains(joinName)) { result.leftJoins.add(joinName); }
			}

			result.sortedColumns.add(2);
			colCast = "" + 2;
			joinName = result.joinTemplate.replace("#", colCast).replace("$", "0");
			joinName = result.joins.contains(joinName) ? joinName : result.joinTemplate.replace("#", colCast).replace("$", "1");
			if (!result.joins.contains(joinName)) { result.joins.add(joinName); }

			// Series text falls back to the title when an item has no series, with leading
			// articles removed so both sort alike.
			colName = "IFNULL(" + result.leftJoinPrefix + result.joinTemplate.replace("#", "10").replace("$", "1") + ".value_text," + result.joinPrefix + result.joinTemplate.replace("#", "2").replace("$", "1") + ".value_text)";
			orderBy = addSortAlias(result, wrapRemoveArticles(colName), sortRule, "sort_");

			// Missing, zero or empty series positions sort as 0.
			colName = buildNullSortCase(result.joinPrefix + result.joinTemplate.replace("#", "10").replace("$", "1") + ".value_numeric", "0", "0");

			orderBy += addSortAlias(result, colName, sortRule,  "sort_");
			orderBy += addSortAlias(result, wrapRemoveArticles(
				result.joinPrefix + result.joinTemplate.replace("#", "2").replace("$", "1") + ".value_text"), sortRule, "sort_");
			break;

		case 22:

			result.sortedColumns.add(22);
			result.sortedColumns.add(22);

			colCast = "" + 22;
			joinName = result.joinTemplate.replace("#", colCast).replace("$", "0");
			joinName = result.joins.contains(joinName) ? joinName : result.joinTemplate.replace("#", colCast).replace("$", "1");
			if (!result.joins.contains(joinName)) { result.joins.add(joinName); }

			orderBy = addSortAlias(result, buildNullSortCase(result.joinPrefix + joinName + ".value_numeric", "0", "0"), sortRule, "sort_");
			break;

		default:
			if (columnMap.containsKey(colSort)) {

				searchCol = columnMap.get(colSort);

				colCast = "" + searchCol.power;
				joinName = result.joinTemplate.replace("#", colCast).replace("$", "0");
				joinName = result.joins.contains(joinName) ? joinName : result.joinTemplate.replace("#", colCast).replace("$", "1");

				// The column kind picks the sort value: kinds 2, 3 and 7 sort numerically; 14 and
				// 22 by text then number; 21 by text through a left join; 1, 5, 11, 12 and 13 by
				// text. Other kinds add nothing.
				switch (searchCol.kind) {
				case 2:
				case 3:
				case 7:
					if (!result.joins.contains(joinName)) { result.joins.add(joinName); }
					orderBy += addSortAlias(result, (result.joinPrefix + joinName + ".value_numeric"), sortRule, "sort_");
					break;
				case 14:
                    if (!result.joins.contains(joinName)) { result.joins.add(joinName); }
                    orderBy += addSortAlias(result, (result.joinPrefix + joinName + ".value_text"), sortRule, "sort_");
                    colName = buildNullSortCase(result.joinPrefix + joinName + ".value_numeric", "'0'", "'0'");
					orderBy += addSortAlias(result, colName, sortRule, "sort_");
					break;

				case 22:
					if (!result.leftJoins.contains(joinName)) { result.leftJoins.add(joinName); }
					orderBy += addSortAlias(result, (result.leftJoinPrefix + joinName + ".value_text"), sortRule, "sort_");

                    colName = buildNullSortCase(result.joinPrefix + joinName + ".value_numeric", "'0'", "'0'");
					orderBy += addSortAlias(result, colName, sortRule, "sort_");
					break;

				case 21:
					if (!result.leftJoins.contains(joinName)) { result.leftJoins.add(joinName); }
					orderBy += addSortAlias(result, (result.leftJoinPrefix + joinName + ".value_text"), sortRule, "sort_");
					break;

				case 1:
                case 5:
                case 11:
                case 12:
                case 13:
                    if (!result.joins.contains(joinName)) { result.joins.add(joinName); }
                    orderBy += addSortAlias(result, (result.joinPrefix + joinName + ".value_text"), sortRule, "sort_");
                    break;
                default:
					break;
				}

				// A column is recorded as sorted only when it produced a sort part.
				if (orderBy.length() > 0) {
					result.sortedColumns.add(colSort);
					break;
				}
			}
			break;
		}

		return (orderBy);
	}
	/**
	 * Registers "sql AS prefixN" in selectColumns with a counter that runs across the whole sort,
	 * and returns ",prefixN" plus " desc" when descending.
	 */
	private static String addSortAlias(SortBuilder result, String sql, String sortRule, String prefix) {
		result.aliasCount++;
		String sortAlias = prefix + result.aliasCount;
		result.selectColumns.add(sql + " AS " + sortAlias);
		sortAlias = "," + sortAlias + sortRule;
		return (sortAlias);
	}

	/**
	 * Produces a CASE that maps null, the compare value and empty text to the default. With
	 * compare and default "0", a null sequence sorts as 0 beside real zeros.
	 */
	private static String buildNullSortCase(String sortColumn, String compareText, String defaultValue) {
		return ("(CASE" 
				+ " WHEN IFNULL(" + sortColumn + "," + compareText + ") = " + compareText + " THEN " + defaultValue 
				+ " WHEN " + sortColumn + "=\'\' THEN " + defaultValue 
				+ " ELSE " + sortColumn + " END)");
	}
	/**
	 * Shelves without stored prefs get sort order 0, empty custom text and view state -2.
	 */
	private static void loadShelfSettings(SharedPreferences prefs, long shelfId) {
		ItemRecord shelfSettings = getShelfSettings(shelfId);
		shelfSettings.sortOrder = prefs.getInt("pref_shelf_sort_" + shelfId, 0);
		shelfSettings.label = prefs.getString("pref_shelf_sort_custom_" + shelfId, "");
		shelfSettings.state = prefs.getInt("pref_shelf_view_" + shelfId, -2);
	}

	/**
	 * Updates the cached record and the prefs together.
	 */
	public static void setShelfSortCustom(Context context, long shelfId, int colSort, String text) {

		ItemRecord shelfSettings = getShelfSettings(shelfId);
		shelfSettings.sortOrder = colSort;
		shelfSettings.label = text;

        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("pref_shelf_sort_" + shelfId, colSort);
        ed.putString("pref_shelf_sort_custom_" + shelfId, text);
        ed.commit();
	}

	public static void setShelfViewMode(Context context, long shelfId, int viewMode) {

		ItemRecord shelfSettings = getShelfSettings(shelfId);
		shelfSettings.state = viewMode;

        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("pref_shelf_view_" + shelfId, viewMode);
        ed.commit();
	}

	/**
	 * Returns the shelf's view when its state is 0 or more and per-shelf settings are on,
	 * otherwise gridSize.
	 */
	public static int getShelfViewMode(long shelfId) {

		if (useShelfSort) {
			ItemRecord shelfSettings = getShelfSettings(shelfId);
			if (shelfSettings != null && shelfSettings.state >= 0) {
				return shelfSettings.state;
			}
		}

		return gridSize;
	}

    /**
     * Steps a persistent display counter and returns the new value; the caller shows its message
     * when it reaches 0. A positive count drops by one. At 0 or below the count becomes 20 when
     * the stored repeat key equals ver; otherwise it becomes 4 and ver is stored as the new repeat
     * key.
     */
    private static int decrementCounter(Context context, SharedPreferences prefs, String key, String ver) {

        SharedPreferences.Editor ed = prefs.edit();

		int showCount = prefs.getInt(key, 0);
		if (showCount > 0) { showCount--; }
        else if( prefs.getString(key + "_REPEAT", "").equalsIgnoreCase(ver)) { showCount = 20; }
        else {
			showCount = 4;
			ed.putString(key + "_REPEAT", ver);
		}

		AppLog.verbose("settings", "decreased " + key + " to " + showCount);

		ed.putInt(key, showCount);
		ed.commit();

		return(showCount);
	}

    /**
     * Returns a dialog for the stored info message when its display counter reaches 0, otherwise
     * null. A message whose encoded text differs from the last stored one resets the counter, so a
     * new message first appears on its fifth check.
     */
    public static AlertDialog buildInfoDialog(final Context context) {

        String message = CloudSync.getStoredMessage();
        if (message.isEmpty()) { return null; }

        SharedPreferences prefs = getPreferences(context);
        String encMessage = AdIdCodec.encode(message);

        if (!encMessage.equalsIgnoreCase(prefs.getString("pref_info_msg_displayed_text", ""))) {

            PreferenceStore.putIntPref(context, "pref_info_msg_displayed", 0);

            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("pref_info_msg_displayed_text", encMessage);
            ed.apply();
        }

        int showCount = decrementCounter(context, prefs, "pref_info_msg_displayed", AdManager.remoteVersion);
        if (showCount > 0) {return null; }

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

		final DialogInterface.OnClickListener buttonListener2 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Setting the counter to Integer.MAX_VALUE means each later check only decrements
				// it, so the message does not reach 0 again in practice.
				PreferenceStore.putIntPref(context, "pref_info_msg_displayed", Integer.MAX_VALUE);
				dialog.dismiss();
			}
		};

		int color = 0;

        return (UiHelper.showAlertDialog(context,
            ResourceText.getString(context, R.string.app_name),
            message,
            color,
            ResourceText.getString(context, R.string.ok),
				ResourceText.getString(context, R.string.dlg_prompt_not_ask),
				null,
            buttonListener,
				buttonListener2,
				null));
	}

	/**
	 * Loads both rule prefs through loadSanitizedPref, then forces the parser lists to be rebuilt.
	 */
	public static void loadLinkRulesPrefs(SharedPreferences prefs) {
		codeLookupRules = loadSanitizedPref(prefs, "pref_code_lookup_uri");
		buyRules = loadSanitizedPref(prefs, "pref_item_buy_uri");

		initLinks(true, null);
	}

	/**
	 * Returns the stored rule text, decoded when it carries the codec prefix. Text that is
	 * non-empty but shorter than 10 characters or lacks the "--INF--" header is rejected, its pref
	 * is cleared and "" is returned. The accepted value is then saved back in encoded form.
	 */
	public static String loadSanitizedPref(SharedPreferences prefs, String key) {

		String newText = "";

		String testText = AdIdCodec.decodeIfPrefixed(prefs.getString(key, ""));

		if ((testText.length() < 10 || !testText.startsWith("--INF--")) && !testText.isEmpty()) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(key, newText);
			ed.commit();
		}
		else { newText = testText; }

		// set to encoded value
		PreferenceStore.saveEncodedPref(prefs, key, newText);

		return newText;
	}

	/**
	 * Rebuilds codeLookupParsers from the built-in source config, omitting entries marked
	 * deleteOnPc, then applies the code lookup rules. Entries in parsers replace same-named
	 * entries in place, or only remove them when marked deleteOnPc; names not already present are
	 * ignored. webLookupParsers is then rebuilt and the buy rules applied.
	 */
	public static void initLinks(boolean forceConfig, List<LinkEntry> parsers) {

		// Without force, nothing is rebuilt while both lists already hold entries.
		if (codeLookupParsers.size() > 0 && webLookupParsers.size() > 0 && !forceConfig) { return; }

		AppLog.warn("INIT PREF", "initialize links " + forceConfig);

		codeLookupParsers.clear();
		webLookupParsers.clear();

		String defaultLines[] = ShelfSourceConfig.buildSourceConfig().split(Pattern.quote("[|-X-|]"));
		if (defaultLines.length > 0) {
			LinkEntry current;
			for (int q = 0; q < defaultLines.length; q++) {
				current = new LinkEntry();
				if (current.parseLine(defaultLines[q]) && !current.deleteOnPc) { codeLookupParsers.add(current); }
			}
		}
		AppLog.verbose("INIT PREF", "code lookup init * " + codeLookupParsers.size());

		parseCodeLookupRules();

		if (parsers != null) {
			LinkEntry current;
			// Iterates over a copy so the caller's list is not walked while codeLookupParsers
			// changes.
			List<LinkEntry> clone = new ArrayList<LinkEntry>();
			clone.addAll(parsers);

			for (int u = 0; u < clone.size(); u++) {
				current = clone.get(u);
				int position = indexOfLink(codeLookupParsers, current.codeText);
				if (position >= 0)  {
					codeLookupParsers.remove(position);
					if (!current.deleteOnPc) { codeLookupParsers.add(position, current); }
				}
			}
		}

		defaultLines = SearchSources.getSearchUrlTemplates().split(Pattern.quote("[|-X-|]"));
		if (defaultLines.length > 0) {
			LinkEntry current;
			for (int q = 0; q < defaultLines.length; q++) {
				current = new LinkEntry();
				if (current.parseLine(defaultLines[q])) { webLookupParsers.add(current); }
			}
		}
		AppLog.verbose("INIT PREF", "web lookup init * " + webLookupParsers.size());
		applyBuyRules();
	}

    /**
     * Applies stored code lookup rules to codeLookupParsers. VVV sets lookupLanguage, WWW enables
     * or disables ShelfSourceConfig, WAG sets the web user agent and CLR clears all parsers,
     * built-ins included. Other operations name an entry: ADD creates one only if absent, DEL
     * removes it, and UPD edits one of its fields.
     */
    private static void parseCodeLookupRules() {

        if (codeLookupRules == null || codeLookupRules.length() == 0) { return; }

        LinkEntry current;
        String lines[] = codeLookupRules.split(Pattern.quote("[|-U-|]"));
		List<String> updated = new ArrayList<String>();

		for (int q = 0; q < lines.length; q++) {
			current = null;
			if (lines[q].length() == 0 || lines[q].startsWith("--INF--")) { continue; }

            String parts[] = lines[q].split(Pattern.quote("[|-V-|]"));
			if (parts.length < 2) { continue; }

			if (parts[0].equalsIgnoreCase("VVV")) { lookupLanguage = parts[1].trim().toLowerCase(); }
            else if (parts[0].equalsIgnoreCase("WWW")) {
                // Any value starting with "t" or "1", after trimming and lowercasing, counts as
                // true.
                ShelfSourceConfig.enabled = (parts[1].trim().toLowerCase().startsWith("t") || parts[1].trim().toLowerCase().startsWith("1"));
            }
            else if (parts[0].equalsIgnoreCase("WAG")) {
                WebClient.setCustomUserAgent(parts[1].trim());
            }
			else if (parts[0].equalsIgnoreCase("CLR")) {
				AppLog.verbose("SETTINGS", "clear parsers");
				codeLookupParsers.clear();
			}
            else {
                current = findLink(codeLookupParsers, parts[1]);
                if (current == null) {
                    // An unknown name is skipped unless it is an ADD with a definition that
                    // parses; an entry named "4_ggbooks" is refused.
                    if (!parts[0].equalsIgnoreCase("ADD") || parts.length < 3) { continue; }
                    else {
                        current = new LinkEntry();
                        if (!current.parseLine(parts[2])) { continue; }
                        else if (current.codeText.equalsIgnoreCase("4_ggbooks")) { continue; }
                        else { codeLookupParsers.add(current); }
                    }
                }
                else if (parts[0].equalsIgnoreCase("ADD")) { continue; }

                if (parts[0].equalsIgnoreCase("DEL")) { codeLookupParsers.remove(current); }
                else if (parts[0].equalsIgnoreCase("UPD") && parts.length >= 5) {

                    String fieldType = parts[2];
                    String fieldIndex = parts[3];

                    int extraIndex = -1;

                    SearchTerm newField = new SearchTerm();
                    newField.parse(parts[4]);

                    // UPD parts are type, index and value: T sets the title, M sets a main field
                    // chosen by the index, B sets an extra and F sets a tag field.
                    if (fieldType.equalsIgnoreCase("T")) { current.title = parts[4]; }
                    else if (fieldType.equalsIgnoreCase("M")) {

                        if (fieldIndex.equalsIgnoreCase("FLAG")) {
                            if (parts[4].length() > 0) {
                                current.template = parts[4];
                                current.refresh();
                            }
                        }
                        else if (fieldIndex.equalsIgnoreCase("ROOT")) {
                            if (newField.text.length() > 0) {
                                current.values = new String[]{newField.text};
                            }
                        }
                        else if (fieldIndex.equalsIgnoreCase("SEARCH"))
                        { current.layout.label = newField; }
                        else if (fieldIndex.equalsIgnoreCase("5"))
                        { current.layout.code = newField; }
                        else if (fieldIndex.equalsIgnoreCase("17"))
                        { current.layout.summary = newField; }
                        else if (fieldIndex.equalsIgnoreCase("2"))
                        { current.layout.category = newField; }

                    }
                    else if (fieldType.equalsIgnoreCase("B")) {

                        try { extraIndex = Integer.parseInt(fieldIndex); } catch (Exception e) { }
                        // An index outside the extras array, or one that isn't a number, appends
                        // the term as a new extra.
                        if (extraIndex >= 0 && extraIndex < current.layout.extras.length) {
                            current.layout.extras[extraIndex] = newField;
                        } else {
                            int totalCount = current.layout.extras.length + 1;
                            SearchTerm[] backups = new SearchTerm[totalCount];
                            for (int k = 0; k < current.layout.extras.length; k++) {
                                backups[k] = current.layout.extras[k];
                            }
                            current.layout.extras = backups;
                            current.layout.extras[current.layout.extras.length - 1] = newField;
                        }
                    }
                    else if (fieldType.equalsIgnoreCase("F")) {
                        // Tag matches are tracked per entry in updated, so repeated rules for the
                        // same kind fill successive tags: with two tags of kind 12, the first rule
                        // replaces tag 0, the second tag 1 and a third appends a new tag.
                        String group = current.codeText + ".";
                        for (int k = 0; k < current.layout.tags.length; k++) {
                            if (!updated.contains(group + k)
                                    && fieldIndex.equalsIgnoreCase("" + current.layout.tags[k].kind)) {
                                extraIndex = k;
                                break;
                            }
                        }

                        if (extraIndex >= 0) {
                            current.layout.tags[extraIndex] = newField;
                            updated.add(group + extraIndex);
                        } else {
                            int totalCount = current.layout.tags.length + 1;
                            SearchTerm[] backups = new SearchTerm[totalCount];
                            for (int k = 0; k < current.layout.tags.length; k++) {
                                backups[k] = current.layout.tags[k];
                            }
                            current.layout.tags = backups;
                            current.layout.tags[current.layout.tags.length - 1] = newField;
                            updated.add(group + (current.layout.tags.length - 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * Case-insensitive match on codeText; returns the first match or null.
     */
    public static LinkEntry findLink(List<LinkEntry> sources, String linkName) {
		LinkEntry found;
		for (int n = 0; n < sources.size(); n++) {
			found = sources.get(n);
			if (found.codeText.equalsIgnoreCase(linkName)) { return found; }
		}
		return null;
	}

	/**
	 * Merges the requested order with the column list and stores it as the edit-field order. Known
	 * ids from newOrder come first, or from the column list when newOrder is empty, then unlisted
	 * ids from the column list, then any remaining ids from columnIdStrings. With newOrder
	 * "15,2,999" and column list "2,10,15" the result is "15,2,10".
	 */
	private static void updateEditFields(SharedPreferences prefs, SharedPreferences.Editor ed, String newOrder) {
		newOrder = (newOrder == null) ? "" : newOrder;

        String curOrder = prefs.getString("pref_column_list", ShelfConstants.orderString);
		ArrayList<String> curEntries = CommonUtils.splitCsvToList((newOrder == null || newOrder.length() == 0) ? curOrder : newOrder);
		ArrayList<String> colIds = CommonUtils.splitCsvToList(curOrder);
		ArrayList<String> updatedIds = new ArrayList<String>();

		for (int n = 0; n < curEntries.size(); n++) {
			if (isColumnInListNamed(curEntries.get(n))) { updatedIds.add(curEntries.get(n)); }
		}
		for (int n = 0; n < colIds.size(); n++) {
			if (updatedIds.contains(colIds.get(n))) { continue; }
			updatedIds.add(colIds.get(n));
		}
		for (int n = 0; n < columnIdStrings.length; n++) {
			if (updatedIds.contains(columnIdStrings[n])) { continue; }
			updatedIds.add(columnIdStrings[n]);
		}

        colIds = updatedIds;

        String updatedOrder = saveFieldList(prefs, "pref_edit_fields_order", ed, newOrder, colIds);
		editFieldOrder = CommonUtils.splitCsv(updatedOrder);
	}

	/**
	 * Joins the ids with commas and writes them only when the result is non-empty and differs from
	 * curValue, ignoring case; the joined string is returned either way. A null editor is replaced
	 * by a new one, and the commit also flushes anything else queued on a passed editor.
	 */
	private static String saveFieldList(SharedPreferences prefs, String prefKeyName, SharedPreferences.Editor ed, String curValue, ArrayList<String> colIds) {

		String updateValue = "";

		for (int n = 0; n < colIds.size(); n++) {
			updateValue += (n == 0) ? "" : "" + ","; 
			updateValue += colIds.get(n); 
		}
		if (updateValue.length() > 0 && !updateValue.equalsIgnoreCase(curValue)) {
			ed = (ed == null) ? prefs.edit() : ed;
			ed.putString(prefKeyName, updateValue);
			AppLog.warn("Settings", "Updated field list " + prefKeyName + ": " + updateValue + " ("+ curValue + ")");
			ed.commit();

		}

		return updateValue;
	}
}
