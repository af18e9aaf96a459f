/*
 * Backs up and restores the app's state: the main preferences XML file, the SQLite database and
 * the numbered JPEG images, copied between app storage and a backup folder that FileHelper
 * supplies. A backup first rotates any earlier backup file and then replaces it. Preferences are
 * copied from the first shared_prefs folder that holds the file, the database goes table by table
 * through a temporary cache database, and each image is copied unless a file of the same byte
 * length is already there. A restore parses the backed-up preferences XML element by element,
 * skips device-specific and licensing keys, and then reloads settings. restoreCustomFields
 * registers only the custom columns. Progress goes through ActionRequest objects bound to
 * progressHandler, which callers set before starting a long operation.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.saf.SafStorage;
import app.saf.StorageFile;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RecordInfo;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;
import app.billing.BillingFacade;

/**
 * Suppresses lint's SdCardPath warning, which the hard-coded "/data/data/" and "/dbdata/" paths in
 * backupPreferences would otherwise raise.
 */
@SuppressLint("SdCardPath")
public class BackupManager {
	
    protected Context context;
    /**
     * Base name, without ".xml", of the shared preferences file that backupPreferences copies;
     * performBackup fills it from PreferenceStore.getSettingsFile.
     */
    protected String prefsBaseName;
	/**
	 * Given to every progress ActionRequest built here and may be null; for its result message
	 * copyDatabase falls back to ShelfPreferences.handler and then
	 * ShelfBaseActivity.activeHandler.
	 */
	public Handler progressHandler = null;
	
    public BackupManager(Context context, String prefsBaseName) {
        this.context = context;
        this.prefsBaseName = prefsBaseName;
    }
    
    public static String getBackupDir() {
    	return FileHelper.getImagesBackupFile();
    }

    /**
     * Version 0 is the current backup "main.db"; any other version adds a suffix, so version 3
     * gives "main_3.db".
     */
    public static String getDbFileName(int version) {
        return "main" + (version == 0 ? "" : "_" + version) + ".db";
    }
    
    /**
     * Same naming as the database: version 0 gives "main_preferences.xml" and version 2 gives
     * "main_preferences_2.xml".
     */
    public static String getPrefsFileName(int version) {
        return "main_preferences" + (version == 0 ? "" : "_" + version) + ".xml";
    }
    
    //need to restore any custom fields, since they are needed for column access
	public boolean restoreCustomFields(String folder, String fileName) throws Exception {
        // Restores only custom-column preferences, meaning column numbers above 100 as found by
        // parseColumnIndex, and only for columns that have no name on this device yet; it appends
        // those numbers to pref_column_list. Any read or parse failure is logged and returns false
        // instead of being thrown; only the stream close in finally can throw.
        InputStream in = null;
		SharedPreferences.Editor prefs = null;
    	try {
        	SharedPreferences sp = AppSettings.getPreferences(context);
            
            in = FileHelper.getFile(folder,fileName).openInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            Document pdoc = docBuilder.parse(in);
            Element proot = pdoc.getDocumentElement();
        	prefs = sp.edit();
        	Node pnode = proot.getFirstChild();        	
	        // customCols holds columns already named here, so every later element for them is
	        // skipped; reloadCols holds columns being restored, so every later element for them is
	        // written.
	        List<Integer> customCols = new ArrayList<Integer>();
	        List<Integer> reloadCols = new ArrayList<Integer>();
        	// Wrapping the list in commas gives each entry a delimiter on both sides. For example
        	// "1,2,5" becomes ",1,2,5,", and restoring column 101 turns it into ",1,2,5,101,"
        	// before the outer commas are stripped for saving.
        	String baseCols = ","+sp.getString("pref_column_list", ShelfConstants.orderString)+",";
        	String customColsText = baseCols;
        	while (pnode!=null) {
                if (pnode.getNodeType() == Node.ELEMENT_NODE){
		            Element pel = (Element) pnode;
		            String ptagname = pel.getNodeName().toLowerCase();
		            String pname = pel.getAttribute("name");
		            // Returns 0 for any name that is not a column preference, so the >100 test
		            // also drops every ordinary key.
		            int colnum = parseColumnIndex(pname); //column number for custom column
		            if (colnum>100 && !customCols.contains(colnum)) {
		            	boolean added=false;
		            	if (reloadCols.contains(colnum)) {
		            		added=true;
		            	} else {
		            		String lookupName = sp.getString("pref_column_name_"+colnum,"");
		            		//a column that already has a current name is left as it is
		            		if (!CommonUtils.isNullOrBlank(lookupName)) {
		            			customCols.add(colnum);
		            		} else {
		            			reloadCols.add(colnum);
		            			customColsText+=colnum+",";
                                AppLog.verbose("RESTORE","adding custom field "+colnum+" "+sp.getString("pref_column_name_"+colnum,""));
		            			added=true;
		            		}
		            	}
		            	putPreference(prefs, false, ptagname, pname, added, pel);
		            }
                }
	            pnode = pnode.getNextSibling();
        	}
            //if any new custom fields where found, add to preference
        	if (reloadCols.size()>0) {
                // The commit is synchronous, so reloadPreferences reads the extended column list.
                // The apply in finally also runs after an exception, so values put before a
                // failure are still written.
                AppLog.verbose("RESTORE","saving new custom fields "+customColsText);
        		prefs.putString("pref_column_list", CommonUtils.stripTrimmedSurrounding(customColsText,","));
        		prefs.commit();
        		AppSettings.reloadPreferences(context);
        	}
            return true;
        } catch(Exception ex){
            AppLog.verbose("RESTORE","failed to restore custom fields:"+ex.getMessage());
            return false;
        } finally {
        	if (prefs!=null) prefs.apply();
	        if (in!=null) in.close();
        }
	}

