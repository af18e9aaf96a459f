/*
 * Holds one row of lookup results with empty-string and false defaults, plus the row's View, which
 * is null until set. isOwned returns exists, so ownership follows that flag and not count.
 */
package com.evvinia.lib.shelfapps;

import android.view.View;

/**
 * One row of a looked-up list (ItemListAdapter): what was found and whether the shelf has it.
 */
public class LookupItem {
    public int index = 0;
    public String title = "";
    public String contributor = "";
    public String code = "";
    public String media = "";
    public String image = "";
    public boolean hasImage = false;
    /** items already on the shelf with this code or title */
    public int count = 0;
    public boolean exists = false;
    public boolean lookedUp = false;
    public boolean matchedByTitle = false;
    public boolean selected = false;
    public View view = null;

    /** already held: a matching item exists */
    public boolean isOwned() {
        return exists;
    }
}
