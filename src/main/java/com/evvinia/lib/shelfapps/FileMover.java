/*
 * Moves and copies the app's file trees between storage locations on background threads, and
 * reports progress and a final result through an ActionRequest. Each public entry bumps the shared
 * moveSequence and stamps it on the request as callerId. The loops in moveTree, copyTree and
 * moveFromOldStorage compare the two and quit at their next check once a later entry has bumped
 * the counter. moveTree and copyTree walk a source tree and move or copy each file, retrying once
 * in SAF mode; the first failure is recorded in request.errorMessage with action 10155. The entry
 * points then set the final action and call invokeCallback, while moveFromOldStorage also switches
 * FileHelper.storageMode and saves it.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;

import app.saf.SafStorage;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so moveSequence and the SafStorage.safMode flipping below are shared by
 * every running move.
 */
public class FileMover {

    /**
     * Bumped by each public entry; a request whose callerId is 0 is never stopped by the mismatch
     * checks.
     */
    protected static long moveSequence = 0;

    public static void moveImages(final Activity activity, final ActionRequest request){

        // Bumped before the worker starts, so an older loop still running sees the mismatch at its
        // next check and returns.
        moveSequence++;
        request.callerId = moveSequence;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Only modes 2 and 3 start a move; any other mode goes straight to the callback.
                switch (FileHelper.storageMode) {
                    case 2:
                        moveStorageToPhone(activity, request);
                        break;
                    case 3:
                        moveInternalToStorage(activity, request);
                        break;
                }

                // The callback gets 10154 here whatever moveFromOldStorage left in request.action;
                // a failure shows only through request.errorMessage.
                request.action = 10154;
                AppLog.verbose("move", "final callback (images) " + request.action);
                request.invokeCallback();
            }
        }, "MoveImages");
        thread.start();

    }

    private static void moveStorageToPhone(final Activity activity, final ActionRequest request){

        AppLog.warn("MOVE FILES", "Moving Storage to Phone");

        // Mode 2: images go from the storage images folder into the internal one.
        String fromPath = FileHelper.getStorageImagesPath();
        String toPath = FileHelper.internalImagesPath;
        moveFromOldStorage(activity, fromPath, toPath, request);
    }

    private static void moveInternalToStorage(final Activity activity, final ActionRequest request){

        AppLog.warn("MOVE FILES", "Moving Internal to Storage");

        // Mode 3: the reverse direction, internal images out to the storage images folder.
        String fromPath = FileHelper.internalImagesPath;
        String toPath = FileHelper.getStorageImagesPath();
        moveFromOldStorage(activity, fromPath, toPath, request);
    }

    public static void moveScoped(final Activity activity, final ActionRequest request, final String scope){

        moveSequence++;
        request.callerId = moveSequence;

        Thread thread = new Thread(new Runnable() {
            public void run() {

                AppLog.verbose("move", "start scoped move");

                try {
                    // The backup runs before anything is moved; if it throws, the failure is only
                    // logged and the move still goes ahead.
                    BackupManager.performBackup(activity, AppSettings.getPreferences(activity));
                } catch (Exception e) {
                    AppLog.verbose("move", "backup failed");
                }

                int c = 0;
                int total = 0;

                // Each moveTree resets request.count, so total must read it right after the call
                // it measures; the add below picks up only the images move, not languages.
                moveTree(activity, request, FileHelper.withSeparator(scope+"languages"), FileHelper.getLanguagesPath(), "");
                moveTree(activity, request, FileHelper.withSeparator(scope+"images"), FileHelper.getImagesPath(), "");
                total+=request.count;

                // Three scoped folders feed the same documents path; moveTree moves a folder whole
                // only when its destination is missing, otherwise it merges file by file.
                moveTree(activity, request, FileHelper.withSeparator(scope+"exports"), FileHelper.getDocumentsPath(), "");
                moveTree(activity, request, FileHelper.withSeparator(scope+"imports"), FileHelper.getDocumentsPath(), "");
                moveTree(activity, request, FileHelper.withSeparator(scope+"documents"), FileHelper.getDocumentsPath(), "");
                moveTree(activity, request, FileHelper.withSeparator(scope+"sync"), FileHelper.getSyncPath(), "");
                moveTree(activity, request, FileHelper.withSeparator(scope+"logs"), FileHelper.getLogsPath(), "");
                moveTree(activity, request, FileHelper.withSeparator(scope+"backups"), FileHelper.getBackupsDir(), "");

                // The older fixed locations are merged in after the scoped folders, into the same
                // targets.
                moveTree(activity, request, FileHelper.getOldLogsPath(), FileHelper.getLogsPath(), "");
                moveTree(activity, request, FileHelper.getOldSyncPath(), FileHelper.getSyncPath(), "");
                moveTree(activity, request, FileHelper.getOldLanguagesPath(), FileHelper.getLanguagesPath(), "");

                // The second images count added to total comes from this storage-images move.
                moveTree(activity, request, FileHelper.getStorageImagesPath(), FileHelper.getImagesPath(), "");
                total+=request.count;

                // Once errorMessage is set by any of these calls it stays set, so every later
                // moveTree here also returns false.
                moveTree(activity, request, FileHelper.getOldRootPath(), FileHelper.getDocumentsPath(), "");
                // A failed move leaves its error message; the backup copies below do not count.
                final boolean moved = CommonUtils.isNullOrBlank(request.errorMessage);

                //restore images into a backup location
                String backups = FileHelper.backupPath;
                // A blank backupPath means no backup folder is configured, which forces the scoped
                // backups folder below.
                boolean useDefaultBackup = CommonUtils.isNullOrBlank(backups);

                AppLog.verbose("move", "check scoped backups folder location");
                // Switches to scope/backups when none is configured, or when that folder exists
                // and the configured path equals the scope ignoring case.
                if((FileHelper.exists(FileHelper.withSeparator(scope + "backups")) && !CommonUtils.isNullOrBlank(backups) && scope.equalsIgnoreCase(backups)) || useDefaultBackup){
                    backups = FileHelper.withSeparator(scope+"backups");
                    AppLog.verbose("move", "change backups folder location to " + backups);
                    //change backup location
                    AppSettings.setAltBackupPath(activity, backups);
                }

                AppLog.verbose("move", "scoped copy images back");
                // String.matches needs the whole name to fit, so "123.jpg" is copied but
                // "cover.jpg" and "12.jpeg" are not; fullSync true adds no scope subfolder.
                copyTree(activity, request, FileHelper.withSeparator(scope+"images"), backups, "^[0-9]+\\.jpg", true);
                // copyTree resets request.count too, so c and total take each copy's count
                // straight after the call.
                c+=request.count;
                total+=request.count;

                // When the scope is the default root, only the first copy runs.
                if(!FileHelper.withSeparator(scope).equalsIgnoreCase(FileHelper.getDefaultRootPath())){
                    copyTree(activity, request, FileHelper.getImagesPath(), backups, "^[0-9]+\\.jpg", true);
                    c+=request.count;
                    total+=request.count;
                }

                AppLog.verbose("move", "scoped move finished *" + c +" images, *" + total + " backup images");
                // The images marker is written only if at least one image was copied; the rescan
                // marker is written every time, even after a failed move.
                if(c>0) FileHelper.writeMarker(backups + "images_backup.txt", false);
                FileHelper.writeMarker(FileHelper.getRescanMarkerPath(), true);

                // The result rests on the move errors only, since moved was taken before the
                // backup copies.
                request.action = moved ? 10154 : 10155;
                AppLog.verbose("move", "final callback (scoped) " + request.action);
                request.invokeCallback();

            }
        }, "MoveFiles");
        thread.start();
    }

    public static void moveFiles(final Activity activity, final ActionRequest request, final String fromPath, final String toPath, final String pattern, final int countImages){

        moveSequence++;
        request.callerId = moveSequence;

        final String source = fromPath;
        final String target = toPath;

        Thread thread = new Thread(new Runnable() {
            public void run() {

                AppLog.verbose("move","start move files " + source + " to " + target);

                //main move
                AppLog.verbose("move","main move " + source + " to " + target);
                // With a non-blank pattern no folder is moved whole; only files whose names match
                // are moved.
                boolean ok = moveTree(activity, request, source, target, pattern);

                if(ok){
                    // The marker goes in the target only when countImages is 1 and at least one
                    // entry was counted.
                    if(request.count>0 && countImages == 1) {
                        AppLog.verbose("move", "mark images as copied to backup");
                        FileHelper.writeMarker(target + "images_backup.txt", false);
                    }
                }

                // Progress goes out on clones, so the request still holds the code it started
                // with: 10154 when the move went through, else 10155 for the callback.
                if(ok) {
                    request.action = 10154;
                }
                // When moveTree stops through its guard or a callerId mismatch it sets no action,
                // so the callback then carries whatever action the caller left on the request.
                AppLog.verbose("move", "final callback (files) " + request.action);
                request.invokeCallback();
            }
        }, "MoveFiles");
        thread.start();
    }

    protected static boolean moveTree(Activity activity, ActionRequest request, String fromPath, String toPath, String pattern){

        // Both are reset on every call, so callers read count only for the latest tree.
        request.position = 0;//start from first file...
        request.count = 0;

        // Rejects, for example, a fromPath of "/sd" (3 chars) or a toPath of exactly 3 chars; this
        // early false sets no errorMessage.
        if(fromPath==null || toPath==null || fromPath.length()<=3 || toPath.length()==3) return false;

        String fromTree;
        String toTree;
        String fileName;
        String msg = "Move Failed";
        // Saved so the SAF retry below can switch the flag on and the finally block can put it
        // back on every exit.
        boolean restoreSafMode = SafStorage.safMode;

        try{
            // If the resource lookup throws, the plain "Move Failed" text is kept.
            msg = ResourceText.getString(activity, StringResourceIds.error_import_nofile);
        }
        catch(Exception e){}

        try {

            fromTree = FileHelper.withSeparator(fromPath);
            toTree = FileHelper.withSeparator(toPath);

            AppLog.verbose("MOVE FILES", "from " + fromTree);
            AppLog.verbose("MOVE FILES", "to " + toTree);

            ArrayList<String> folders = new ArrayList<>();
            ArrayList<String> foldersEmpty = new ArrayList<>();
            ArrayList<String> files = new ArrayList<>();
            int total;
            int c = 0;
            int i;
            String f;

            // The root itself comes first, so when the destination root is missing the whole tree
            // moves in one moveFolder call.
            files.add(fromTree);
            FileHelper.listFolders(fromTree, files);//get folders only

            AppLog.verbose("MOVE FOLDERS", "* " + files.size());

            // Provisional total padded by 100 for the folder phase; it is recomputed once the
            // files are listed.
            total = files.size() + 100;
            i = 0;


            while (i < files.size()) {

                //go thru each folder and check if we should stop or not
                if(request.callerId!=0 && request.callerId!=moveSequence){
                    AppLog.verbose("MOVE FILES", "stopping move (folders), calling id mismatch");
                    return false;
                }

                f = files.get(i);
                // String.replace swaps every occurrence: with fromTree "/a/" and toTree "/b/",
                // "/a/x/" becomes "/b/x/".
                fileName = f.replace(fromTree, toTree);

                // A folder whose destination already exists is left here and merged file by file
                // in the second loop.
                if (FileHelper.exists(f)) {
                    if (!FileHelper.exists(fileName)) {
                        if(CommonUtils.isNullOrBlank(pattern)){
                            boolean ok = FileHelper.moveFolder(f, fileName);
                            if(ok) request.count++;
                            AppLog.verbose("MOVE FILES", "Moved Folder: " + ok + " from " + f + " to " + fileName);

                            reportProgress(request, total, c);
                        }
                    }
                }
                i++;
                // c grows for every folder entry, moved or not, so its positions line up with the
                // total computed below.
                c++;
            }

            //delete old folder
            AppLog.verbose("MOVE FILES", "Remove Empty folders");
            FileHelper.removeEmptyFolders(fromPath, "");

            //get all files in old folders in orig and new folders in destination
            FileHelper.listFiles(fromTree, folders);//orig
            // The destination is listed only to size the progress total and its starting point.
            FileHelper.listFiles(toTree, foldersEmpty);//dest

            // For example 3 folder entries, 2 files already at the destination and 5 source files
            // give total 10; c starts at 3 + 2 = 5, and the last file reports position 10.
            total = folders.size() + files.size() + foldersEmpty.size();//get count of all total files
            AppLog.verbose("MOVE FILES", "* " + folders.size() + " + " + foldersEmpty.size());

            int k = 0;//folder index that contains the file
            String filePath;
            String file = null;

            c = c+ foldersEmpty.size();

            i = 0;
            while (i<folders.size()) {
                if(request.callerId!=0 && request.callerId!=moveSequence){
                    AppLog.verbose("MOVE FILES", "stopping move, calling id mismatch");
                    return false;
                }
                file = folders.get(i);

                // Splits at the last separator: "/a/x/1.jpg" gives the folder "/a/x/" and the name
                // "1.jpg".
                k = file.lastIndexOf(FileHelper.separator)+1;
                filePath = file.substring(k);
                file = file.substring(0, k);
                // Maps with the raw fromPath and toPath, not the separator-terminated trees.
                fileName = file.replace( fromPath, toPath );

                AppLog.verbose("MOVE FILES", "Moving File: " + file + " " + filePath + " to " + fileName);

                boolean skip = false;
                // The whole file name must match the pattern.
                if(!CommonUtils.isNullOrBlank(pattern) &&(!filePath.matches(pattern))){
                    //files not matching the pattern are left where they are
                    skip = true;
                }

                boolean err = false;
                if(!skip){
                    try{
                        err = !FileHelper.moveFile(file, fileName, filePath, filePath, true, true);
                    }
                    catch(Exception e){
                        err = true;
                    }

                    if(err) {
                        //retry in SAF mode (left on until the whole move ends)
                        try{
                            // The flag stays on for the remaining files until the finally block
                            // restores it.
                            SafStorage.safMode = true;
                            err = !FileHelper.moveFile(file, fileName, filePath, filePath, true, true);
                        }
                        catch(Exception e){}
                    }
                }
                //if err message then return false
                if(err){
                    // The first failed file stops the loop; files moved before it stay at the
                    // destination, and the catch records the message and 10155.
                    throw new Exception(msg);
                }

                // Skipped files are counted and reported too.
                request.count++;
                reportProgress(request, total, c);
                i++;
                c++;
            }
            //remove any empty folders
            AppLog.verbose("MOVE FILES", "final remove empty");
            FileHelper.removeEmptyFolders(fromPath, "");
            //remove empty on original (source) too
            String fromOriginal = FileHelper.getOriginalPath();
            // A prefix either way triggers the cleanup: fromPath "/s/app/x" with original "/s/app"
            // also cleans "/s/app".
            if(fromPath.startsWith(fromOriginal) || fromOriginal.startsWith(fromPath)){
                AppLog.verbose("MOVE FILES", "final remove empty orig");
                FileHelper.removeEmptyFolders(fromOriginal, "");
            }

        }
        catch(Exception e){
            request.errorMessage = e.getMessage();
            request.action = 10155;
            AppLog.verbose("MOVE FILES", "move error: " + e.getMessage());
        }
        finally {
            SafStorage.safMode = restoreSafMode;
        }
        // Returns false whenever request.errorMessage is non-blank, including a message left on
        // the request by an earlier call.
        return CommonUtils.isNullOrBlank(request.errorMessage);
    }

    /**
     * Progress is sent on a clone through the request's handler, so the caller's request keeps its
     * own command, position and data. The position is one-based: i + 1.
     */
    private static void reportProgress(ActionRequest request, int total, int i){

        ActionRequest checker = request.clone();
        // 10156 marks progress, apart from the final codes 10154 and 10155 set on the request
        // itself.
        checker.action = 10156;
        checker.total = total;
        checker.position = i+1;
        checker.data = null;
        request.process(checker);
    }

    protected static boolean copyTree(Activity activity, ActionRequest request, String fromPath, String toPath, String pattern, Boolean fullSync){

        // Same reset and guard as moveTree, with the same early false and no errorMessage.
        request.position = 0;//start from first file...
        request.count = 0;

        if(fromPath==null || toPath==null || fromPath.length()<=3 || toPath.length()==3) return false;

        String fromTree;
        String toTree;
        String fileName;
        String msg = "Copy Failed";
        boolean restoreSafMode = SafStorage.safMode;

        try{
            msg = ResourceText.getString(activity, StringResourceIds.error_import_nofile);
        }
        catch(Exception e){}

        try {

            String root = "";//for scoped
            // Without fullSync, the scope folder is appended to both paths by plain concatenation,
            // so "/a/" plus "x/" gives "/a/x/"; fromPath must already end with a separator for
            // this to nest.
            if(!fullSync) root = FileHelper.withSeparator(FileHelper.getScopeFolder());
            fromTree = FileHelper.withSeparator(fromPath + root);
            toTree = FileHelper.withSeparator(toPath + root);

            AppLog.verbose("MOVE (COPY) FILES", "from " + fromTree);
            AppLog.verbose("MOVE (COPY) FILES", "to " + toTree);

            ArrayList<String> folders = new ArrayList<>();
            ArrayList<String> foldersEmpty = new ArrayList<>();
            ArrayList<String> files = new ArrayList<>();
            int c;
            int total;
            int i;

            files.add(fromTree);
            FileHelper.listFolders(fromTree, files);//get folders only

            AppLog.verbose("MOVE FOLDERS", "* " + files.size());

            total = files.size() + 100;
            c = 0;

            //get all files in old folders in orig and new folders in destination
            FileHelper.listFiles(fromTree, folders);//orig
            // As in moveTree, the destination listing only sizes the progress total; there is no
            // folder phase here.
            FileHelper.listFiles(toTree, foldersEmpty);//dest

            total = folders.size() + files.size() + foldersEmpty.size();//get count of all total files
            AppLog.verbose("MOVE (COPY) FILES", "* " + folders.size() + " + " + foldersEmpty.size());

            // Progress starts after the existing destination files, so the first copied file
            // reports position c + 1.
            c = c+foldersEmpty.size();


            int k;//folder index that contains the file
            String filePath;
            String file = null;

            i = 0;
            while (i<folders.size()) {

                if(request.callerId!=0 && request.callerId!=moveSequence){
                    AppLog.verbose("MOVE FILES", "stopping move, calling id mismatch");
                    return false;
                }

                file = folders.get(i);

                k = file.lastIndexOf(FileHelper.separator)+1;
                filePath = file.substring(k);
                file = file.substring(0, k);
                // Mapping by the raw fromPath keeps any scope subfolder: "/a/x/" becomes "/b/x/"
                // for fromPath "/a/" and toPath "/b/".
                fileName = file.replace( fromPath, toPath );

                AppLog.verbose("MOVE (COPY) FILES", "Copying File: " + file + " " + filePath + " to " + fileName);

                //if pattern is set then filter check it
                boolean skip = false;

                if(!CommonUtils.isNullOrBlank(pattern) &&(!filePath.matches(pattern))){
                    skip = true;
                }

                boolean err = false;
                if(!skip){
                    try{
                        // A copy leaves the source in place, so no empty-folder cleanup follows.
                        err = !FileHelper.copyFile(file, fileName, filePath, filePath, true);
                    }
                    catch(Exception e){
                        err = true;
                    }

                    if(err){
                        //retry in SAF mode (left on until the whole copy ends)
                        try{
                            SafStorage.safMode = true;
                            err = !FileHelper.copyFile(file, fileName, filePath, filePath, true);
                        }
                        catch(Exception e){}
                    }
                }
                if(err){
                    // The first failed copy stops the loop; files already copied stay at the
                    // destination.
                    throw new Exception(msg);
                }
                request.count++;
                reportProgress(request, total, c);

                i++;
                c++;
            }
            AppLog.verbose("MOVE (COPY) FILES", "finished");

        }
        catch(Exception e){
            request.errorMessage = e.getMessage();
            request.action = 10155;
            AppLog.verbose("MOVE (COPY) FILES", "copy error: " + e.getMessage());
        }
        finally {
            SafStorage.safMode = restoreSafMode;
        }
        return CommonUtils.isNullOrBlank(request.errorMessage);
    }

    private static void moveFromOldStorage(final Activity activity, final String fromPath, final String toPath, final ActionRequest request){

        request.position = 0;//start from first file...
        request.count = 0;

        final String[] files;
        final String[] files2;
        final int countExisting;
        final int countToMove;
        String msg = "Move Failed";

        try{
            msg = ResourceText.getString(activity, StringResourceIds.error_import_nofile);
        }
        catch(Exception e){}

        try {

            // The destination is listed before it is created, only to count the files already
            // there.
            files = FileHelper.listNames(toPath);
            files2 = FileHelper.listNames(fromPath);
            FileHelper.createFolder(toPath, FileHelper.folderOptions);

            AppLog.verbose("MOVE (OLD STORAGE) FILES", "from " + fromPath);
            AppLog.verbose("MOVE (OLD STORAGE) FILES", "to " + toPath);

            countExisting = files.length;
            countToMove = files2.length;

            int total = countExisting + countToMove;
            // For example 4 existing and 6 to move give total 10; progress runs from position 5 to
            // 10.
            int c = countExisting;
            String f;

            for (String file : files2) {

                // A superseded move returns quietly, leaving storageMode and the stored setting
                // untouched.
                if(request.callerId != 0 && request.callerId != moveSequence) return;

                f = file;
                AppLog.verbose("MOVE FILES", "Moving: " + f);
                // A failed file throws, so storageMode is neither changed nor saved, and files
                // moved earlier stay at the destination.
                if(!FileHelper.moveStorageFile(fromPath, toPath, f, f, true)){
                    throw new Exception(msg);
                }
                request.count++;

                reportProgress(request, total, c);

                c++;
            }

            AppLog.verbose("MOVE FILES", "update storage location");
            // Pending mode 2 settles to 0 and pending 3 to 1; checked in this order, the first
            // change cannot trigger the second.
            if(FileHelper.storageMode == 2){
                FileHelper.storageMode = 0;
            }
            if(FileHelper.storageMode == 3){
                FileHelper.storageMode = 1;
            }

            request.action = 10154;

            AppLog.verbose("MOVE FILES", "final remove empty");
            FileHelper.removeEmptyFolders(fromPath, "");

            AppLog.verbose("MOVE (OLD STORAGE)", "update sotrage location to " + FileHelper.storageMode);
            // The new mode is persisted only after every file has moved.
            FileHelper.saveStorageMode(activity);
        }
        catch(Exception e){
            request.errorMessage = e.getMessage();
            request.action = 10155;

            AppLog.verbose("MOVE (OLD STORAGE) FILES", "copy error: " + e.getMessage());
        }
    }

    public static void removeUnusedImages(List<String> queries){
        // Uses the shared images root as the folder to clean.
        removeUnusedImagesIn(queries, FileHelper.imagesRoot);
    }

    public static void removeUnusedImagesIn(List<String> queries, String root){

        String name;
        int k;
        boolean okay = false;
        //remove unused images
        for(String file: FileHelper.listNames(root)) {
            name = FileHelper.getFile(root, file).getName();
            // Drops the extension: "42.jpg" becomes "42"; with k > 0 a name that starts with its
            // only dot, such as ".nomedia", keeps its full name.
            k = name.lastIndexOf('.');
            if (k > 0) {
                name = name.substring(0, k);
            }

            // Only image files are candidates, and List.contains compares the bare name exactly,
            // so "42.jpg" is deleted unless queries holds "42".
            okay = FileHelper.isImageFile(file) && !queries.contains(name);

            if (okay) {
                //remove image that is not used
                AppLog.verbose("Images", "remove unused image: " + file);
                FileHelper.deleteFile(root, file);
            }
        }
    }
}