    /**
     * Shows a short toast and returns false when the database file for this version is not in the
     * backup folder.
     */
    public boolean checkDatabaseExists(int version) {
        String p = getDbFileName(version);
        boolean exists = FileHelper.fileExists(FileHelper.getBackupDir(), p);
        if (!exists) { 
            UiHelper.showShortToast(context, StringResourceIds.pref_action_restore_no_database); 
            return false; 
        } else {
        	return true;
        }
    }
    
    /**
     * Returns the absolute path of the versioned backup database, or null when the file is absent.
     */
    public String getDbPath(int version) {
    	StorageFile df = FileHelper.getFile(FileHelper.getBackupDir(), getDbFileName(version));
        if (!df.exists()) return null;
        else return df.getAbsolutePath();
    }

    /**
     * Returns the absolute path of the versioned preferences backup, or null when the file is
     * absent.
     */
    public String getPrefsPath(int version) {
    	StorageFile pf = FileHelper.getFile(FileHelper.getBackupDir(), getPrefsFileName(version));
        if (!pf.exists()) return null;
        else return pf.getAbsolutePath();
    }
    
	/**
	 * Copies numbered JPEGs from the backup folder into the image folder. It returns true at once
	 * when transfer storage is not writable, and it throws on the first failed copy, which leaves
	 * the images already copied in place.
	 */
	public boolean restoreImages(int currentRequestId) throws Exception {
		if (!FileHelper.isXferWritable()) return true;
		final String backupDir = FileHelper.getBackupDir();
		final ActionRequest request = new ActionRequest(0,currentRequestId, ResourceText.getString(context,StringResourceIds.action_backup_copy_images),progressHandler);
		// With a positive id the request posts to progressHandler and finishes through
		// ShelfPreferences.handler; total is reset here and set to the file count below.
		if (currentRequestId>0) {
			request.total=0;
			request.attach(progressHandler);
			request.onFinished=new Runnable() { public void run() { request.finish(ShelfPreferences.handler); } };
		}
        int i=0;
        int filesCopied =0;
        
    	StorageFile backupDirStorage = FileHelper.getDirFile(backupDir);
	    // Only names of digits followed by ".jpg" are wanted, for example "1234.jpg"; the loop
	    // checks each name again against the same pattern.
	    List<RecordInfo> backFiles = backupDirStorage.listEntries(false,"^[0-9]+\\.jpg");
	    request.progress=0;
	    request.total=backFiles.size();
		request.step=1;
		
	    List<RecordInfo> imgFiles = FileHelper.getDirFile(FileHelper.imageDir).listEntries(false,"^[0-9]+\\.jpg");
	    AppLog.verbose("restore","restore images * "+backFiles.size()+" vs "+imgFiles.size()+" "+backupDir);
	    
		for (i = 0; i < backFiles.size(); i++) {
		    if (filesCopied%1==0) request.post();
	        RecordInfo backupf = backFiles.get(i);
	        // String.matches needs the whole name to match, so a name such as "12.jpg.bak" is
	        // skipped even if the listing returned it.
	        if (!backupf.name.matches("^[0-9]+\\.jpg")) continue;
	        RecordInfo sourcef = CommonUtils.findByKey(imgFiles, backupf.name );
	        if (sourcef != null) {
	        	if (sourcef.size == backupf.size && !sourcef.equals(backupf)) continue;
	        }
	        StorageFile destFile = FileHelper.getImageFile(backupf.name);
	        StorageFile sourceStorage = FileHelper.getFile(backupDir, backupf.name);
	        //just check byte length
	        if (destFile.exists() && sourceStorage.length() == destFile.length()) continue;
	        // Before this, a destination whose byte length equals the backup's counts as already
	        // restored, so a changed image of the same length is not copied.
	        if (!FileHelper.copyStreams(sourceStorage,destFile,true)) throw new Exception("error copying restore image "+backupf);
	        else filesCopied++;
	    }

        //mark the transfer as finished
		if (filesCopied>0) {
			// The marker file at the device transfer path is created only when at least one image
			// was copied.
			FileHelper.createFile(FileHelper.getDeviceXferPath(),true);
		}
        AppLog.verbose("backup","copied restore images *"+filesCopied);
        //update sizes of local images
        AppLog.verbose("backup","check image timestamps");
        // checkImageSizes runs on every call that got past the writability check, even when
        // nothing was copied.
        ShelfSyncer syn = new ShelfSyncer(context);
        syn.checkImageSizes();
	    AppLog.verbose("backup","restore images finished");
	    return true;
    }    

