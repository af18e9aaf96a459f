/*
 * Plain node of a shelf tree, with display text, ordering, depth and a direct link to its parent.
 */
package com.evvinia.lib.shelfapps;

public class ShelfNode {
    public String title = "";
    public String subtitle = "";
    public int sortOrder = 0;
    public int position = 0;
    public int depth = 1;
    public boolean hidden = false;
    public boolean enabled = true;
    //direct reference to parent
    public ShelfNode parent = null;
}
