/*
 * Abstracts a file or folder behind one interface: open it as a stream, reader, writer or
 * descriptor; read or change its metadata; list its children; and create, delete or rename it.
 * Instances are Comparable; SafFile orders them by absolute path.
 */
package app.saf;

import android.os.ParcelFileDescriptor;

import com.evvinia.lib.utility.RecordInfo;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface StorageFile extends Comparable<StorageFile> {

    /**
     * With dirsFirst, directories come before files. filter is a regex on entry names; null or
     * blank means no filter.
     */
    List<RecordInfo> listEntries(boolean dirsFirst, String filter);

    FileWriter openFileWriter(boolean append) throws IOException;

    OutputStream openOutputStreamMode(boolean append) throws FileNotFoundException;

    boolean canWrite();

    /**
     * Declares Exception, which is wider than the IOException thrown by SafFile's version.
     */
    boolean createNewFile() throws Exception;

    /**
     * modeValue takes ParcelFileDescriptor MODE_* flags combined with bitwise OR.
     */
    ParcelFileDescriptor openFileDescriptor(int modeValue) throws FileNotFoundException;

    boolean delete();

    boolean exists();

    String getAbsolutePath();

    String getName();

    StorageFile getParentFile();

    boolean isDirectory();

    FileReader openReader() throws IOException;

    long lastModified();

    long length();

    StorageFile[] listFiles();

    boolean mkdirs();

    InputStream openInputStream() throws FileNotFoundException;

    boolean setLastModified(long l);

    OutputStream openOutputStream() throws FileNotFoundException;

    boolean renameTo(StorageFile other);
}
