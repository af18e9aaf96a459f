/*
 * Implements StorageFile over a plain java.io.File, so that local paths go through the same
 * interface as other storage files. Most methods pass straight through to the wrapped File or to
 * the matching java.io stream, reader and writer classes. listFiles and listEntries wrap each
 * child and return empty results instead of null when a directory cannot be listed.
 */
package app.saf;

import android.os.ParcelFileDescriptor;

import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RecordInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalDocumentFile implements StorageFile {
    /**
     * Wrapped file; it is set only by the constructors.
     */
    private File file  = null;
    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    private LocalDocumentFile(File file){
        this.file = file;
    }
    public LocalDocumentFile(String pathname){
        this.file = new File(pathname);
    }
    public LocalDocumentFile(String parent, String child){
        this.file = new File(parent,child);
    }

    @Override
    public StorageFile getParentFile() {
        // A new wrapper is built from the parent path string on each call.
        return new LocalDocumentFile(file.getParent());
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public boolean setLastModified(long time) {
        // Always returns false and leaves the file's timestamp unchanged.
        return false;
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public StorageFile[] listFiles() {

        // Non-directories give an empty array, and so does a null listing (File.listFiles returns
        // null on an I/O error).
        if(!isDirectory())
            return new StorageFile[]{};

        File[] files = file.listFiles();
        if (files == null)
            return new StorageFile[]{};
        StorageFile[] documentsFile = new StorageFile[files.length];

        for (int i = 0; i < files.length; i++) {
            documentsFile[i] = new LocalDocumentFile(files[i]);
        }
        return documentsFile;
    }

    @Override
    public boolean mkdirs() {

        // File.mkdirs returns false when the path already exists, so any existing entry, even a
        // plain file, counts as success here.
        if (file.exists())
            return true;
        return  file.mkdirs();

    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    @Override
    public FileReader openReader() throws IOException {
        return new FileReader(file);
    }

    @Override
    public FileWriter openFileWriter(boolean mode) throws IOException {
        // mode is the append flag: true writes at the end of the file, false truncates it first.
        return new FileWriter(file, mode);
    }

    @Override
    public OutputStream openOutputStreamMode(boolean mode) throws FileNotFoundException {
        // As with openFileWriter, mode selects append rather than truncate.
        return new FileOutputStream(file, mode);
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public boolean createNewFile() throws IOException {
        return file.createNewFile();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor(int mode) throws FileNotFoundException {
        // mode takes ParcelFileDescriptor MODE_ flags.
        return ParcelFileDescriptor.open(file, mode);
    }

    @Override
    public String toString() {

        return getAbsolutePath();
    }

    @Override
    public boolean renameTo(StorageFile target) {

        // target must be a LocalDocumentFile; any other StorageFile makes this cast throw
        // ClassCastException.
        File targetFile =((LocalDocumentFile)target).file;

        return file.renameTo(targetFile);
    }

    @Override
    public int compareTo(StorageFile other) {
        // Orders by absolute path string, lexicographically and case-sensitively.
        return getAbsolutePath().compareTo(other.getAbsolutePath());
    }


    /**
     * Returns one RecordInfo per direct child whose whole name matches the regular expression
     * masks, or every child when masks is blank. Folders are collected separately and put ahead of
     * the files only when addSubFolders is true; otherwise they are left out.
     */
    @Override
    public List<RecordInfo> listEntries(boolean addSubFolders, String masks) {

        List<RecordInfo> files = new ArrayList<>();

        if (!isDirectory()) return files;

        String src = file.getAbsolutePath();
        src = FileHelper.addTrailingSeparator(src);

        File[] fs = file.listFiles();

        // A null listing is logged with a stack trace for diagnosis and yields an empty list.
        if (fs == null) {
            AppLog.verbose("file", "no files found in path "+file.getAbsolutePath());
            new Exception("").printStackTrace();
            return files;
        }

        List<RecordInfo> folders = new ArrayList<>();

        for (int i = 0; i < fs.length; ++i) {
            File fi = fs[i];

            RecordInfo r = new RecordInfo();

            r.name = fi.getName();
            r.size = fi.length();
            r.modified = fi.lastModified();
            r.type = FileHelper.getExtension(r.name);

            String fipath = fi.getAbsolutePath();

            if (CommonUtils.isNullOrBlank(masks) || r.name.matches(masks)) {
                if (fi.isDirectory()) {

                    r.directory = true;
                    // Directories get the Android document directory MIME type in place of the
                    // extension set above.
                    r.type = "vnd.android.document/directory";
                    folders.add(r);
                } else
                    files.add(r);
            }
        }

        //prepend the folders if we want
        if (addSubFolders)
            files.addAll(0, folders);

        return files;
    }
}
