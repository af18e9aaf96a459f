package com.evvinia.lib.shelfapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import app.billing.Product2;
import app.saf.SafStorage;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;
import java.util.HashMap;

// Preferences activity: placeholder text in summaries and titles, moving storage, backup and restore,
// and the language and column preference entries.
public class ShelfPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    protected ShelfPreferences activity = this;
    private int requestCode = 100;
    private int[] columnIds = AppSettings.columnIds;
    //
    private ProgressDialog progressDialog = null;
    private boolean busy = false;
    private boolean backupRunning = false;
    //
    private HashMap<String, Product2> cache = new HashMap<String, Product2>();

    private void applyPlaceholders(Preference pref){
        if(pref == null) return;

        String sViewed = AppSettings.getColumn(8).name;
        String sWanted = AppSettings.getColumn(9).name;
        String sOwned = AppSettings.getColumn(7).name;
        String sItems = ResourceText.getString(this, R.string.nameof_items);

        //summary
        String s = pref.getSummary() == null ? null : pref.getSummary().toString();
        // Placeholders are replaced only when text exists; a null summary or title is set back as
        // null.
        if(s != null){
            s = s.replace("{viewed}", sViewed)
                    .replace("{wanted}", sWanted)
                    .replace("{owned}", sOwned)
                    .replace("{items}", sItems);
        }
        pref.setSummary(s);

        //title
        s = pref.getTitle() == null ? null : pref.getTitle().toString();
        if(s != null){
            s = s.replace("{viewed}", sViewed)
                    .replace("{wanted}", sWanted)
                    .replace("{owned}", sOwned)
                    .replace("{items}", sItems);
        }
        pref.setTitle(s);
    }


    public static void setGridSize(Context context, int size) {
        AppSettings.gridSize = size;
        SharedPreferences.Editor pe = com.evvinia.lib.shelfapps.AppSettings.getPreferences(context).edit();
        pe.putInt("pref_grid_size", AppSettings.gridSize);
        pe.commit();
    }

    public static void setLocalesList(Context context, String s){
        // Null or a value starting with "*" clears the list to empty.
        AppSettings.localesList = (s == null || s.startsWith("*")) ? "" : s;
        SharedPreferences.Editor pe = com.evvinia.lib.shelfapps.AppSettings.getPreferences(context).edit();
        pe.putString("pref_locales_list", AppSettings.localesList);
        pe.commit();
    }

    private void moveStorage(String folderName, boolean verifyWrite){
        // folderName is new folder name
        try {
            String oldFolderName = FileHelper.folderName;
            String defFolderName = AppInfo.appSlug.toLowerCase(); //default

            //check for change of folder name
            folderName = CommonUtils.sanitizeName(folderName == null ? "" : folderName).toLowerCase();
            // An empty folder name stands for the default; a name equal to the default is stored
            // as empty so both spellings compare equal to the current setting.
            if (folderName.equalsIgnoreCase(defFolderName)) folderName = "";
            // Returns before any write check when the folder is unchanged, including default to
            // default.
            if(folderName.equalsIgnoreCase(oldFolderName)) return;
            // Both names are expanded to the default only after the comparison, so the paths built
            // below always have a real folder segment.
            if(oldFolderName.length() == 0) oldFolderName = defFolderName;
            if(folderName.length() == 0) folderName = defFolderName;
            //
            String oldLoc = FileHelper.addTrailingSeparator(FileHelper.getCustomRoot() + oldFolderName);
            String newLoc = FileHelper.addTrailingSeparator(FileHelper.getCustomRoot() + folderName);
            Exception ex = FileHelper.checkWriteError(newLoc);
            if(ex != null){
                UiHelper.showToast2(this, ResourceText.getString(this, R.string.error_sd_card) + " " + ex.getMessage());
                return;
            }
            //save to prefs
            AppSettings.setAltSdcardFolder(this, folderName);
            updateSummaries();

            // Without verification, or when the paths differ only by case, only the setting
            // changes and no files are moved.
            if(!verifyWrite || oldLoc.equalsIgnoreCase(newLoc)){
                AppSettings.refreshStorage(this, true);
                return;
            }

            Intent mi = new Intent(this, MoveImagesProgress.class);
            mi.putExtra("movingFiles", Boolean.valueOf(true));
            mi.putExtra("fromPath", oldLoc);
            mi.putExtra("toPath", newLoc);
            startActivityForResult(mi, 10264);

        } catch (Exception ex) {
            UiHelper.showToast2(this, ResourceText.getString(this, R.string.dlg_pref_move_sdcard_failed) + " " + ex.getMessage());
        }
    }


    public static void setMainTheme(Context context, String theme){
        SharedPreferences.Editor pe = AppSettings.getPreferences(context).edit();
        pe.putString("pref_main_theme", theme);
        pe.commit();
    }

    public static void setDisplayShelfTotal(Context context, int displayTotal) {
        AppSettings.displayShelfTotal = displayTotal;
        SharedPreferences.Editor pe = com.evvinia.lib.shelfapps.AppSettings.getPreferences(context).edit();
        pe.putInt("pref_display_shelf_total", AppSettings.displayShelfTotal);
        pe.commit();
    }

    private void moveStoragePath(String newLoc, boolean verifyWrite){
        // newLoc is new alternative SD card location
        try {
            String oldLoc = FileHelper.getCustomRoot();
            // A root of three characters or fewer is treated as unset and replaced by the storage
            // root; the same rule applies to the new location below.
            if(oldLoc.length() <= 3) oldLoc = FileHelper.getStorageRoot();
            String newPath;
            if(newLoc.length() <= 3) newPath = FileHelper.getStorageRoot();
            else newPath = newLoc;
            //
            if(!newPath.endsWith(FileHelper.SEPARATOR)) newPath += FileHelper.SEPARATOR;
            if(!oldLoc.endsWith(FileHelper.SEPARATOR)) oldLoc += FileHelper.SEPARATOR;
            // Both paths end in a separator before comparing, so "/a" and "/a/" count as the same
            // place and nothing happens.
            if(oldLoc.equalsIgnoreCase(newPath)) return;
            //

            //test
            Exception ex = FileHelper.checkWriteError(newPath);
            if(ex != null){
                UiHelper.showToast2(this, ResourceText.getString(this, R.string.error_sd_card) + " " + ex.getMessage());
                return;
            }
            //save to prefs
            AppSettings.setAltSdcardPath(this, newLoc);
            ShelfStorageMigration.finishMove(this);
            updateSummaries();

            if(!verifyWrite){
                AppSettings.refreshStorage(this, true);
                return;
            }

            String fn = FileHelper.folderName;
            if(CommonUtils.isNullOrBlank(fn)){
                fn = FileHelper.getFolderName();
            }
            // The move is made on the app folder inside each root, not the whole root; the folder
            // name falls back to getFolderName when none is set.
            oldLoc = FileHelper.joinPath(oldLoc, fn);
            newPath = FileHelper.joinPath(newPath, fn);

            Intent mi = new Intent(this, MoveImagesProgress.class);
            mi.putExtra("movingFiles", Boolean.valueOf(true));
            mi.putExtra("fromPath", oldLoc);
            mi.putExtra("toPath", newPath);
            startActivityForResult(mi, 10264);

        } catch (Exception ex) {
            UiHelper.showToast2(this, ResourceText.getString(this, R.string.dlg_pref_move_sdcard_failed) + " " + ex.getMessage());
        }
    }

    private void promptBackup() {
        //
        String ts = BackupManager.getLocalDbTimeText(this); //empty if none found
        if (CommonUtils.isNullOrBlank(ts)) return; //no need to prompt

        //check if we already have items
        long n = -1;
        ItemRepository repo = new ItemRepository(this);
        try { n = repo.countItems(); } catch (Exception x) {} finally { repo.close(); }
        // The restore offer appears only when the item count is exactly zero; a failed count
        // leaves n at -1 and also skips the prompt.
        if(n != 0) return;

        DialogInterface.OnClickListener oOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent mi = new Intent(activity, ShelfPreferencesBackup.class);
                startRestore(true,true,true,0, false, false);
            }
        };
        DialogInterface.OnClickListener oCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        };

        //
        String txt =  ResourceText.getString(this, R.string.dlg_pro_backup_msg).replace("{def}", ts);
        UiHelper.showAlertDialog(this
                , ResourceText.getString(this, R.string.dlg_pro_backup_title)
                , txt
                , 0
                , ResourceText.getString(this, R.string.yes), null
                , ResourceText.getString(this, R.string.no)
                , oOk, null, oCancel).setCancelable(true);
    }

    //SETTINGS METHODS
	public static void resetImagesLocation(Context context){
		SharedPreferences.Editor pe = com.evvinia.lib.shelfapps.AppSettings.getPreferences(context).edit();
		pe.putInt("pref_images_location", FileHelper.storageMode);
		pe.commit();
		AppSettings.initServices(context);
	}

    public static void setLastCloudSync(Context context, String ts){
        // An empty timestamp leaves the stored sync time unchanged.
        if (ts.isEmpty()) return;

        SharedPreferences sp = AppSettings.getPreferences(context);

        AppSettings.lastCloudSyncTs = ts;
        SharedPreferences.Editor pe = sp.edit();
        pe.putString("pref_last_cloud_sync_ts", AppSettings.lastCloudSyncTs);
        pe.commit();
    }



    public static void setDefaultFormat(Context context, String fmt){
        // The localized no-default entry is stored as an empty format.
        if(fmt == null || fmt.equalsIgnoreCase(ResourceText.getString(context, R.string.pref_no_default_format))) fmt = "";
        AppSettings.defaultFormat = fmt.trim();
        SharedPreferences.Editor pe = com.evvinia.lib.shelfapps.AppSettings.getPreferences(context).edit();
        pe.putString("pref_default_format", AppSettings.defaultFormat);
        pe.commit();
    }

    public static void setDateFormat(Context context, int df){
        PreferenceStore.dateFormat = df;
        SharedPreferences.Editor pe = com.evvinia.lib.shelfapps.AppSettings.getPreferences(context).edit();
        pe.putInt("pref_date_format", PreferenceStore.dateFormat);
        pe.commit();
    }

    public static void setAutostartScreen(Context context, int val){
        AppSettings.autostartScreen = val;
        SharedPreferences.Editor pe = com.evvinia.lib.shelfapps.AppSettings.getPreferences(context).edit();
        // The screen value is stored as a string rather than an int, so whatever reads
        // "pref_autostart_screen" back must parse it; a value of 3 is written as "3".
        pe.putString("pref_autostart_screen", "" + AppSettings.autostartScreen);
        pe.commit();
    }

    //
    private void showRestoreConfirm(ActionRequest ar){
        // A negative choice means the picker was cancelled.
        if(ar.which < 0) return;
        ar.actionId = ar.id;
        // ar.data holds the source ids for the list, and the selected index picks the one to
        // restore from; the original action id is kept in actionId first because id is overwritten
        // here.
        ar.id = ((int[]) ar.data)[ar.selected];
        AppLog.verbose("restore", "from " + ar.id + ", cloud " + ar.cloudId);
        if(ar.actionId == R.id.action_restore){
            UiHelper.showOkCancelDialog(this
                    , ResourceText.getString(this, R.string.pref_action_restore_title)
                    , ResourceText.getString(this, R.string.pref_action_restore_confirm)
                    , ar);
        } else if(ar.actionId == R.id.action_restore_settings){
            UiHelper.showOkCancelDialog(this
                    , ResourceText.getString(this, R.string.pref_action_restore_settings_title)
                    , ResourceText.getString(this, R.string.pref_action_restore_settings_confirm)
                    , ar);
        } else if(ar.actionId == R.id.action_restore_db) {
            UiHelper.showOkCancelDialog(this
                    , ResourceText.getString(this, R.string.pref_action_restore_db_title)
                    , ResourceText.getString(this, R.string.pref_action_restore_db_confirm)
                    , ar);
        }
        // RESTORE IMAGES
        if(ar.actionId == R.id.action_restore_images){
            UiHelper.showOkCancelDialog(this
                    , ResourceText.getString(this, R.string.pref_action_restore_images_title)
                    , ResourceText.getString(this, R.string.pref_action_restore_images_confirm)
                    , ar);
        }
    }

    protected void runRestore(boolean restoreSettings, boolean restoreDb, boolean restoreImages, int driveSource, boolean deleteExisting, boolean deleteDownload) {

        BackupManager bm = new BackupManager(this, PreferenceStore.getSettingsFile(this, AppSettings.getPreferences(this), true));
        bm.progressHandler = dialogHandler;
        BackupManager.clearTempFiles();

        //adjust for local storage access denied
        if(!FileHelper.isXferWritable()){
            restoreImages = false;
        }

        boolean okSettings = false;
        boolean okDb = false;
        boolean okImages = false;

        try {
            // PREFERENCES
            if (restoreSettings) {
                okSettings = bm.restoreSettings(driveSource);
                // Restored settings may change the column layout, so the cached ids are refreshed.
                if (okSettings) columnIds = AppSettings.columnIds; //update columns
            }
            // DATABASE
            if (restoreDb) {
                okDb = bm.checkDatabaseExists(driveSource);
                // The database is restored only after its presence at the source is confirmed; a
                // missing database counts as failed, not as an error.
                if (okDb) okDb = bm.restoreDatabase(driveSource, deleteExisting, 10188, 0);
            }
            // IMAGES
            if (restoreImages) {
                okImages = bm.restoreImages(10188);
            }
            // RESULT
            if (okSettings || okDb || okImages) {
                UiHelper.showToastResource(this, R.string.pref_action_restore_done);
            } else {
                UiHelper.showToastResource(this, R.string.pref_action_restore_failed);
            }
        } catch(Exception ex){
            UiHelper.showToast(this, ResourceText.getString(this, R.string.pref_action_restore_failed) + ": " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            dismissProgressDialog();
            busy = false;
            updateSummaries();
        }

        // The activity closes after a successful settings restore, so preferences are rebuilt from
        // the restored values when it opens again.
        if(okSettings && restoreSettings){
            finish();
        }

    }

    private void runBackup(boolean doSettings, boolean doDb, boolean doImages) {

        BackupManager bm = new BackupManager(this, PreferenceStore.getSettingsFile(this, AppSettings.getPreferences(this), true));
        bm.progressHandler = dialogHandler;
        BackupManager.clearTempFiles();

        //adjust for local storage access denied
        if(!FileHelper.isXferWritable()) {
            doImages = false;
        }

        boolean okSettings = false;
        boolean okDb = false;
        boolean saveToSafForced = SafStorage.forceSaf;
        // Backups are forced through SAF unless the target is under the cache directory or under a
        // writable storage root; the previous flag is restored in finally so other callers see the
        // original setting.
        if(!FileHelper.backupOverride.startsWith(FileHelper.cacheDir)  && //do not force exports to SAF
                !(  (FileHelper.backupOverride.startsWith(FileHelper.storageRoot) &&
                        FileHelper.getDirFile(FileHelper.storageRoot).canWrite()))
        ) SafStorage.forceSaf = true;
        try {
            // PREFERENCES
            if(doSettings){
                okSettings = bm.backupPreferences(10239);
                if(okSettings) columnIds = AppSettings.columnIds; //update columns
            }
            // DATABASE
            if(doDb) okDb = bm.backupDatabase(10239, 0);
            // IMAGES
            if(doImages) bm.backupImages(10239);
            // RESULT
            if(okSettings ||okDb || doImages){
                UiHelper.showToast(this, ResourceText.getString(this, R.string.pref_action_backup_done));
            } else {
                UiHelper.showToast(this, ResourceText.getString(this, R.string.pref_action_backup_failed));
            }
        } catch(Exception ex){
            UiHelper.showToast(this, ResourceText.getString(this, R.string.pref_action_backup_failed) + ": " + ex.getMessage());
        } finally {
            // Runs even when a backup step throws, so a failure never leaves SAF forced for later
            // operations.
            SafStorage.forceSaf = saveToSafForced; //restore
            //
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backupRunning = false;
                    dismissProgressDialog();
                    updateSummaries();
                }
            });
        }

    }

    private void addLanguagePreference(String lang, String name, String installedVer, String currentVer, int order, PreferenceGroup pc, boolean isSystemFile){
        //shows download info, or the installed version with update or new info
        Preference pUpd = new Preference(this);
        pUpd.setKey("pref_language_updated_" + lang);
        pUpd.setPersistent(false);
        pUpd.setOrder(order);
        pUpd.setTitle(name);
        String s = ResourceText.getString(this, R.string.pref_lang_download_info);
        // Version strings are compared lexically; an installed version greater than the current
        // one selects the new-update text, otherwise the plain update text.
        if(currentVer.length() > 0) s = (installedVer.compareTo(currentVer) > 0) ?
                ResourceText.getString(this, R.string.pref_lang_update_new_info) :
                ResourceText.getString(this, R.string.pref_lang_update_info);
        // System file languages get their own summary and no click handler, so they cannot be
        // downloaded from here.
        if(isSystemFile) {
            s = ResourceText.getString(this, R.string.pref_lang_download_filebased);
        } else {
            pUpd.setOnPreferenceClickListener(this); //file based languages are read only
            pUpd.setWidgetLayoutResource(R.layout.pref_download);
        }

        // With no installed version the current version is shown; if both are empty the summary
        // shows the never text.
        if(installedVer.length() == 0) installedVer = currentVer;
        pUpd.setSummary(s.replace("{0}", installedVer.length() == 0 ? ResourceText.getString(this, R.string.txt_never) : installedVer));
        pc.addPreference(pUpd);
    }

    private void promptCloudRestore(ActionRequest ar) {
        int which = ar.which;
        if(which < 0) return;
        ar.selected = which;
        ar.actionId = ar.id;
        ar.cloudId = 0;
        // Images and settings restores, or any restore while not signed in, skip the cloud
        // question and go straight to confirmation.
        if(ar.actionId == R.id.action_restore_images || ar.actionId == R.id.action_restore_settings || !AuthHelper.isSignedIn()){
            showRestoreConfirm(ar);
            return;
        }

        ar.actionId = R.id.action_restore_cloud;
        DialogInterface.OnClickListener oYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The yes button sets extra to "1" and which to 1; the no button sets "0" and 0,
                // then both dispatch the same request.
                ar.extra = "1"; //set include flag
                ar.which = 1;
                ar.dispatch();
            }
        };
        DialogInterface.OnClickListener oNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ar.extra = "0";
                ar.which = 0;
                ar.dispatch();
            }
        };
        UiHelper.showTwoButtonDialog(this
                , ResourceText.getString(this, R.string.pref_action_restore_cloud_title)
                , ResourceText.getString(this, R.string.pref_action_restore_cloud_confirm)
                , 0
                , ResourceText.getString(this, R.string.no), ResourceText.getString(this, R.string.yes)
                , oNo, oYes);
    }

    public static String getLanguageName(Context context, String lang){
        // English is built in and named from resources; other names are read from the marked text
        // in the language file.
        if(lang.equalsIgnoreCase("EN")) return ResourceText.getString(context, R.string.txt_lang_en);
        return ResourceText.readMarkedText(lang, "[|-Y-|]", "[|-Z-|]", FileHelper.languagesDir);
    }

    //download file
    private void downloadLanguage(String lang) {
        UiHelper.showToastResource2((Context) this, R.string.pref_lang_download_start);
        CommonUtils.sleepQuietly(200L);
        if (CloudSync.isLanguageCurrent(lang)) {
            // Text is reapplied only when the downloaded language is the one in use.
            if(lang.equals(ResourceText.currentLanguage)) AppSettings.applyLanguage(this); //update current text
            UiHelper.showToastResource2((Context) this, R.string.pref_lang_download_ok);
        } else
            UiHelper.showToastResource2((Context) this, R.string.pref_lang_download_failed);
    }


    private void updateColumnPreference(SharedPreferences sp, int index) {
        // Index 0 and negatives have no column preferences.
        if (index <= 0) return;
        //
        ItemState col = AppSettings.getColumn(index);
        String name = sp.getString("pref_column_name_" + index, col.name);
        // Name falls back first to the stored preference, then to the app's column name, then to
        // the not-set text, so the dialog title is never empty.
        if (name == null || name.length() == 0) name = AppSettings.getColumnName(this, index);
        if (name == null || name.length() == 0) name = ResourceText.getString(this, R.string.pref_field_not_set);


        //column name
        EditTextPreference pDlg = (EditTextPreference) findPreference("pref_column_name_" + index);
        if (pDlg != null) pDlg.setDialogTitle(name);

        //column category
        PreferenceCategory pc = (PreferenceCategory) findPreference("pref_column_heading_" + index);
        if (pc != null) {
            String s = pc.getTitle().toString();
            int i = s.indexOf('-');
            // The index is decremented before substring, so the character just before the dash is
            // dropped too; a title "Column 2 - Owned" becomes "Column 2" after trim, then gets " -
            // " plus the new name. A dash at position 0 is ignored and the whole title is kept.
            if (i > 0) s = s.substring(0, --i).trim();
            s = s + " - " + name;
            pc.setTitle(s);
        }

        Preference p = findPreference("pref_column_count_" + index);
        if (p != null) p.setSummary("" + col.count);

        p = findPreference("pref_column_mincount_" + index);
        if (p != null) p.setSummary("" + col.minCount);

        IconEditPreference ip = (IconEditPreference) findPreference("pref_column_icon_" + index);
        if (ip != null) {
            String[] icons = ResourceText.getStringArray(this, ResourceIds.array_icon_names);
            String znone = ResourceText.getString(this, R.string.emoji_name);
            // A negative icon index shows the none text instead of indexing the icon array.
            ip.setSummary((col.firstIcon < 0 ? znone : icons[col.firstIcon]) + " / " + (col.secondIcon < 0 ? znone : icons[col.secondIcon]));
            ip.updateIcons();
        }
    }

}
