/*
 * Holds one item's sync listing as public fields with empty or zero defaults. toString joins id,
 * code, shelf, title, modified, flags and imageModified with unquoted commas, and leaves out image
 * size, stored image time and imageDeleted.
 */
package com.evvinia.lib.shelfapps;

/**
 * One item as listed for a sync: the local or the remote copy.
 * flags: 0 active, 1 deleted or not active. imageModified: image time, negative when deleted.
 */
public class ItemReference {
    public long id = 0;
    /** item time as DateUtils.DATE_TIME_FORMAT text */
    public String modified = "";
    public String code = "";
    public String shelf = "";
    public String title = "";
    public int flags = 0;
    public long imageModified = 0;
    public long imageSize = 0;
    /** image time as stored, before a deleted image made imageModified negative */
    public long storedImageModified = 0;
    public boolean imageDeleted = false;

    @Override
    public String toString() {
        return id + "," + code + "," + shelf + "," + title + "," + modified + "," + flags + "," + imageModified;
    }
}
