/*
 * Mutable holder for one sort choice: key, label, selection, direction and enabled state.
 */
package com.evvinia.lib.shelfapps;

public class SortOption
{
    public String sortKey = "";
    public String label = "";
    public boolean selected = false;
    public boolean descending = false;
    public boolean enabled = true;
}