    /**
     * Restores the versioned preferences file; when it is missing, a toast is shown and false is
     * returned without touching settings.
     */
    public boolean restoreSettings(int version) throws Exception {
    	String dir = FileHelper.getBackupDir();
    	String fn = getPrefsFileName(version);
    	boolean fileFound = FileHelper.fileExists(dir, fn
    	);
        if (!fileFound) {
            UiHelper.showShortToast(context, StringResourceIds.pref_action_restore_no_settings);
            return false;
        }
        return restoreSettingsFile(dir, fileFound ? fn:null);
    }

	/**
	 * Replaces all current settings with the backed-up XML and then runs the settings
	 * post-processing. Returns false, without that post-processing, on any failure inside the try.
	 */
	private boolean restoreSettingsFile(String dir, String file) throws Exception {
        InputStream in = null;
		SharedPreferences.Editor prefs = null;
		// Starts at 100 and rises to the highest pref_column_type_N with a nonzero value;
		// clearOldCustomPrefs then uses it as the cut-off.
		int customColMax = 100; //clear preferences up to the last set max column
		try {
        	SharedPreferences sp = AppSettings.getPreferences(context);
            in = FileHelper.getFile(dir,file).openInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            Document pdoc = docBuilder.parse(in);
            Element proot = pdoc.getDocumentElement();
            // The file is fully parsed before resetSettings runs, so an unreadable or malformed
            // file returns false and leaves current settings untouched.
            AppSettings.resetSettings(context);
        	prefs = sp.edit();
        	
        	Node pnode = proot.getFirstChild();        	
        	while (pnode!=null) {
                if (pnode.getNodeType() == Node.ELEMENT_NODE){
		            Element pel = (Element) pnode;
		            String ptagname = pel.getNodeName().toLowerCase();
		            String pname = pel.getAttribute("name");
		            // DOM returns an empty string for a missing attribute, so elements without a
		            // name are never written.
		            boolean update = pname.length()>0;
		            
		            //device specific storage settings are not restored
		            if (pname.equalsIgnoreCase("pref_alt_backup_path")) update=false;
		            // These exact-name checks ignore case, while the prefix checks further down
		            // are case-sensitive.
		            if (pname.equalsIgnoreCase("pref_alt_sdcard_path")) update=false;
		            if (pname.equalsIgnoreCase("pref_alt_sdcard_folder")) update=false;
		            if (pname.equalsIgnoreCase("pref_fast_restore")) update=false;
		            
		            // Theme, image location, instance id and the other keys below also keep this
		            // device's current values.
		            if (pname.equalsIgnoreCase("pref_main_theme")) update=false;
		            if (pname.equalsIgnoreCase("pref_images_location")) update=false;
		            if (pname.equalsIgnoreCase("pref_first_info_version")) update=false;
		            if (pname.equalsIgnoreCase("pref_settings_file")) update=false;
		            if (pname.equalsIgnoreCase("pref_instance_id")) update=false;

		            if (pname.equalsIgnoreCase("pref_scan_override")) update=false;
		            
		            //GDPR consent
		            if (pname.equalsIgnoreCase("pref_gdpr_consent_given")) update=false;
		            if (pname.equalsIgnoreCase("pref_gdpr_consent_date")) update=false;
		            
		            //avoid reset of billing code
		            if (pname.equalsIgnoreCase("pref_clean_install")) update=false;
		            if (pname.equalsIgnoreCase("pref_move_version")) update=false;
		            if (pname.equalsIgnoreCase("pref_info_msg_displayed")) update=false;
		            if (pname.equalsIgnoreCase("pref_new_version_msg_displayed")) update=false;
		            
		            // don't overwrite SAF IMAGE directory permission
		            if (pname.equalsIgnoreCase("pref_enable_saf")) update=false;
		            // Keys starting with SafStorage's tree-URI prefix hold this device's folder
		            // grants, so they keep their current values.
		            if (pname.startsWith(SafStorage.shared.PREF_TREE_URI_PREFIX)) update=false;

		            //avoid reset of directory check messages
		            if (pname.startsWith("pref_not_ask_")) update=false;
		            
		            //custom field parameters must be restored up to max
		            if (pname.startsWith("pref_column_type_")) {
			            // 17 is the length of "pref_column_type_", so "pref_column_type_105"
			            // yields "105".
			            String parval = pname.substring(17);
			            try {
			            	int colnum = Integer.parseInt(parval);
			            	// Raises the max only when the type value parses to a nonzero int. A
			            	// type of "3" for column 105 sets the max to 105, while "0" leaves it
			            	// unchanged; parse failures are ignored.
			            	if (colnum > customColMax && Integer.parseInt(pel.getAttribute("value")) != 0) customColMax = colnum;
			            } catch (Exception ex) {
			            	//not a column number or no column type value
			            }
		            }
		            
		            // Excluded keys still pass through here, and putPreference writes nothing when
		            // update is false.
		            putPreference(prefs, false, ptagname, pname, update, pel);
	            }
	            pnode = pnode.getNextSibling();
        	}
        } catch(Exception ex){
            AppLog.verbose("RESTORE","failed to restore settings:"+ex.getMessage());
            return false;
        } finally {
        	// Runs even after the catch has returned false, so values put before a failure after
        	// the reset are committed anyway.
        	if (prefs!=null) {
				AppLog.verbose("RESTORE","commit settings");
        		prefs.commit();
        	}
	        if (in!=null) in.close();
        }

    	//clear old custom column & search fields based on the new custom col max
    	AppSettings.clearOldCustomPrefs(context,customColMax);
        // The steps run in order: custom prefs above the new max are cleared first, then settings
        // are upgraded and loaded, so in-memory settings match the restored file.
        AppSettings.upgradePreferences(context, true);
        AppSettings.loadSettings(context, true);

        //clear out lookup link items so values are saved after display
        AppSettings.clearLookupLinks(context);

    	// Billing and provider state are refreshed after settings: receipts are restored, content
    	// observers are notified and IAP receipts are reloaded asynchronously.
    	BillingFacade.restoreReceipts();
    	
	    //force content provider update
        ShelfContentProvider.notifyContextChanged(context);
		
        //force refresh of billing data
        CloudSync.loadIapReceiptsAsync(context,null,false);
        
        return true;
    }
    
