/*
 * Keeps app settings in static fields backed by the SharedPreferences from AppInfo.getPreferences.
 * loadSettings copies stored values into the fields, and the put and save helpers write back with
 * a synchronous commit. The license checks combine billing feature flags with the stored advanced
 * key. It also derives linked shelf types from the shelf type and stores ad ids in an encoded form
 * through AdIdCodec.
 */
package com.evvinia.lib.centraldata;

import android.content.Context;
import android.content.SharedPreferences;

import app.billing.AdIdCodec;
import app.billing.AdManager;
import app.billing.BillingFacade;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.ResourceText;

import java.util.ArrayList;
import java.util.UUID;

public class PreferenceStore {

    public static String shelfName = "";
    public static String versionMessage = "";
    public static String cachedAdIds = "";
    public static String lastUserToken = "";
    public static String lastError = "";
    public static String lastSyncTime = "";

    public static int pendingCount = 0;
    public static int maxRetries = 0;
    public static int shelfCount = 0;

    public static int maxListSize = 500;

    public static String instanceId = "";
    public static String advancedKey = "";
    public static String version = "";

    public static boolean keepScreenOn = false;
    public static int dateFormat = 0;

    public static int shelfType = 0;

    /**
     * Rebuilt by setShelfType; it holds the shelf type followed by at most one linked type.
     */
    public static ArrayList<Integer> linkedShelfTypes = new ArrayList<Integer>();

    public static String onlineHelpFolder = "shelfhelp";
    private static boolean proMode = false;

    /**
     * Licensed means billing feature 3 is positive or the advanced key matches its stored check
     * value.
     */
    public static boolean isLicensed() {
        return (hasFullLicense() || isAdvancedKeyValid());
    }

    /**
     * Each call commits separately; the not-ask flags reset to 0, while the two message markers
     * get 1 and 2.
     */
    public static void setDefaultPreferences(Context context) {
        PreferenceStore.putIntPref(context, "pref_not_ask_saf_backups", 0);
        PreferenceStore.putIntPref(context, "pref_not_ask_saf_export", 0);
        PreferenceStore.putIntPref(context, "pref_not_ask_saf_import", 0);
        PreferenceStore.putIntPref(context, "pref_not_ask_saf_import_images", 0);
        PreferenceStore.putIntPref(context, "pref_not_ask_saf_select_image", 0);
        PreferenceStore.putIntPref(context, "pref_not_ask_saf_internal", 0);
        PreferenceStore.putIntPref(context, "pref_not_ask_saf_sd", 0);
        PreferenceStore.putIntPref(context, "pref_not_ask_adverts_iap", 0);
        PreferenceStore.putIntPref(context, "pref_new_version_msg_displayed", 1);
        PreferenceStore.putIntPref(context, "pref_info_msg_displayed", 2);
    }

    /**
     * Valid only when both fields are non-empty and version equals
     * CloudSync.hashSha1(advancedKey); loadSettings fills them from pref_advanced_key and pref_v.
     */
    public static boolean isAdvancedKeyValid() {
        if (advancedKey != null && advancedKey.length() > 0 && version != null && version.equals(CloudSync.hashSha1(advancedKey)))
            return true;
        return false;
    }

    public static boolean hasFullLicense() {
        return (BillingFacade.checkFeature(3) > 0);
    }

    /**
     * Entitled is wider than licensed: billing feature 1 alone is enough.
     */
    public static boolean isEntitled() {
        return (isLicensed() || BillingFacade.checkFeature(1) > 0);
    }

    /**
     * Only stages the writes, so the caller must commit; the static fields keep their values until
     * loadSettings runs again.
     */
    public static void clearAdvancedSettings(SharedPreferences.Editor editor) {
        editor.putString("pref_advanced_key", "");
        editor.putString("pref_v", "");
        editor.putBoolean("pref_keep_screen_on", false);
        editor.putInt("pref_date_format", 0);
    }

    public static void init(Context context) {
        // Once true, proMode stays true across later calls.
        proMode = proMode || (context.getResources().getInteger(R.integer.pro_mode) == 1);

        context.getApplicationContext();
        onlineHelpFolder = ResourceText.getString(context, R.string.online_help_folder);

        // The resource shelf type applies only while none is set, so a type already set by
        // setShelfType is kept.
        if (PreferenceStore.shelfType == 0)
            PreferenceStore.setShelfType(context.getResources().getInteger(R.integer.shelf_type));

        BarcodeScanner.init(context);
    }

