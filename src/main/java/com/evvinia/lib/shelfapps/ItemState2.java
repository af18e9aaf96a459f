/*
 * Plain mutable record of one item's position, count, modification time, flags, name and path.
 */
package com.evvinia.lib.shelfapps;

public class ItemState2
{
    public int position = -1;
    public int count = 0;
    public long lastModified = 0;
    public int flags = 0;
    public boolean dirty = false;
    public String name = "";
    public String path = "";
}