    /**
     * Formats the backup timestamp with DATE_TIME_FORMAT; 0 becomes null.
     */
    public static String getBackupTimeText(Context context) {
    	long backupTime = getBackupDbTimestamp(context);
    	if (backupTime==0) return null; //no time means no file found
    	return DateUtils.DATE_TIME_FORMAT.format(new Date(backupTime));
    }


    /**
     * Uses the file that FileHelper.getImagesBackupFileOf returns for
     * BackupManager.getBackupDir(), not main.db; 0 means that file is absent.
     */
    public static long getBackupDbTimestamp(Context context) {
		StorageFile backupFile = FileHelper.getImagesBackupFileOf(getBackupDir());
    	if (!backupFile.exists()) return 0;
    	return backupFile.lastModified();
    }

    
    /**
     * Last-modified time of the version 0 database in the backup folder, formatted, or null when
     * that file is absent.
     */
    public static String getLocalDbTimeText(Context context) {
    	StorageFile dbFile = FileHelper.getFile(FileHelper.getBackupDir(), getDbFileName(0));
    	if (!dbFile.exists()) return null;
    	return DateUtils.DATE_TIME_FORMAT.format(new Date(dbFile.lastModified()));
    }
    
    public static String getPrefsTimeText(Context context) {
    	long prefsTime = getPrefsTimestamp(context);
    	if (prefsTime==0) return null; //no time means no file found
    	return DateUtils.DATE_TIME_FORMAT.format(new Date(prefsTime));
    }

    /**
     * Stores the current time, formatted with DATE_TIME_FORMAT, under pref_last_backup;
     * runScheduledBackup checks the same key through CloudSync.syncPrefDate.
     */
    private static void saveLastBackupTime(Context context) {
        Calendar cal = Calendar.getInstance();
        String backupdate = DateUtils.DATE_TIME_FORMAT.format(cal.getTime());
        SharedPreferences sp = AppSettings.getPreferences(context);
        SharedPreferences.Editor prefs = sp.edit();
        prefs.putString("pref_last_backup", backupdate);
        prefs.commit();
    }
    
    /**
     * Only the version 0 preferences file is checked; 0 means it is absent.
     */
    public static long getPrefsTimestamp(Context context) {
        StorageFile pfile = FileHelper.getFile(FileHelper.getBackupDir(), getPrefsFileName(0));
        if (!pfile.exists()) return 0;
        return pfile.lastModified();    	
    }

    
    /**
     * Returns the number after the first column prefix that parses, cut at the next underscore.
     * "pref_column_flags_104_x" gives 104, "pref_column_name_abc" gives 0, and any name with no
     * matching prefix gives 0.
     */
    private int parseColumnIndex(String pname) {
		final String[] colpref = new String[] {"pref_column_type_","pref_column_name_","pref_column_visible_","pref_column_flags_",
	    	"pref_column_count_","pref_column_version_","pref_column_icon_","pref_column_mincount_","pref_column_searchable_"};
		//get custom column number, if possible
        int result=0;
        for (int c=0;c<colpref.length;c++){
            if (pname.startsWith(colpref[c])) {
            	String suf = pname.substring(colpref[c].length());
            	// Cutting at the underscore lets names with a trailing qualifier still yield their
            	// column number.
            	if (suf.contains("_")) suf=suf.substring(0,suf.indexOf('_'));
            	try {
            		result=Integer.parseInt(suf);
            		break;
            	} catch (Exception ex) {
            		//try next prefs
            	}
            }
        }
        return result;
    }

