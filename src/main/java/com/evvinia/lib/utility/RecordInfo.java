package com.evvinia.lib.utility;

/**
 * A plain record of name, id, timestamp, path and deleted flag; strings default to empty rather
 * than null.
 */
public class RecordInfo {

    public String name = "";
    public long id = 0;
    public long timestamp = 0;
    public String path = "";
    public boolean deleted = false;

    public RecordInfo() {}

}
