package com.evvinia.lib.utility;

/**
 * A plain record of name, id, timestamp, path and deleted flag, and for file listings the size,
 * last-modified time, mime type and folder flag; strings default to empty rather than null.
 */
public class RecordInfo {

    public String name = "";
    public long id = 0;
    public long timestamp = 0;
    public String path = "";
    public boolean deleted = false;
    public long size = 0;
    public long modified = 0;
    public String type = "";
    public boolean directory = false;

    public RecordInfo() {}

}