    /**
     * Writes one XML element by its tag: "string" uses the text content, while "boolean", "int"
     * and "long" use the value attribute. Any other tag is ignored. A boolean is true only for
     * "true" in any letter case, and int or long values that fail to parse are skipped silently.
     */
    private void putPreference(SharedPreferences.Editor pe, boolean debug, String ptagname, String pname, boolean update, Element pel) {
        if (update) {
            if (ptagname.equals("string")) {
            	String sval = pel.getTextContent();
            	pe.putString(pname, sval);
            		if (debug) AppLog.verbose("RESTORE","set "+pname+" = " +sval);
            } else if (ptagname.equals("boolean")) {
            	String sval = pel.getAttribute("value");
            	pe.putBoolean(pname, sval.toLowerCase().equals("true") );
            	if (debug) AppLog.verbose("RESTORE","set "+pname+" = " +sval);
            } else if (ptagname.equals("int")) {
            	String sval = pel.getAttribute("value");
            	try {
            		pe.putInt(pname, Integer.parseInt(sval));
            		if (debug) AppLog.verbose("RESTORE","set "+pname+" = " +sval);
            	} catch (Exception ex) {
            	}
            } else if (ptagname.equals("long")) {
            	String sval = pel.getAttribute("value");
            	try {
            		pe.putLong(pname, Long.parseLong(sval));
            		if (debug) AppLog.verbose("RESTORE","set "+pname+" = " +sval);
            	} catch (Exception ex) {
            	}
            }
        } else {
        	if (debug) AppLog.verbose("RESTORE","not updating "+pname );
        }
    }

    /**
     * Rotates and deletes any existing main_preferences.xml, then copies the live preferences file
     * from the first of three candidate shared_prefs folders that holds it. Throws when none of
     * them has the file or a copy fails.
     */
    public boolean backupPreferences(int currentRequestId) throws Exception {
        String backupFolder = FileHelper.getBackupDir();
        String pName = getPrefsFileName(0);
        if (FileHelper.fileExists(backupFolder, pName)) {
            copyFileWithProgress(backupFolder, pName, currentRequestId);
        }
        // The delete runs whether or not the file existed, so the copy below never lands on a
        // previous backup.
        FileHelper.deleteFileIn(backupFolder, pName);

        String appPath = context.getPackageName();

        //backup pref file
        String currentName = prefsBaseName+".xml";
        // The first candidate is the shared_prefs folder beside internalDir, reached through "..".
        String checkPath = FileHelper.addTrailingSeparator(FileHelper.internalDir)+"../shared_prefs/";
        if (FileHelper.fileExists(checkPath,currentName )) {
            if (!FileHelper.copyFileOrSaf(checkPath, backupFolder, currentName, pName, false)) throw new Exception("Copy Main Pref Failed");
            AppLog.verbose("backup","copied prefs from "+checkPath);
            return true;
        }
        checkPath = "/data/data/"+appPath+"/shared_prefs/";
        if (FileHelper.fileExists(checkPath,currentName )) {
            if (!FileHelper.copyFileOrSaf(checkPath, backupFolder, currentName, pName, false)) throw new Exception("Copy Main2 Pref Failed");
            AppLog.verbose("backup","copied prefs from "+checkPath);
            return true;
        }
        checkPath = "/dbdata/databases/"+appPath+"/shared_prefs/";
        if (!FileHelper.fileExists(checkPath,currentName )) throw new Exception("unable to copy pref file");
        if (!FileHelper.copyFileOrSaf(checkPath, backupFolder, currentName, pName, false)) throw new Exception("Copy Main3 Pref Failed");
        AppLog.verbose("backup","copied prefs from "+checkPath);
        return true;
    }

    //resetDates = reset modified date for restore process
    public boolean restoreDatabase(int version, final boolean resetDates, final int msgId, int resultMsgId) throws Exception {
        // The path is built by plain concatenation, so it relies on the backup folder path ending
        // in a separator. A missing file returns false with no message.
        String fn = getDbFileName(version);
    	String dir  = FileHelper.getBackupDir() + fn;
        if (FileHelper.hasFile(dir)) {
        	String tableName = "RESTORE";
        	boolean isBackup= false;
        	return copyDatabase(dir, tableName, isBackup, msgId, resultMsgId, resetDates);
        } else {
        	return false;
        }
    }
    
