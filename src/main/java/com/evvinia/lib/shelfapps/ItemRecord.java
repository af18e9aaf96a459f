/*
 * Holds a sort order, a label and a state that starts at -2.
 */
package com.evvinia.lib.shelfapps;

public class ItemRecord {
    public int sortOrder = 0;
    public String label = "";
    public int state = -2;

    public ItemRecord(long id) {
    }

}
