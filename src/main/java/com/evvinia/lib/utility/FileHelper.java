package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.saf.LocalDocumentFile;
import app.saf.SafFile;
import app.saf.SafStorage;
import app.saf.StorageFile;

/**
 * Folders of the app's storage and file operations on plain paths or SAF documents. Folder paths
 * end with SEPARATOR. storageMode: 0 phone, 1 shared storage, 2 moving to phone, 3 moving to
 * shared storage, 4 app folder (scoped), 5 moving to the app folder.
 */
public class FileHelper {

    public static final String SEPARATOR = "/";
    public static final String separator = SEPARATOR;
    public static final char SEPARATOR_CHAR = '/';

    public static int storageMode = 4;
    public static int folderOptions = 0;
    public static boolean forceNomedia = false;
    public static boolean mediaScan = false;
    public static String folderName = "";
    public static String customRoot = "";
    public static String backupOverride = "";
    public static String backupPath = "";
    public static String filesDir = "";
    public static String internalDir = "";
    public static String cacheDir = "";
    public static String sdRoot = "";
    public static String storageRoot = "";
    public static String imageDir = "";
    public static com.evvinia.lib.shelfapps.StoragePaths storagePaths;
    public static String imageFolder = "";
    public static String imagesRoot = "";
    public static String internalImagesPath = "";
    public static String languagesDir = "";
    public static String logsDir = "";
    public static String exportsDir = "";
    public static String syncDir = "";

    private static Context appContext;

    /** The root that holds the app's folder folderName: the custom root, else that of the storageMode. */
    private static String rootDir = "";