    /**
     * Restores settings first and then the database, stopping at the first failure. A null or
     * empty folder returns false, an empty file name skips that part, and fixed message ids drive
     * progress and the result notice.
     */
    public boolean restoreFromFolder(String dir, String dbFile, String prefsFile, boolean resetDates) throws Exception {
		if (dir!= null && dir.length()!=0) {
        	// A separator is added because the database path below is formed by plain
        	// concatenation.
        	if (!dir.endsWith(FileHelper.SEPARATOR)) dir = dir + FileHelper.SEPARATOR;
        	boolean filesokay=true;
        	
        	if (prefsFile!=null && prefsFile.length()>0) {
        		filesokay = restoreSettingsFile(dir,prefsFile);
        		if (!filesokay) return false;
        	}
        	if (dbFile!=null && dbFile.length()>0) {
        		String fn = dir + dbFile;
        		filesokay = copyDatabase(fn,"RESTORE",false, 10188, 10183,resetDates);
        		if (!filesokay) return false;
        	}
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * Only makes sure the backup folder exists with a no-media marker; any exception is ignored,
     * so callers get no signal of failure.
     */
    public static void clearTempFiles() {
        final String backupFolder = FileHelper.getBackupDir();
		//make sure the backup folder is in place
		try {
			FileHelper.ensureDir(backupFolder);
			FileHelper.hasNomedia(backupFolder);
		}
		catch (Exception e) { }
    }
    
	/**
	 * Copies items, items_data and lookup_values through cacheDir/temp.db. For a backup the live
	 * database (null path) is copied into the temp file, which is then copied to bakFilePath. For
	 * a restore the backup file is copied to temp and read into the live database. Returns false
	 * on failure and posts endMsgId with the error text.
	 */
	private boolean copyDatabase(String bakFilePath, String tableName, boolean isBackup, int startMsgId, int endMsgId, boolean resetModDate) {
        boolean ok = true;
        String failMsg = "";
        // The request starts with empty text; rows are written in batches of 1000 when fastRestore
        // is on and 10 otherwise.
        final ActionRequest request = new ActionRequest(0,startMsgId,"",progressHandler);
        //backup notifications are always displayed, even when launched from another app
        if (endMsgId > 0) {
            request.total=0;
            request.attach(progressHandler);
            request.onFinished=new Runnable() {
                public void run() {
                    request.finish(ShelfPreferences.handler);
                }
            };
        }
        //fast restore writes bigger batches
        int batcher = AppSettings.fastRestore ? 1000 : 10;

        //copy to/from a temp db in the cache folder for restore/backup
        String fromDb=null;
        String toDb=null;
        String tempDb = null;
        if (isBackup) {
            tempDb = FileHelper.cacheDir+"temp.db";
            toDb = bakFilePath;
        } else {
            tempDb = FileHelper.cacheDir+"temp.db";
            fromDb = bakFilePath;
        }
        boolean safEnabled = SafStorage.shared.enabled;
        // Leftover temp files are removed first so that an earlier failed run is never used as
        // source or target.
        FileHelper.deleteFile(tempDb);
        FileHelper.deleteFile(tempDb+"-journal");
        // If copying to temp fails, fromDb stays the backup path and the restore reads from it
        // directly.
        if (fromDb!=null && FileHelper.copyFileTo(fromDb,tempDb, false)) {
            AppLog.verbose(tableName, "restoring via obb temp db "+tempDb);
            fromDb = tempDb;
        }
        //final location of the backup db, written via the temp db
        String finalDb = null;
        // For a backup the writes go to the temp file, and finalDb remembers where it must end up.
        if (toDb!=null) {
            AppLog.verbose(tableName, "backup via obb temp db");
            finalDb = toDb;
            toDb = tempDb;
        }

        // Starts at 1 and grows by the row counts; the log subtracts the 1 again. For example 500
        // + 1200 + 40 rows gives a total of 1741 and logs 1740.
        long total=1;
		AppLog.warn(tableName, "From " + (fromDb==null?"(this)":fromDb) + " to "+(toDb!=null?toDb:"(this)"));

        ItemRepository rep = null;
        TableHelper mainAdapter = null;
        TableHelper bakAdapter = null;
        Cursor items = null;
        Cursor itemsdata = null;
        Cursor lookup = null;
        try {
            AppLog.warn(tableName, "Recreate dest db");
            // The repository creates or upgrades the destination schema and is closed; TableHelper
            // then reopens the same path for the copy.
            DbUpgrader.upgradeResult.error=null;
            rep = new ItemRepository(context, toDb);
            // Only a backup target, which is the temp file, runs without a journal; a restore
            // writes to the live database with its journal.
            if (isBackup) rep.getDatabase().disableJournal();
            rep.setupDatabase();
            rep.close();
            rep = null;
            AppLog.warn(tableName, "Open source DB");
            mainAdapter = new TableHelper(context, fromDb,true);
            AppLog.warn(tableName, "Open dest db");
            bakAdapter = new TableHelper(context, toDb);
            AppLog.warn(tableName, "Connect to db's");
			SQLiteDatabase srcdb = mainAdapter.getDatabase().getWritableDb();
			SQLiteDatabase dstdb = bakAdapter.getDatabase().getDatabase();
            if (isBackup) {
				bakAdapter.getDatabase().disableJournal();
            }
			// Vacuum statements run on the destination, and any error they raise is ignored.
			try {ShelfDatabase.runSqlStatements(dstdb,ShelfSql.vacuumStatements);} catch (Exception e) { }

			long itemCount = mainAdapter.countRows("items",srcdb);
			long dataCount = mainAdapter.countRows("items_data",srcdb);
			long lookupCount = mainAdapter.countRows("lookup_values",srcdb);
			total += itemCount + dataCount + lookupCount;
            
            request.progress=0;
            request.total =(int) total;
            AppLog.warn(tableName, "total xfer *" + (total-1));

            // The body runs once and leaves at the break, copying the three tables in a fixed
            // order.
            while (true) {
                AppLog.warn(tableName, "Get Items *"+itemCount);
                items = mainAdapter.queryTable("items",srcdb);
                AppLog.warn(tableName, "Write Items");
                bakAdapter.insertRows("items",items,dstdb,request,batcher);
                AppLog.warn(tableName, "Finished Items");
                items.close();
                items = null;

                AppLog.warn(tableName, "Get Data *"+dataCount);
                itemsdata = mainAdapter.queryTable("items_data",srcdb);
                AppLog.warn(tableName, "Write Data");
                bakAdapter.insertRows("items_data",itemsdata,dstdb,request,batcher);
                AppLog.warn(tableName, "Finished Data");
                itemsdata.close();
                itemsdata = null;

                AppLog.warn(tableName, "Get Lookup *"+lookupCount);
                lookup = mainAdapter.queryTable("lookup_values",srcdb);
                AppLog.warn(tableName, "Clear Lookup");
                // Only lookup_values is explicitly emptied before its rows are inserted.
                bakAdapter.clearTable("lookup_values",dstdb);
                AppLog.warn(tableName, "Write Lookup");
                bakAdapter.insertRows("lookup_values",lookup,dstdb,request,batcher);
                AppLog.warn(tableName, "Finished Lookup");
                lookup.close();
                lookup = null;

				// On a restore with resetModDate, every items row gets the current time as its
				// modified value.
				if (resetModDate && !isBackup) {
					AppLog.warn(tableName, "reset modified dates");
					//don't set modified column for backups
					ShelfDatabase.runSqlScript(dstdb, " UPDATE items SET modified = '{modified}'"
							.replace("{modified}", DateUtils.DATE_TIME_FORMAT.format(new Date())));
				}

				//update sequences when restoring
				if (!isBackup) {
					AppLog.warn(tableName, "check sequences");
					// On restores only, updateLegacyData runs on the destination, which the log
					// calls the sequence check.
					TableHelper.updateLegacyData(dstdb);
					AppLog.warn(tableName, "Finished sequences");
				}
				break;// exit loop
            }

			if (finalDb!=null) {
				AppLog.warn(tableName, "Copy db to final location");
				
				//close db to finish copy
				bakAdapter.close(); bakAdapter=null;

				// The temp database was closed and its adapter nulled before this copy, so the
				// closes below and in finally skip it.
				if (!FileHelper.copyFileTo(tempDb,finalDb,false)) throw new Exception("failed to copy db to final location");
			}

            mainAdapter.close(); mainAdapter=null;
            if (bakAdapter!=null) {bakAdapter.close(); bakAdapter=null;}
            if (bakAdapter!=null) {bakAdapter.close(); } //close temp db to release the file
            if (mainAdapter!=null) { mainAdapter.close(); }
        } catch (Exception ex2) {
            // Becomes the text of the result notice; it stays empty on success.
            failMsg=ex2.getMessage();
            AppLog.verbose(tableName,"failed to backup db " +ex2.getMessage());
            ex2.printStackTrace();
            ok = false;
        } finally {
            if (items!=null) items.close();
            if (itemsdata!=null) itemsdata.close();
            if (lookup!=null) lookup.close();
            if (mainAdapter!=null) {mainAdapter.close(); mainAdapter=null;}
            if (bakAdapter!=null) {bakAdapter.close(); bakAdapter=null;}
            if (rep!=null) rep.close();
			//temp file must always be deleted
			if (FileHelper.hasFile(tempDb)) {
                // After every handle is closed, the temp database and its journal are removed on
                // both success and failure.
                FileHelper.deleteFile(tempDb);
            }
			if (FileHelper.hasFile(tempDb+"-journal")) {
				FileHelper.deleteFile(tempDb+"-journal");
            }
        }
    
        //vacuum after any backup/restore
        try {
            // The vacuum runs after both success and failure, and its errors are ignored.
            AppSettings.vacuumIfNeeded(null,context,true,false);
        } catch (Exception ex2) {
        }
        if (endMsgId > 0) {
			//send the result notification
			try {
				// The result handler is progressHandler if set, otherwise
				// ShelfPreferences.handler, otherwise ShelfBaseActivity.activeHandler.
				Handler hand = this.progressHandler==null?ShelfPreferences.handler:this.progressHandler;
				hand=hand==null?ShelfBaseActivity.activeHandler:hand;
				new ActionRequest(0,endMsgId,failMsg,hand).post();
			} catch (Exception ex2) {
				
			}
        }
        return ok;
    }

    /**
     * Rotates and deletes any existing main.db, then writes a fresh copy through copyDatabase.
     * pref_last_backup is recorded only when that copy succeeds.
     */
    public boolean backupDatabase(int currentRequestId,int endMsgId) throws Exception {
        String backupFolder = FileHelper.getBackupDir();
        String dName = getDbFileName(0);
        if (FileHelper.fileExists(backupFolder, dName)) {
            copyFileWithProgress(backupFolder, dName, currentRequestId);
        }
        FileHelper.deleteFileIn(backupFolder, dName);
        //backup main db
        boolean result = copyDatabase(backupFolder + dName, "BACKUP", true, currentRequestId, endMsgId, false);
        if (result) {
			//update last backup date for auto backup
			saveLastBackupTime(context);
        }
        return result;
    }

    /**
     * Copies numbered images from the image folder into the backup folder. It returns true without
     * copying when transfer storage is not writable, and it throws on the first failed copy.
     */
    public boolean backupImages(int startMsgId) throws Exception {
        if (!FileHelper.isXferWritable()) return true;
        final String backupFolder = FileHelper.getBackupDir();
        final ActionRequest request = new ActionRequest(0,startMsgId, ResourceText.getString(context,StringResourceIds.action_backup_copy_images),progressHandler);
        if (startMsgId>0) {
            request.total=0;
            request.attach(progressHandler);
            request.onFinished=new Runnable() {
                public void run() { request.finish(ShelfPreferences.handler); }
            };
        }
	    List<RecordInfo> imgFiles = FileHelper.getDirFile(FileHelper.imageDir).listEntries(false,"^[0-9]+\\.jpg");
	    request.progress=0;
	    request.total=imgFiles.size();
		request.step=1;
	    
	    List<RecordInfo> backFiles = FileHelper.getDirFile(FileHelper.getBackupDir()).listEntries(false,"^[0-9]+\\.jpg");
        int bakcnt =0;
        AppLog.verbose("backup","backup images * "+imgFiles.size()+" vs "+backFiles.size() + " "+FileHelper.imageDir);
        
		for (int i = 0; i < imgFiles.size(); i++) {
		    if (bakcnt%1==0) request.post();
	        RecordInfo img = imgFiles.get(i);
	        if (!img.name.matches("^[0-9]+\\.jpg")) continue;
	        RecordInfo bak = CommonUtils.findByKey(backFiles, img.name );
	        if (bak != null) {
	        	// Backup entries already handled are removed from backFiles, so later name lookups
	        	// search a shorter list.
	        	if (bak.size == img.size && !bak.equals(img)) {
		        	backFiles.remove(bak);
		        	continue;
	        	}
	        }
	        StorageFile sourcef = FileHelper.getImageFile(img.name);
	        StorageFile backf = FileHelper.getFile(backupFolder, img.name);
	        //just check byte length
	        if(backf.exists() && backf.length() == sourcef.length()) continue;
	        // Before this, a backup file whose byte length equals the source's is left as it is.
	        if (!FileHelper.copyStreams(sourcef, backf, true)) throw new Exception("error copying backup image "+img);
	        if (bak != null) backFiles.remove(bak);
	        bakcnt++;
	    }//for imgFiles
        
        //mark the transfer as finished
		if (bakcnt>0) {
			// The transfer marker is created only when at least one image was copied.
			FileHelper.createFile(FileHelper.getDeviceXferPath(),true);
		}
        AppLog.verbose("backup","copied backup images *"+bakcnt);

        //always ensure backup dir present
        FileHelper.createFile(BackupManager.getBackupDir(),true);
        return true;
    }

    /**
     * requestId 0 gives a null request, so scheduled backups rotate without progress notices; the
     * history depth comes from AppSettings.backupKeepHistory.
     */
    private void copyFileWithProgress(String toDir, String fromFile, int requestId) {
        //prepare the request if we have a notification number, else set to null
        ActionRequest request = requestId > 0 ? new ActionRequest(0, requestId, ResourceText.getString(context, StringResourceIds.action_backup_copy_images), progressHandler) : null;
        FileHelper.rotateBackups(toDir, fromFile, 9, AppSettings.backupKeepHistory, request, false);
    }
    
    //scheduled backup performed here
    public static void runScheduledBackup(Context context) {
        // An interval of 0 turns scheduled backups off.
        if (AppSettings.backupInterval==0) return;
	
        SharedPreferences sp = AppSettings.getPreferences(context);
		
        //get backup interval
        int days = AppSettings.backupInterval;            
        
        //subtract one hour
        int hrs = days * 24 - 1;
        // The due window is the interval in hours minus one; for example 7 days gives 167 hours. A
        // null result from syncPrefDate ends the run without a backup.
        boolean backupres=false;
        String backupDate = CloudSync.syncPrefDate(sp, context, "pref_last_backup",hrs,false);
        if (backupDate==null) return;

        String message = "";
        try {
            // An exception's message is appended to the failure notice, for example ": Copy Main
            // Pref Failed".
            backupres = performBackup(context, sp);
        } catch(Exception ex) {
            message=": "+ex.getMessage();
        }
        
        AppLog.verbose("alarm","backed up "+backupres);
        
        //show notification
        if (AppSettings.backupNotification) {
        	// Shows success text, or failure text plus the message, only when backup notifications
        	// are enabled.
        	Context ctx = context;
        	String msg = ResourceText.getString(ctx, StringResourceIds.pref_action_backup_done);
        	msg = backupres ? msg : ResourceText.getString(ctx, StringResourceIds.pref_action_backup_failed)+message;
	        UiHelper.showNotification(context, ResourceText.getString(ctx, StringResourceIds.app_name), msg);
    	}
    }
    
	/**
	 * Backs up preferences, the database and then images, all with id 0 and so without progress
	 * notices. backupPreferences and backupImages either return true or throw, so their failures
	 * end the chain by exception; a database failure only sets the result to false.
	 */
	public static boolean performBackup(Context context, SharedPreferences prefs) throws Exception {
    	BackupManager bman = new BackupManager(context, PreferenceStore.getSettingsFile(context, prefs, true));
        boolean result=bman.backupPreferences(0);
        if (!bman.backupDatabase(0,0)) result=false; //local backup
        if (FileHelper.isXferWritable()) {
        	if (!bman.backupImages(0)) result=false;
        }
        
        return result;
    }

}