    public static void putIntPref(Context context, String name, int value) {
        SharedPreferences preferences = AppInfo.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    /**
     * A missing key reads as 0.
     */
    public static int getIntPref(Context context, String name) {
        SharedPreferences preferences = AppInfo.getPreferences(context);
        return preferences.getInt(name, 0);
    }

    // splits the new version message on '^'
    public static String[] getVersionMessageParts() {
        String newVersionMsg = AdManager.newText;
        AppLog.verbose("Version", "Pref ver msg =" + newVersionMsg);
        return CommonUtils.splitToArray(newVersionMsg, "^");
    }

    /**
     * Returns the decoded ids. The saveEncodedPref call rewrites the stored value in encoded form
     * if it differs, so a plain stored value gets saved encoded on first read.
     */
    public static String getAdIds(Context context) {
        SharedPreferences preferences = AppInfo.getPreferences(context);
        String ids = preferences.getString("pref_ai", "");
        ids = AdIdCodec.decodeIfPrefixed(ids);

        saveEncodedPref(preferences, "pref_ai", ids);
        AppLog.verbose("Ads", "Pref Ids=" + ids);
        return ids;
    }

    public static void loadSettings(SharedPreferences preferences) {
        advancedKey = preferences.getString("pref_advanced_key", "");
        version = preferences.getString("pref_v", "");
        instanceId = preferences.getString("pref_instance_id", "");
        // Must follow the read of pref_instance_id, because it creates and saves a new id only
        // when none was stored.
        getOrCreateInstanceId(preferences);

        keepScreenOn = preferences.getBoolean("pref_keep_screen_on", false);
        dateFormat = preferences.getInt("pref_date_format", 0);
    }

    public static void saveAdIds(Context context, SharedPreferences preferences, String adIds) {
        if (adIds == null)
            return;
        adIds = AdIdCodec.encodeWithPrefix(adIds);
        // Compares ignoring case and writes only on a change; null ids are ignored.
        if (!preferences.getString("pref_ai", "").equalsIgnoreCase(adIds)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_ai", adIds);
            editor.commit();
        }
    }

    public static void saveSettingsFile(Context context, SharedPreferences preferences, String value) {
        if (value == null || value.length() == 0)
            return;

        // Compared with the raw stored name, since force is false, ignoring case, so an equal name
        // causes no write.
        if (value.equalsIgnoreCase(getSettingsFile(context, preferences, false)))
            return;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_settings_file", value);
        editor.commit();
    }

    /**
     * An empty id is replaced by a random UUID string and committed, so later calls return the
     * same id.
     */
    public static String getOrCreateInstanceId(SharedPreferences preferences) {
        if (instanceId == null || instanceId.length() == 0) {
            instanceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_instance_id", instanceId);
            editor.commit();
        }
        return instanceId;
    }

    public static void setShelfType(int value) {
        shelfType = value;
        linkedShelfTypes.clear();
        linkedShelfTypes.add(shelfType);
        // Each type links to one partner: 1 to 4, 2 to 1, 3 to 5, 4 to 1, 5 to 2; other types link
        // to nothing. For example, setShelfType(3) leaves the list as [3, 5].
        if (shelfType == 3)
            linkedShelfTypes.add(5);
        if (shelfType == 2)
            linkedShelfTypes.add(1);
        if (shelfType == 4)
            linkedShelfTypes.add(1);
        if (shelfType == 5)
            linkedShelfTypes.add(2);
        if (shelfType == 1)
            linkedShelfTypes.add(4);

        AppLog.warn("Init", "updating shelf type: " + shelfType + ", " + linkedShelfTypes);
    }

    public static String getSettingsFile(Context context, SharedPreferences preferences, boolean force) {
        String settingsFile = preferences.getString("pref_settings_file", "");
        // With force set and nothing stored, it falls back to the package name plus
        // "_preferences", e.g. "com.example.shelf_preferences", without saving it.
        if (settingsFile.length() == 0 && force)
            settingsFile = AppInfo.packageName + "_preferences";
        return settingsFile;
    }


    public static void saveEncodedPref(SharedPreferences preferences, String prefKey, String newValue) {

        if (preferences == null ||
                prefKey == null ||
                newValue == null ||
                prefKey.isEmpty())
            return;

        String value = preferences.getString(prefKey, "");
        // Nothing is written when both the stored and the new value are empty.
        if (value.isEmpty() && newValue.isEmpty()) {
            return;
        }

        // Decoding first means an already-encoded value is not encoded twice; the exact,
        // case-sensitive comparison then skips writes that change nothing.
        newValue = AdIdCodec.decodeIfPrefixed(newValue);
        newValue = AdIdCodec.encodeWithPrefix(newValue);
        if (!newValue.equals(value)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefKey, newValue);
            editor.commit();
        }
    }
}