    /**
     * Fills the folder fields for the current storageMode, folderName and customRoot: the app's
     * data is the folder folderName in its root.
     */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        internalDir = withSeparator(appContext.getFilesDir().getAbsolutePath());
        cacheDir = withSeparator(appContext.getCacheDir().getAbsolutePath());
        File ext = appContext.getExternalFilesDir(null);
        filesDir = ext != null ? withSeparator(ext.getAbsolutePath()) : internalDir;
        sdRoot = withSeparator(Environment.getExternalStorageDirectory().getAbsolutePath());
        internalImagesPath = internalDir + getFolderName() + "/images/";
        if (!CommonUtils.isNullOrBlank(customRoot)) rootDir = withSeparator(customRoot);
        else if (storageMode == 0 || storageMode == 2) rootDir = internalDir;
        else if (storageMode == 1 || storageMode == 3) rootDir = sdRoot;
        else rootDir = filesDir;
        storageRoot = rootDir + getFolderName() + SEPARATOR;
        imageDir = imageFolder = imagesRoot = getImagesPath();
        languagesDir = getLanguagesPath();
        logsDir = getLogsPath();
        exportsDir = getDocumentsPath();
        syncDir = getSyncPath();
        backupPath = getBackupsDir();
        SafStorage.shared.init(appContext);
    }

    public static void saveStorageMode(Activity activity) {
        SharedPreferences.Editor e = AppInfo.getPreferences(activity).edit();
        e.putInt("pref_images_location", storageMode);
        e.apply();
        initialize(activity);
    }

    // ---- paths

    public static String withSeparator(String path) {
        return path == null ? SEPARATOR : (path.endsWith(SEPARATOR) ? path : path + SEPARATOR);
    }

    public static String addTrailingSeparator(String path) {
        return withSeparator(path);
    }

    /** dir and name with exactly one separator between them. */
    public static String joinPath(String dir, String name) {
        if (CommonUtils.isNullOrEmpty(dir)) return name;
        return withSeparator(dir) + CommonUtils.stripPrefix(name, SEPARATOR);
    }

    /** Collapses repeated separators. */
    public static String normalizePath(String path) {
        return path == null ? null : path.replaceAll("/{2,}", SEPARATOR);
    }

    /**
     * The folder of a path, with a trailing separator ("" for a bare name); a folder path (ending
     * with a separator) is its own folder, as the SAF document cache expects.
     */
    public static String getParentDir(String path) {
        int i = path.lastIndexOf(SEPARATOR_CHAR);
        return i < 0 ? "" : path.substring(0, i + 1);
    }

    public static String getFileName(String path) {
        String p = CommonUtils.stripSuffix(path, SEPARATOR);
        return p.substring(p.lastIndexOf(SEPARATOR_CHAR) + 1);
    }

    /** The name without folder, with its extension (callers look the file up by it). */
    public static String getBaseName(String path) {
        return getFileName(path);
    }

    /** The lower-case extension without the dot ("" for none). */
    public static String getExtension(String name) {
        int i = name.lastIndexOf('.');
        return i < 0 || i < name.lastIndexOf(SEPARATOR_CHAR) ? "" : name.substring(i + 1).toLowerCase();
    }

    public static String getMimeType(ContentResolver resolver, Uri uri) {
        String type = resolver.getType(uri);
        if (type == null) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(uri.getPath()));
        return type;
    }

    public static boolean isInternalPath(String path) {
        return path.startsWith(internalDir) || path.startsWith(cacheDir) || path.startsWith(filesDir);
    }

    public static boolean isImageFile(String name) {
        return name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)$");
    }

    /** An item image: the item id and ".jpg", e.g. "123.jpg". */
    public static boolean isNumberedImage(String name) {
        return name != null && name.matches("^-?[0-9]+\\.jpg$");
    }

    public static String uriToPath(Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    public static Uri getUriForFile(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    /** The app's folder on the phone: the move to the app folder (mode 5) takes what it holds, then empties it. */
    public static String getRootDir() { return internalDir + getFolderName() + SEPARATOR; }
    public static String getStorageRoot() { return rootDir; }
    /** The custom root with its separator, else the default root: the root that holds folderName. */
    public static String getCustomRoot() { return rootDir; }
    /** The app's folder in its root; an empty folderName stands for the default, the app's slug. */
    public static String getFolderName() {
        return CommonUtils.isNullOrBlank(folderName) ? AppInfo.appSlug.toLowerCase() : folderName;
    }
    public static String getFilesDir() { return filesDir; }
    public static String getCacheDir() { return cacheDir; }
    public static String getDefaultRootPath() { return filesDir; }
    public static String getScopeFolder() { return filesDir; }
    public static String getImagesPath() { return storageRoot + "images/"; }
    public static String getImagesRoot() { return imageDir; }
    public static String getCoversDir() { return imageDir; }
    public static String getLanguagesPath() { return storageRoot + "languages/"; }
    public static String getLanguagesRoot() { return languagesDir; }
    public static String getDocumentsPath() { return storageRoot + "documents/"; }
    public static String getSyncPath() { return storageRoot + "sync/"; }
    public static String getLogsPath() { return storageRoot + "logs/"; }
    public static String getBackupsDir() { return storageRoot + "backups/"; }

    /** The backup folder in use: the override, else the chosen backup path, else the default. */
    public static String getBackupDir() {
        if (!CommonUtils.isNullOrBlank(backupOverride)) return withSeparator(backupOverride);
        return CommonUtils.isNullOrBlank(backupPath) ? getBackupsDir() : withSeparator(backupPath);
    }

    /** The app folder in shared storage, used before the app folder (scoped storage). */
    public static String getOldRootPath() { return sdRoot + getFolderName() + SEPARATOR; }
    public static String getOriginalPath() { return getOldRootPath(); }
    /**
     * The images in shared storage: those of the old shared folder; when they go to the phone
     * (mode 2) and there are none there, those of the app folder, where a new install keeps them.
     */
    public static String getStorageImagesPath() {
        String old = getOldRootPath() + "images/";
        return storageMode == 2 && !exists(old) ? filesDir + getFolderName() + "/images/" : old;
    }
    public static String getOldLogsPath() { return getOldRootPath() + "logs/"; }
    public static String getOldSyncPath() { return getOldRootPath() + "sync/"; }
    public static String getOldLanguagesPath() { return getOldRootPath() + "languages/"; }

    public static String getDeviceXferPath() { return syncDir + "device_xfer.txt"; }
    public static String getRescanMarkerPath() { return storageRoot + "rescan.txt"; }
    public static String getImagesBackupFile() { return getBackupDir() + "images_backup.txt"; }

    public static StorageFile getImagesBackupFileOf(String dir) {
        return getFile(dir, "images_backup.txt");
    }

    public static boolean isDeviceMode() { return storageMode == 0 || storageMode == 2; }

    /** A move between storage places is under way. */
    public static boolean isSyncModeActive() { return storageMode == 2 || storageMode == 3 || storageMode == 5; }

    /** Images came over from another device and still carry the transfer marker. */
    public static boolean isXferMode() { return hasDeviceXferFile(); }

    public static boolean hasDeviceXferFile() { return hasFile(getDeviceXferPath()); }

    public static boolean isXferWritable() { return getDirFile(imageDir).canWrite(); }

    public static boolean isQuickWritable(String path) {
        File f = new File(path);
        return f.isDirectory() ? f.canWrite() : f.getParentFile() != null && f.getParentFile().canWrite();
    }

    /** Null when a file can be written in the folder, else the error met. */
    public static Exception checkWriteError(String dir) {
        try {
            StorageFile f = getFile(dir, ".write_test");
            ensureDir(dir);
            f.createNewFile();
            f.delete();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    // ---- files

    private static boolean useSaf(String path) {
        return (SafStorage.shared.enabled || SafStorage.safMode || SafStorage.forceSaf) && !isInternalPath(path);
    }

    public static StorageFile getFile(String path) {
        return useSaf(path) ? new SafFile(path) : new LocalDocumentFile(path);
    }

    public static StorageFile getFile(String dir, String name) {
        return getFile(joinPath(dir, name));
    }

    public static StorageFile openFile(String path) { return getFile(path); }
    public static StorageFile getFileInFolder(String dir, String name) { return getFile(dir, name); }
    public static StorageFile getDirFile(String dir) { return getFile(withSeparator(dir)); }
    public static StorageFile getFolder(String dir) { return getDirFile(dir); }
    public static StorageFile getImageFile(String name) { return getFile(imageDir, name); }

    public static boolean exists(String path) { return getFile(path).exists(); }
    public static boolean hasFile(String path) { return exists(path); }
    public static boolean fileExists(String dir, String name) { return getFile(dir, name).exists(); }
    public static boolean existsInSaf(String dir, String name) { return fileExists(dir, name); }

    public static void ensureDir(String dir) {
        StorageFile f = getDirFile(dir);
        if (!f.exists()) f.mkdirs();
    }

    public static void ensureFolder(String dir, boolean nomedia) {
        ensureDir(dir);
        if (nomedia) hasNomedia(dir);
    }

    public static void createFolder(String dir, int options) {
        ensureFolder(dir, options != 0);
    }

    /** Makes sure the folder holds a .nomedia file, so galleries skip it. */
    public static boolean hasNomedia(String dir) {
        ensureDir(dir);
        if (fileExists(dir, ".nomedia")) return true;
        createFileIn(dir, ".nomedia", false);
        return fileExists(dir, ".nomedia");
    }

    public static void writeAllNomedia() {
        for (String dir : new String[]{imageDir, syncDir, getBackupDir()}) {
            if (!CommonUtils.isNullOrBlank(dir)) hasNomedia(dir);
        }
    }

    /** Creates an empty file, or a folder when the path ends with a separator. */
    public static void createFile(String path, boolean createParents) {
        try {
            if (path.endsWith(SEPARATOR)) {
                ensureDir(path);
                return;
            }
            if (createParents) ensureDir(getParentDir(path));
            StorageFile f = getFile(path);
            if (!f.exists()) f.createNewFile();
        } catch (Exception e) {
            AppLog.error("file", "create " + path + ": " + e.getMessage());
        }
    }

    public static void createFileIn(String dir, String name, boolean createParents) {
        createFile(joinPath(dir, name), createParents);
    }

    /** Writes a marker file holding the current time; replace drops an older marker first. */
    public static void writeMarker(String path, boolean replace) {
        if (replace) deleteFile(path);
        if (!exists(path)) saveText(path, DateUtils.formatTimestampMillis(System.currentTimeMillis()));
    }

    public static void deleteFile(String path) {
        StorageFile f = getFile(path);
        if (f.exists()) f.delete();
    }

    public static void deleteFile(String dir, String name) { deleteFile(joinPath(dir, name)); }
    public static boolean deleteFileIn(String dir, String name) {
        StorageFile f = getFile(joinPath(dir, name));
        return f.exists() && f.delete();
    }
    public static void deleteImage(String name) { deleteFile(imageDir, name); }

    /** Deletes the files of a folder (and of its sub folders when recursive). */
    public static void deleteFiles(String dir, boolean recursive) {
        StorageFile[] files = getDirFile(dir).listFiles();
        if (files == null) return;
        for (StorageFile f : files) {
            if (f.isDirectory()) {
                if (recursive) deleteRecursive(f.getAbsolutePath(), null);
            } else {
                f.delete();
            }
        }
    }

    /** Deletes a folder with all it holds; a mask (regex) limits the files deleted. */
    public static void deleteRecursive(String dir, String mask) {
        StorageFile d = getDirFile(dir);
        StorageFile[] files = d.listFiles();
        if (files != null) {
            for (StorageFile f : files) {
                if (f.isDirectory()) deleteRecursive(f.getAbsolutePath(), mask);
                else if (CommonUtils.isNullOrBlank(mask) || f.getName().matches(mask)) f.delete();
            }
        }
        d.delete();
    }

    /** Temporary images (temp*.jpg) left in the image folder by the image editor. */
    public static void deleteTempImages() {
        for (String name : listFileNames(imageDir)) {
            if (name.startsWith("temp") && name.endsWith(".jpg")) deleteFile(imageDir, name);
        }
    }

    /** Removes the empty folders below dir (dir itself stays); a sub path limits the start. */
    public static void removeEmptyFolders(String dir, String subPath) {
        File start = new File(joinPath(dir, subPath));
        File[] files = start.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                removeEmptyFolders(f.getAbsolutePath(), "");
                String[] left = f.list();
                if (left != null && left.length == 0) f.delete();
            }
        }
    }

    // ---- listings

    public static String[] listNames(String dir) {
        StorageFile[] files = getDirFile(dir).listFiles();
        if (files == null) return new String[0];
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        return names;
    }

    /** Names of the plain files of a folder. */
    public static String[] listFileNames(String dir) {
        List<String> out = new ArrayList<>();
        for (RecordInfo r : getDirFile(dir).listEntries(false, null)) out.add(r.name);
        return out.toArray(new String[0]);
    }

    public static String[] listFiles(String dir) {
        return listFileNames(dir);
    }

    /**
     * Paths of all files below dir, relative to dir; their full paths are added to paths (as the
     * file pass of FileMover walks them).
     */
    public static String[] listFiles(String dir, ArrayList<String> paths) {
        List<String> files = new ArrayList<>();
        collect(new File(dir), "", files, null);
        if (paths != null) for (String f : files) paths.add(withSeparator(dir) + f);
        return files.toArray(new String[0]);
    }

    /** Adds the full paths (with trailing separator) of all folders below dir. */
    public static void listFolders(String dir, ArrayList<String> folders) {
        collect(new File(dir), withSeparator(dir), new ArrayList<String>(), folders);
    }

    private static void collect(File dir, String rel, List<String> files, List<String> folders) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) {
                if (folders != null) folders.add(rel + f.getName() + SEPARATOR);
                collect(f, rel + f.getName() + SEPARATOR, files, folders);
            } else {
                files.add(rel + f.getName());
            }
        }
    }

    public static String[] listRelativeNames(String dir) {
        return listFiles(dir, null);
    }

    public static long getMaxFileTime(String dir, String mask) {
        long max = 0;
        for (RecordInfo r : getDirFile(dir).listEntries(false, mask)) max = Math.max(max, r.modified);
        return max;
    }

    public static long getLastModifiedImage(String name) {
        return getImageFile(name).lastModified();
    }

    /** The paths of the pictures folder now, to find the files that a media insert adds. */
    public static List<String> getPictureList(String note) {
        AppLog.verbose("file", note);
        String[] names = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()).list();
        return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
    }

    /** Deletes the pictures-folder files that were not in the list taken before. */
    public static void deleteUnlisted(List<?> before, String note) {
        AppLog.verbose("file", note);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String[] names = dir.list();
        if (names == null || before == null) return;
        for (String n : names) {
            if (!before.contains(n)) new File(dir, n).delete();
        }
    }

    // ---- text and bytes

    public static String readText(String path) {
        return readTextLimited(path, 0);
    }

    /** The text of a UTF-8 file, at most maxLines lines when maxLines > 0; null if unreadable. */
    public static String readTextLimited(String path, int maxLines) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(getFile(path).openInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            int n = 0;
            while ((line = r.readLine()) != null && (maxLines <= 0 || n++ < maxLines)) sb.append(line).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveText(String path, String text) {
        try (Writer w = new java.io.OutputStreamWriter(getFile(path).openOutputStream(), StandardCharsets.UTF_8)) {
            w.write(text);
            return true;
        } catch (Exception e) {
            AppLog.error("file", "save " + path + ": " + e.getMessage());
            return false;
        }
    }

    public static void appendText(String path, String text) {
        ensureDir(getParentDir(path));
        try (Writer w = new java.io.OutputStreamWriter(getFile(path).openOutputStreamMode(true), StandardCharsets.UTF_8)) {
            w.write(text);
        } catch (Exception e) {
        }
    }

    public static boolean appendBytes(String path, byte[] data, int length) {
        return appendBytesTo(getFile(path), data, length);
    }

    public static boolean appendBytesTo(StorageFile file, byte[] data, int length) {
        try (OutputStream out = file.openOutputStreamMode(true)) {
            out.write(data, 0, Math.min(length, data.length));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setLastModified(StorageFile file, long time) {
        file.setLastModified(time);
    }

    public static String hashString(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8), null);
    }

    /** MD5 of the file content as hex ("" if unreadable). */
    public static String hashFile(StorageFile file) {
        try (InputStream in = file.openInputStream()) {
            return hash(null, in);
        } catch (Exception e) {
            return "";
        }
    }

    private static String hash(byte[] data, InputStream in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (data != null) md.update(data);
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            return new String(HexCodec.encode(md.digest()));
        } catch (Exception e) {
            return "";
        }
    }

    // ---- copy and move

    /** Copies the content of one file into another; false on any error. */
    public static boolean copyStreams(StorageFile from, StorageFile to, boolean overwrite) {
        if (!overwrite && to.exists()) return true;
        try (InputStream in = from.openInputStream(); OutputStream out = to.openOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            AppLog.error("file", "copy " + from.getAbsolutePath() + " to " + to.getAbsolutePath() + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean copyFile(String fromDir, String toDir, String fromName, String toName, boolean overwrite) {
        StorageFile from = getFile(fromDir, fromName);
        if (!from.exists()) return false;
        ensureDir(toDir);
        return copyStreams(from, getFile(toDir, toName), overwrite);
    }

    public static boolean copyFile(String fromDir, String toDir, String fromName, String toName) {
        return copyFile(fromDir, toDir, fromName, toName, true);
    }

    public static boolean copyFileOrSaf(String fromDir, String toDir, String fromName, String toName, boolean overwrite) {
        return copyFile(fromDir, toDir, fromName, toName, overwrite);
    }

    public static boolean copyFileTo(String fromPath, String toPath, boolean keepExisting) {
        return copyStreams(getFile(fromPath), getFile(toPath), !keepExisting);
    }

    public static void copyImageFile(String fromName, String toName) {
        copyFile(imageDir, imageDir, fromName, toName, true);
    }

    /** Copies then deletes the source; keepSource leaves the source in place. */
    public static boolean moveFile(String fromDir, String toDir, String fromName, String toName, boolean overwrite, boolean keepSource) {
        if (!copyFile(fromDir, toDir, fromName, toName, overwrite)) return false;
        if (!keepSource) deleteFile(fromDir, fromName);
        return true;
    }

    public static boolean moveFileSimple(String fromDir, String toDir, String fromName, String toName) {
        return moveFile(fromDir, toDir, fromName, toName, true, false);
    }

    public static boolean moveStorageFile(String fromDir, String toDir, String fromName, String toName, boolean overwrite) {
        return moveFile(fromDir, toDir, fromName, toName, overwrite, false);
    }

    public static boolean moveFolder(String fromPath, String toPath) {
        return new File(fromPath).renameTo(new File(toPath));
    }

    /**
     * Keeps the file fromFile of toDir as the newest older copy: older copies base_1.ext ..
     * base_(keep-1).ext shift up by one (base_keep.ext and those above, up to max, are dropped) and
     * the file is copied to base_1.ext. keep 0 keeps no copy. request, if any, gets the byte
     * progress. move deletes fromFile.
     */
    public static void rotateBackups(String toDir, String fromFile, int max, int keep, ActionRequest request, boolean move) {
        String name = getFileName(fromFile);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = name.substring(base.length());
        keep = Math.min(keep, max);
        ensureDir(toDir);
        for (int i = max; i >= Math.max(keep, 1); i--) deleteFile(toDir, base + "_" + i + ext);
        for (int i = keep - 1; i >= 1; i--) moveFileSimple(toDir, toDir, base + "_" + i + ext, base + "_" + (i + 1) + ext);
        if (keep <= 0) return;
        StorageFile from = getFile(toDir, name);
        StorageFile to = getFile(toDir, base + "_1" + ext);
        if (request != null) {
            request.total = (int) from.length();
            request.progress = 0;
            request.post();
        }
        boolean ok = copyStreams(from, to, true);
        if (request != null) {
            request.progress = request.total;
            request.finish();
        }
        if (ok && move) from.delete();
    }

    // ---- images

    /** Width and height of an image file; {0, 0} if it cannot be read. */
    public static int[] getImageSize(String dir, String name) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = getFile(dir, name).openInputStream()) {
            BitmapFactory.decodeStream(in, null, o);
        } catch (Exception e) {
        }
        return new int[]{Math.max(o.outWidth, 0), Math.max(o.outHeight, 0)};
    }

    /** Scales a stored image down to the app's image size (1024 pixels on the longer side). */
    public static boolean resizeImage(String dir, String name, boolean force) {
        int[] size = getImageSize(dir, name);
        if (size[0] == 0) return false;
        if (!force && Math.max(size[0], size[1]) <= 1024) return true;
        Bitmap b = decode(dir + name, null, 1024, 1024, true);
        if (b == null) return false;
        float s = 1024f / Math.max(b.getWidth(), b.getHeight());
        if (s < 1) b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * s)), Math.max(1, Math.round(b.getHeight() * s)), true);
        try (OutputStream out = getFile(dir, name).openOutputStream()) {
            return b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }

    public static void scanFile(Activity activity, String path) {
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
    }

    /** Saves an image from a web address, content uri or file into the image folder. */
    public static void download(String url, String name, boolean retainAspect, boolean showPlaceholder, ContentResolver resolver, int width, int height) {
        loadCachedImage(url, imageFolder, name, retainAspect, showPlaceholder, resolver, width, height);
    }

    public static void loadCachedImage(String url, String dir, String name, boolean retainAspect, boolean showPlaceholder, ContentResolver resolver, int width, int height) {
        ensureDir(dir);
        try (InputStream in = open(url, resolver); OutputStream out = getFile(dir, name).openOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
            AppLog.error("image", "download " + url + ": " + e.getMessage());
            deleteFile(dir, name);
        }
    }

    /**
     * The image at url (web address, content uri or path), scaled to fit width x height when they
     * are set; web images are kept in the images folder under cacheKey, and no url is that file.
     */
    public static Drawable loadImage(String url, String cacheKey, boolean retainAspect, boolean showPlaceholder, ContentResolver resolver, int width, int height) {
        String path = url;
        if (url.length() == 0 || url.startsWith("http")) {
            path = imageDir + cacheKey;
            if (!exists(path) && url.length() > 0) loadCachedImage(url, imageDir, cacheKey, retainAspect, showPlaceholder, resolver, 0, 0);
        }
        Bitmap b = decode(path, resolver, width, height, retainAspect);
        return b == null ? null : new BitmapDrawable(appContext != null ? appContext.getResources() : null, b);
    }

    private static InputStream open(String url, ContentResolver resolver) throws Exception {
        if (url.startsWith("content:") && resolver != null) return resolver.openInputStream(Uri.parse(url));
        if (url.startsWith("http")) {
            HttpURLConnection c = WebClient.openConnection(url, true);
            return c.getInputStream();
        }
        return getFile(CommonUtils.stripPrefix(url, "file://")).openInputStream();
    }

    private static Bitmap decode(String path, ContentResolver resolver, int width, int height, boolean retainAspect) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            if (width > 0 && height > 0) {
                o.inJustDecodeBounds = true;
                try (InputStream in = open(path, resolver)) {
                    BitmapFactory.decodeStream(in, null, o);
                }
                o.inSampleSize = 1;
                while (o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height) o.inSampleSize *= 2;
                o.inJustDecodeBounds = false;
            }
            Bitmap b;
            try (InputStream in = open(path, resolver)) {
                b = BitmapFactory.decodeStream(in, null, o);
            }
            if (b == null || width <= 0 || height <= 0 || retainAspect) return b;
            return Bitmap.createScaledBitmap(b, width, height, true);
        } catch (Exception e) {
            return null;
        }
    }
}
