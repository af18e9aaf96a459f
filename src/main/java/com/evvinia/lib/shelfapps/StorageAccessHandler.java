/*
 * Runs a chain of one-time storage migration checks and reruns it after each move activity
 * finishes. runStorageMoveCheck tries the checks in turn, and one that launches MoveImagesProgress
 * returns true. onMoveResult, keyed by the request code of that launch, cleans up the source
 * folder, reloads storage and runs the chain again. Progress is kept in preferences as a capped
 * move version plus the last permission state, and sourcePath links a launch to its result.
 * device_xfer.txt marker files record finished moves so checks skip them later.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Handler;

import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RecordInfo;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.util.List;

public class StorageAccessHandler
{
    /**
     * Version saved by finishMove, and used in place of the saved one when the permission state
     * has changed.
     */
    private static int moveVersion = 0;
    /**
     * Cap on the saved version. Once it is reached, the checks are skipped until the permission
     * state changes.
     */
    private static int maxMoveVersion = 3;
    /**
     * Source folder of the move in progress. runStorageMoveCheck resets it, so cleanupMoveTarget
     * must run before the chain restarts.
     */
    private static String sourcePath = "";

    public static boolean runStorageMoveCheck(Activity activity, Handler handler)
    {
        try
        {
            sourcePath = "";

            int previousVersion = getMoveVersion(activity);
            // The value is 1 when write permission is held and -1 otherwise. finishMove saves 0,
            // so the next check sees a change either way.
            int accessStorage = ShelfUiHelper.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") ? 1 : -1;
            AppLog.verbose("storage", "check storage move " + previousVersion + " " + accessStorage + " " + FileHelper.storageMode + " " + (FileHelper.storageMode == 4));
            if (!FileHelper.isSyncModeActive())
            {
                if (getAccessStorage(activity) != accessStorage) previousVersion = moveVersion;

                // For example, with saved version 2, the same permission and no move found, the
                // pass ends by saving 3, and the next call returns here.
                if (previousVersion >= maxMoveVersion) return false;

                // The first check that launches a move ends the pass. startScopeMoveIfNeeded only
                // records a pending move and returns false, so later checks still run.
                if (checkAppImagesMove(activity)) return true;

                if (checkSyncCache(activity)) return true;

                if (startScopeMoveIfNeeded(activity)) return true;
                
                if (checkBackupFolders(activity)) return true;
            }

            boolean shownMoveConfirmation = false;
            // Storage modes 0 and 1 queue a pending move of type 3 or 5 and go straight to the
            // progress screen, as active sync mode does.
            if (FileHelper.storageMode == 0)
            {
                ShelfPreferences.setPendingMove(activity, 3);
                shownMoveConfirmation = true;
            }

            if (FileHelper.storageMode == 1)
            {
                ShelfPreferences.setPendingMove(activity, 5);
                shownMoveConfirmation = true;
            }

            if (shownMoveConfirmation || FileHelper.isSyncModeActive())
            {
                // Version 0 and access 0 are saved before launching, so the pass after the result
                // starts over.
                finishMove(activity);

                Intent intent = new Intent(activity, MoveImagesProgress.class);
                activity.startActivityForResult(intent, 10154);
                return true;
            }
            else
            {
                // No move is needed, so paths are reinitialized, the image marker is placed if
                // needed, and this pass is counted (saved 1 becomes 2).
                FileHelper.initialize(activity);
                clearImageMarker();
                saveMoveVersion(activity, ++previousVersion, accessStorage);
            }

            return false;
        }
        catch (Exception e)
        {
            UiHelper.showShortToast(activity, ResourceText.getString(activity, StringResourceIds.dlg_pref_move_images_failed) + " " + e.getMessage());
            return false;
        }
    }

    private static int getMoveVersion(Context context)
    {
        try
        {
            SharedPreferences pref = AppSettings.getPreferences(context);

            return pref.getInt("pref_move_version", 0);
        }
        catch (Exception e)
        {
            AppLog.verbose("move", "failed to get current move upgrade version");
            // -1 is below the cap, so the checks still run, and the next save stores 0.
            return -1;
        }
    }

    public static void finishMove(Context context)
    {
        saveMoveVersion(context, moveVersion, 0);
        ShelfAppHome.loadAttempted = false;
    }

    private static boolean startScopeMoveIfNeeded(Activity activity)
    {
        if (!FileHelper.isDeviceMode()) return false;
        
        // In device mode without the transfer marker, an existing images root queues a type 5
        // move. Which log message is written depends on which other folders exist, and every path
        // returns false.
        if(FileHelper.hasFile(FileHelper.getDeviceXferPath())) return false;
        
        if(FileHelper.hasFile(FileHelper.getImagesRoot()) && FileHelper.hasFile(FileHelper.getBackupsDir()))
        {
            AppLog.verbose("move" ,"start move to scope (found image/backup folders)");
            ShelfPreferences.setPendingMove(activity, 5);
            return false;
        }
        
        if(FileHelper.hasFile(FileHelper.getImagesRoot()) && FileHelper.hasFile(FileHelper.getLanguagesRoot()))
        {
            AppLog.verbose("move","start move to scope (found image/language folders)");
            ShelfPreferences.setPendingMove(activity, 5);
            return false;
        }
        
        if(FileHelper.hasFile(FileHelper.getImagesRoot()))
        {
            AppLog.verbose("move", "start move to scope (no markers)");
            ShelfPreferences.setPendingMove(activity, 5);
        }
        
        return false;
    }
    
    public static boolean checkBackupFolders(Activity activity)
    {
    	if(!FileHelper.isDeviceMode()) return false;
    	
    	String previousBackupsDir = "";
    	String backupsDir = FileHelper.getBackupDir();
    	String imagesDir = FileHelper.getImagesRoot();

    	//backup folder not named "backups", look for a "backups" sub folder
    	if(!FileHelper.getFileName(backupsDir).equalsIgnoreCase("backups")) 
    	{
    		// Both candidate paths lie inside the configured backup folder, and imagesDir is
    		// replaced by its images subfolder.
    		previousBackupsDir = FileHelper.addTrailingSeparator(backupsDir +"backups");
    		imagesDir = FileHelper.joinPath(backupsDir, "images");
    		if(FileHelper.hasFile(previousBackupsDir))
    		{
    			if(FileHelper.hasFile(imagesDir))
    			{
    				//if there are no scope files, just set the root and folder here and start the move
    				List<RecordInfo> folders = FileHelper.getDirFile(FileHelper.getCoversDir()).listEntries(false, "^[0-9]+\\.jpg");
    				// With no numbered .jpg files in the covers folder, the backup folder itself
    				// becomes the storage root. Its name and one separator character are cut off
    				// to give the parent path, its name becomes the folder, and a type 5 move is
    				// queued.
    				if(folders == null || folders.size() == 0)
    				{
    					String fileScopeFolder = FileHelper.getFileName(backupsDir);
    					AppSettings.setAltSdcardPath(activity, backupsDir.substring(0, backupsDir.length() - fileScopeFolder.length() - 1));
    					AppSettings.setAltSdcardFolder(activity, fileScopeFolder);
    					AppLog.verbose("move" ,"start move to scope (found image/backups folders, no scoped data)" + FileHelper.customRoot + " " + FileHelper.folderName);
    					
    					ShelfPreferences.setPendingMove(activity, 5);
    					return false;
    				}
    			}
    			
    			// update saved backup dir
    			AppSettings.setAltBackupPath(activity, previousBackupsDir);
    			// FileHelper is reinitialized after the backup path changes, so later path lookups
    			// use the subfolder.
    			FileHelper.initialize(activity);
    			backupsDir = previousBackupsDir;

    			AppLog.verbose("move","backups sub folder detected, moved to " + backupsDir);
    		}
    	}	
    	
    	// An images folder holding the marker is moved into the backup folder, unless it is that
    	// folder or lies under the app's files folder. Request code 10318 routes the result back
    	// through onMoveResult.
    	if (FileHelper.fileExists(imagesDir, "device_xfer.txt"))
    	{
    		if(!imagesDir.equals(backupsDir) && !imagesDir.startsWith(FileHelper.filesDir))
    		{
	    		AppLog.verbose("move","non backup images folder detected " + imagesDir);
	
	    		startMoveActivity(activity, imagesDir, backupsDir, null, "backup", 10318, 1);
	
	    		return true;
    		}
    	}

    	String altImagesDir = FileHelper.joinPath(backupsDir, "images");
    	if (FileHelper.fileExists(altImagesDir, "device_xfer.txt"))
    	{
    		if(!altImagesDir.equals(backupsDir) && !altImagesDir.startsWith(FileHelper.filesDir))
    		{
    			AppLog.verbose("move","backup images sub folder detected " + altImagesDir);
    			startMoveActivity(activity, altImagesDir, backupsDir, null, "backup", 10318, 1);
    			return true;
    		}
    	}

    	return false;
    }

    private static boolean checkSyncCache(Activity activity)
    {
        if (!FileHelper.isDeviceMode()) return false;

        AppLog.verbose("move", "test sync cache");

        // The marker in syncDir, written after a finished cache move, keeps this check from moving
        // again.
        if (FileHelper.fileExists(FileHelper.syncDir, "device_xfer.txt")) return false;

        String cacheSyncDir = FileHelper.joinPath(FileHelper.getCacheDir(), "sync");
        if (!FileHelper.hasFile(cacheSyncDir)) return false;

        //clean up restore and sync folders
        FileHelper.deleteFiles(FileHelper.joinPath(cacheSyncDir, "restore"), true);
        // The restore and sync subfolders are deleted first, so only the rest of the cache sync
        // folder moves into syncDir.
        FileHelper.deleteFiles(FileHelper.joinPath(cacheSyncDir, "sync"), true);

        startMoveActivity(activity, cacheSyncDir, FileHelper.syncDir, null, "cache sync", 10321, 0);

        return true;
    }

    private static void cleanupMoveTarget()
    {
        if(CommonUtils.isNullOrBlank(sourcePath)) return;

        // The backup folder is not deleted even when it was the source. Any other source loses its
        // marker and .nomedia files, and then the whole folder is deleted.
        if(!sourcePath.equals(FileHelper.getBackupDir()))
        {
            FileHelper.deleteFileIn(sourcePath, "device_xfer.txt");
            FileHelper.deleteFileIn(sourcePath, ".nomedia");

            FileHelper.deleteRecursive(sourcePath, null);
        }

        sourcePath = null;
    }

    private static void saveMoveVersion(Context context, int value, int accessStorage)
    {
        try
        {
            SharedPreferences pref = AppSettings.getPreferences(context);
            SharedPreferences.Editor edit = pref.edit();

            // Values above the cap are stored as the cap, so 4 becomes 3.
            int maxValue = value > maxMoveVersion ? maxMoveVersion : value;
            edit.putInt("pref_move_version", maxValue);
            edit.putInt("pref_access_storage", accessStorage);

            // commit writes synchronously, so the values are stored before the caller continues.
            edit.commit();
        }
        catch (Exception e)
        {
            AppLog.verbose("move", "failed to set current move upgrade version");
        }
    }

    private static int getAccessStorage(Context context)
    {
        try
        {
            SharedPreferences pref = AppSettings.getPreferences(context);

            return pref.getInt("pref_access_storage", 0);
        }
        catch (Exception e)
        {
            AppLog.verbose("move", "failed to get current access perm");
            return 0;
        }
    }

    private static boolean clearImageMarker()
    {
        if (!FileHelper.isDeviceMode()) return false;

        if(FileHelper.hasFile(FileHelper.getDeviceXferPath())) return false;

        List<RecordInfo> files = FileHelper.getDirFile(FileHelper.imageDir).listEntries(false, "^[0-9]+\\.jpg");

        // The marker is created when the image folder holds numbered .jpg files such as "42.jpg".
        // Every path returns false.
        if (files != null && files.size() > 0)
        {
            FileHelper.createFile(FileHelper.getDeviceXferPath(), false);
        }
        return false;
    }

    private static boolean checkAppImagesMove(Activity activity)
    {
        if (!FileHelper.isDeviceMode()) return false;

        AppLog.verbose("move", "test app images move");

        // The marker in imageDir means the app-internal images were already moved.
        if (FileHelper.fileExists(FileHelper.imageDir, "device_xfer.txt")) return false;

        String appImagesDir = FileHelper.joinPath(FileHelper.getFilesDir(), "images");

        if (!FileHelper.hasFile(appImagesDir)) return false;

        // The mask keeps numbered images, their temp_ variants such as "temp_42.jpg", and the
        // marker file.
        startMoveActivity(activity, appImagesDir, FileHelper.imageDir, "^(((temp_)?[0-9]+)\\.jpg)|(device_xfer.txt)", "app images", 10153, 0);

        return true;
    }

    private static void startMoveActivity(Activity activity, String sourceDir, String targetDir, String mask, String tag, int requestCode, int optionFlag)
    {
        Intent intent = new Intent(activity, MoveImagesProgress.class);

        intent.putExtra("movingFiles", Boolean.valueOf(true));

        intent.putExtra("fromPath", sourceDir);
        intent.putExtra("toPath", targetDir);

        if (mask != null) intent.putExtra("mask", mask);

        intent.putExtra("moveFlag", optionFlag);

        AppLog.verbose("move", "move folder " + tag + " from " + intent.getStringExtra("fromPath"));
        AppLog.verbose("move", "move folder " + tag + " to   " + intent.getStringExtra("toPath"));

        //save path for cleanup
        sourcePath = sourceDir;
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean onMoveResult(int requestCode, int resultCode, Intent data, Activity activity, Handler handler)
    {
        // Each case matches a request code used when launching MoveImagesProgress. Cleanup runs
        // before the rerun because runStorageMoveCheck resets sourcePath.
        switch (requestCode)
        {
            case 10153:
            {
                cleanupMoveTarget();
                ShelfPreferences.reloadStorage(activity);

                // The marker at getDeviceXferPath makes startScopeMoveIfNeeded and
                // clearImageMarker return early on the rerun.
                FileHelper.createFile(FileHelper.getDeviceXferPath(), false);
                runStorageMoveCheck(activity, handler);
                return true;
            }

            case 10154:
            {
                ShelfPreferences.reloadStorage(activity);

                // In transfer mode with forced .nomedia, transfer mode is turned off and the
                // images folder is cleared before the chain reruns.
                if(FileHelper.isXferMode() && FileHelper.forceNomedia)
                {
                    ShelfPreferences.setXferMode(activity, false);
                    ShelfUiHelper.clearImagesFolder(activity, FileHelper.imageDir);
                }

                runStorageMoveCheck(activity, handler);
                return true;
            }

            case 10321:
            {
                cleanupMoveTarget();
                ShelfPreferences.reloadStorage(activity);

                // This marker makes checkSyncCache return early on the rerun.
                FileHelper.createFileIn(FileHelper.syncDir, "device_xfer.txt", false);

                runStorageMoveCheck(activity, handler);
                return true;
            }
            
            case 10318:
            {
            	cleanupMoveTarget();
            	ShelfPreferences.reloadStorage(activity);
            	
                runStorageMoveCheck(activity, handler);
                return true;
            }

            default:
            {
                // Request codes not listed return false.
                return false;
            }
        }
    
    }
}
