/*
 * Implements StorageFile over the Storage Access Framework: each instance pairs a path string with
 * a DocumentFile looked up through the shared SafStorage. A path counts as a directory if either
 * the document says so or the path ends with a separator. The opening methods check that the
 * shared storage is initialised and refuse directories. Writers also create a missing file via
 * ensureExists and createNewFile, then open the document URI through the shared ContentResolver.
 * Renames try a contract rename, then a move, then copy-and-delete. Listings try a SafStorage
 * traversal, then DocumentFile.listFiles, then a local-file fallback, and cache each listed
 * document by its path.
 */
package app.saf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RecordInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SafFile implements StorageFile {

    /**
     * Full path of this entry. A trailing separator marks a directory, which isDirectory and the
     * open methods both check.
     */
    private String path = "";
    private String name = "";
    /**
     * Set by every constructor, either from a SafStorage lookup or from the document passed in.
     * createNewFile replaces it with the newly created document.
     */
    private DocumentFile document;

    /**
     * Initialise the file on saf
     */
    public SafFile(String path) {
        this.path = path;
        this.name = FileHelper.getFileName(path);
        this.document = SafStorage.shared.getDocumentFile(this.path, false);
        if (document.isDirectory() && !this.path.endsWith(FileHelper.SEPARATOR)) {
            SafStorage.shared.dlog("new full path, adding sep, file is directory " + this.path);
            this.path = FileHelper.addTrailingSeparator(this.path);
        }
    }

    /**
     * With a non-blank name, the path is parent plus separator plus name, so ("/a", "x.txt") gives
     * "/a/x.txt". With a blank name, the parent alone is the path and the name is derived from it.
     * Unlike the one-argument constructor, this one adds no separator for directories.
     */
    public SafFile(String parent, String name) {
        this.path = parent;
        if (!CommonUtils.isNullOrBlank(name))
            this.path = FileHelper.addTrailingSeparator(parent) + name;
        this.name = CommonUtils.isNullOrBlank(name) ? FileHelper.getFileName(this.path) : name;
        this.document = SafStorage.shared.getDocumentFile(this.path, false);
    }

    /**
     * Reuses a known document, as clone does, and looks one up only when none is given.
     */
    SafFile(String parent, String name, DocumentFile document) {
        this.path = parent;
        if (!CommonUtils.isNullOrBlank(name))
            this.path = FileHelper.addTrailingSeparator(parent) + name;
        this.name = CommonUtils.isNullOrBlank(name) ? FileHelper.getFileName(this.path) : name;
        this.document = document;
        if (document == null) {
            this.document = SafStorage.shared.getDocumentFile(this.path, false);
        }
    }

    // folder document resolved for this path
    private DocumentFile resolveDocument() {
        return SafStorage.shared.stripStoragePrefix(path);
    }

    // for directories the folder document of the parent path, otherwise the one for this path
    private DocumentFile resolveParentDocument() {
        if (isDirectory())
            return SafStorage.shared.stripStoragePrefix(parentPath());
        else
            return resolveDocument();
    }

    /**
     * Both modes include write access, so openFileDescriptor creates the file first if it is
     * missing.
     */
    @Override
    public FileWriter openFileWriter(boolean append) throws IOException {
        // Append mode is read/write plus append; without it, openFileDescriptor passes "rwt".
        int mode = append ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_APPEND
                : ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
        return new FileWriter(openFileDescriptor(mode).getFileDescriptor());
    }

    @Override
    public OutputStream openOutputStreamMode(boolean append) throws FileNotFoundException {
        // Three guards run before any resolver call; uninitialised storage, a directory, or a file
        // that cannot be created each ends in FileNotFoundException.
        if (!SafStorage.shared.initialized) {
            throw new FileNotFoundException("Storage not initialised");
        }
        if (document.isDirectory() || path.endsWith(FileHelper.SEPARATOR))
            throw new FileNotFoundException("path is a directory");
        if (!ensureExists())
            throw new FileNotFoundException("unable to create empty file");
        // "wa" appends and "wt" writes from the start, cutting what was there; the file is created
        // first when it is missing.
        return SafStorage.shared.getResolver().openOutputStream(document.getUri(), append ? "wa" : "wt");
    }

    @Override
    public boolean canWrite() {
        return document.canWrite();
    }

    /**
     * Creates new empty file and missing directories
     */
    @Override
    public boolean createNewFile() throws IOException {
        if (document.exists())
            return true;

        //make sure dir exists
        SafStorage.shared.dlog("creating file " + path);
        mkdirs();

        //make sure it has a parent
        String parent = FileHelper.getParentDir(path);
        SafStorage.shared.dlog("creating file " + parent + " >> " + path);
        // With an empty parent there is no folder to create in, so the result is false. A parent
        // equal to the path is reported as success without creating anything.
        if (parent.isEmpty())
            return false;
        if (parent.equals(path))
            return true;
        // The MIME type is read from this document's URI, not worked out from the name, and is
        // then used for the new document.
        String mimeType = FileHelper.getMimeType(SafStorage.shared.getResolver(), document.getUri());
        DocumentFile parentDoc = resolveDocument();
        // Used when resolveDocument gives null: the document of a fresh SafFile built for the
        // parent path.
        if (parentDoc == null)
            parentDoc = ((SafFile) getParentFile()).document;
        SafStorage.shared.dlog("creating file " + name + " , " + mimeType + " , " + parentDoc.getUri());
        DocumentFile created = parentDoc.createFile(mimeType, name);
        // On success, the new document replaces the field and is cached under this path in
        // SafStorage, so ensureExists then sees it exist.
        if (created != null) {
            document = created;
            SafStorage.shared.cacheFileDoc(path, created, "create new file");
            return created.exists();
        }
        return false;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor(int mode) throws FileNotFoundException {
        if (!SafStorage.shared.initialized) {
            throw new FileNotFoundException("Storage not initialised");
        }
        if (document.isDirectory() || path.endsWith(FileHelper.SEPARATOR))
            throw new FileNotFoundException("path is a directory");

        // Read-only gives "r"; any other mode gives "rw", plus "a" when the append flag is set
        // or "t" when the truncate flag is set.
        // Example: MODE_READ_WRITE|MODE_APPEND gives "rwa".
        String modeS = (mode & ParcelFileDescriptor.MODE_WRITE_ONLY) == 0 ? "r" : "rw";
        // Append is checked first, so a mode with both flags gets "rwa" and never "t".
        // MODE_WRITE_ONLY alone also maps to "rw", since only the write bit is tested.
        if ((mode & ParcelFileDescriptor.MODE_APPEND) != 0)
            modeS += "a";
        else if (!modeS.equals("r") && (mode & ParcelFileDescriptor.MODE_TRUNCATE) != 0)
            modeS += "t";
        // Only writable modes create a missing file; a read-only open goes straight to the
        // resolver.
        if (!modeS.equals("r"))
            if (!ensureExists())
                throw new FileNotFoundException("unable to create empty file");
        return SafStorage.shared.getResolver().openFileDescriptor(document.getUri(), modeS);
    }

    @Override
    public boolean delete() {
        try {
            SafStorage.shared.dlog("delete " + path);
            return document.delete();
        } catch (Exception e) {
            SafStorage.shared.dlog("delete failed:" + e.getMessage());
            return false;
        } finally {
            release();
        }
    }

    @Override
    public boolean exists() {
        return document.exists();
    }

    @Override
    public String getAbsolutePath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StorageFile getParentFile() {
        String parent = parentPath();
        return new SafFile(parent);
    }

    @Override
    public boolean isDirectory() {
        // True for a path ending in the separator even when no such document exists.
        return document.isDirectory() || path.endsWith(FileHelper.SEPARATOR);
    }

    @Override
    public FileReader openReader() throws IOException {
        if (!SafStorage.shared.initialized) {
            throw new IOException("Storage not initialised");
        }
        // Unlike openInputStream, this also requires the file to exist, and it reads through a
        // read-only descriptor.
        if (document.isDirectory() || path.endsWith(FileHelper.SEPARATOR))
            throw new FileNotFoundException("path is a directory");
        if (!exists())
            throw new FileNotFoundException("file does not exist");
        return new FileReader(openFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY).getFileDescriptor());
    }

    @Override
    public long lastModified() {
        return document.lastModified();
    }

    public boolean isVirtual() {
        return document.isVirtual();
    }

    @Override
    public long length() {
        return document.length();
    }

    @Override
    public StorageFile[] listFiles() {
        SafStorage.shared.dlog("list files for " + path);
        List<RecordInfo> files = listEntries(true, null);
        StorageFile[] sfiles = new StorageFile[files.size()];
        String parent = FileHelper.getParentDir(path);
        for (int i = 0; i < files.size(); i++) {
            sfiles[i] = new SafFile(parent, files.get(i).name);
        }
        return sfiles;
    }

    @Override
    public boolean mkdirs() {
        SafStorage.shared.dlog("mkdirs " + path);
        // The result is true exactly when the SafStorage call returns a non-null document for this
        // path.
        DocumentFile file = SafStorage.shared.stripStoragePrefix(path);
        return file != null;
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        if (!SafStorage.shared.initialized) {
            throw new FileNotFoundException("Storage not initialised");
        }
        if (document.isDirectory() || path.endsWith(FileHelper.SEPARATOR))
            throw new FileNotFoundException("path is a directory");
        // Unlike the writing methods, this neither checks nor creates the file before opening it.
        return SafStorage.shared.getResolver().openInputStream(document.getUri());
    }

    /**
     * First tries java.io.File and trusts it only if this document's lastModified then reads back
     * the same value. Otherwise, when storage is initialised, it writes COLUMN_LAST_MODIFIED
     * through the resolver and checks by reading the value back again. An exception in either step
     * falls through to the next step or to false.
     */
    @Override
    public boolean setLastModified(long value) {
        //try modifying using normal jio (possibly old file)
        try {
            File fl = new File(path);
            if (fl.setLastModified(value) && lastModified() == value)
                return true;
        } catch (Exception e) {
            //ignore
        }
        //try modifying using resolver
        try {
            if (!SafStorage.shared.initialized)
                return false;
            ContentValues values = new ContentValues();
            values.put(DocumentsContract.Document.COLUMN_LAST_MODIFIED, value);
            // The updated row count is only logged; success is judged by reading the timestamp
            // back.
            int num = SafStorage.shared.getResolver().update(document.getUri(), values, null, null);
            SafStorage.shared.dlog("timestamp updated *" + num);
            if (lastModified() == value)
                return true;
        } catch (Exception e) {
            SafStorage.shared.dlog("timestamp updated error: " + e.getMessage());
        }
        //fails to set last modified
        return false;
    }

    @Override
    public String toString() {
        return getAbsolutePath();
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        if (!SafStorage.shared.initialized) {
            throw new FileNotFoundException("Storage not initialised");
        }
        if (document.isDirectory() || path.endsWith(FileHelper.SEPARATOR))
            throw new FileNotFoundException("path is a directory");
        if (!ensureExists())
            throw new FileNotFoundException("unable to create empty file");
        // Always truncates, like openOutputStreamMode(false).
        return SafStorage.shared.getResolver().openOutputStream(document.getUri(), "wt");
    }

    /**
     * Returns path of parent folder
     */
    public String parentPath() {
        // A trailing separator is dropped first, so a directory yields its own parent: "/a/b/" and
        // "/a/b" both give "/a/". A path with no separator gives "".
        String path2 = CommonUtils.stripSuffix(path, FileHelper.SEPARATOR);
        int i = path2.lastIndexOf(FileHelper.SEPARATOR);
        if (i < 0)
            return "";
        return path2.substring(0, i + 1);
    }

    /**
     * Returns a new SafFile that shares this path, name and document; the result of super.clone,
     * or its exception, is discarded.
     */
    @Override
    public SafFile clone() {
        try {
            super.clone();
        } catch (Exception e) {

        }
        return new SafFile(this.path, this.name, this.document);
    }

    public void release() {

    }

    @Override
    public boolean renameTo(StorageFile other) {
        SafFile ofile = (SafFile) other;
        if (ofile == null)
            ofile = new SafFile(other.getAbsolutePath());
        if (ofile == null) {
            SafStorage.shared.dlog("cannot rename (other is not SAF)");
            return false;
        }
        SafStorage.shared.dlog("rename " + path + ">" + ofile.path);
        if (path.equals(ofile.path))
            return true;
        release();
        ofile.release();

        if (!document.exists())
            return false;

        // Moving a file onto an existing directory targets a same-named file inside it; for
        // example, "/a/x.txt" to "/b/" becomes "/b/x.txt".
        if (ofile.isDirectory() && !isDirectory()) {
            ofile = new SafFile(FileHelper.addTrailingSeparator(ofile.path), name);
            SafStorage.shared.dlog("renaming to dest folder " + ofile.getAbsolutePath());
        }
        //dest exists? delete
        if (!ofile.isDirectory() && ofile.exists())
            ofile.delete();
        // For files these are the documents resolved for each path, and for directories those of
        // their parent paths. The two are compared as URI strings.
        Uri parent1 = resolveParentDocument().getUri();
        Uri parent2 = ofile.resolveParentDocument().getUri();

        SafStorage.shared.dlog("renaming source parent " + name + " , " + parent1.toString());
        SafStorage.shared.dlog("renaming dest parent " + ofile.name + " , " + parent2.toString());

        ContentResolver cr = SafStorage.shared.getResolver();
        boolean success = false;
        if (cr != null) {
            boolean sameParents = parent1.toString().equals(parent2.toString());
            // Same parent and same name counts as success with nothing to do. Same parent with a
            // new name uses DocumentsContract.renameDocument.
            if (sameParents) {
                if (ofile.name.equals(name))
                    success = true; //same parent, same names
                else {
                    try {
                        success = (DocumentsContract.renameDocument(cr, document.getUri(), ofile.name)) != null;
                    } catch (Exception e) {
                        SafStorage.shared.dlog("contract rename error: " + e.getMessage());
                    }
                    SafStorage.shared.dlog("renamed via contract rename " + success);
                }
            }
            // Reached with an unchanged name whenever renaming has not succeeded, including when
            // the parents differ. On SDK 24 and later, it moves the document from parent1 to
            // parent2.
            if (success == false && ofile.name.equals(name) && CommonUtils.isSdkAtLeast(24)) //attempt possible move operation without name change
            {
                SafStorage.shared.dlog("rename attempt change of parent folder only");
                try {
                    success = DocumentsContract.moveDocument(cr, document.getUri(), parent1, parent2) != null;
                } catch (Exception e) {
                    SafStorage.shared.dlog("contract move error: " + e.getMessage());
                }
                SafStorage.shared.dlog("renamed via contract move " + success);
            }
        }
        // The last resort works for files only: it copies the content to the destination and
        // deletes the source once the copy reports success. Directories return false here.
        if (success == false) {
            //copy and delete
            if (document.isDirectory() || ofile.isDirectory()) {
                SafStorage.shared.dlog("cannot rename folders via copy");
                return false;
            }
            success = FileHelper.copyStreams(this, ofile, true);
            SafStorage.shared.dlog("rename copy returned " + success);
            if (success) {
                SafStorage.shared.dlog("rename copy returned true, deleting this file");
                delete();
            }
        }
        if (success == true) {
            release();
            ofile.release();
        }
        return success;
    }

    @Override
    public int compareTo(StorageFile storageFile) {
        // Plain string order of absolute paths, so it is case-sensitive and a trailing separator
        // takes part in the comparison.
        return this.getAbsolutePath().compareTo(storageFile.getAbsolutePath());
    }

    /**
     * Exceptions from createNewFile are ignored; the answer is whatever document.exists() reports
     * afterwards, on the replacement document if one was created.
     */
    private boolean ensureExists() {
        if (document.exists())
            return true;
        try {
            SafStorage.shared.dlog("create new file if not exists " + path);
            createNewFile();
        } catch (Exception e) {
        }
        return document.exists();
    }

    @Override
    public List<RecordInfo> listEntries(boolean dirsFirst, String filter) {
        // A non-directory gives an empty list rather than null.
        if (!isDirectory())
            return new ArrayList<>();
        String parent = FileHelper.getParentDir(path);
        List<RecordInfo> dest = null;
        try {
            // The first attempt is a SafStorage traversal of this folder's URI. An empty result
            // and an exception both fall through to the DocumentFile listing below, so an empty
            // folder is listed twice.
            dest = SafStorage.shared.listFiles(resolveDocument().getUri(), parent, dirsFirst, filter);
            AppLog.verbose("saf", "list traverse files returned * " + dest.size());
        } catch (Exception e) {
            SafStorage.shared.dlog("list traverse error " + e.getMessage());
        }
        if (dest != null && dest.size() > 0)
            return dest;

        List<RecordInfo> files = new ArrayList<>();
        List<RecordInfo> directories = new ArrayList<>();
        try {
            DocumentFile[] docs = resolveDocument().listFiles();
            AppLog.verbose("saf", "list files returned * " + files.size());
            for (int i = 0; i < docs.length; i++) {
                DocumentFile f = docs[i];
                // fpath is used only as the cache key: the parent directory plus the entry name,
                // with a separator added for folders.
                String fpath = parent + f.getName();
                // The filter is applied after the record is filled. String.matches must match the
                // whole name, so "txt" rejects "a.txt" while ".*\\.txt" keeps it, and rejected
                // entries are never cached.
                RecordInfo attr = new RecordInfo();
                f.getUri().toString();
                attr.name = f.getName();
                attr.type = f.getType();
                attr.size = f.length();
                attr.modified = f.lastModified();
                //file filter
                if (!CommonUtils.isNullOrBlank(filter) && !attr.name.matches(filter))
                    continue;
                if (f.isDirectory()) {
                    attr.directory = true;
                    fpath = FileHelper.addTrailingSeparator(fpath);
                    directories.add(attr);
                } else {
                    files.add(attr);
                }
                SafStorage.shared.cacheFileDoc(fpath, f, "listed files");
            }
        } catch (Exception e) {
            AppLog.error("saf", "list error use system io" + e.getMessage());
            // On any exception the listing is redone by LocalDocumentFile for the same path, with
            // the filter dropped.
            return new LocalDocumentFile(this.path).listEntries(dirsFirst, null);
        }
        // Directories are inserted ahead of files, and each group keeps its listing order.
        if (dirsFirst)
            files.addAll(0, directories);
        return files;
    }

}
