/*
 * Holds the mutable state of one search or listing: the query, sort and filter settings, counters,
 * the result nodes and selection, and a cursor and row array for display. reset clears the results
 * and counters but keeps the query, sort and filter settings, position, error text, loading flag,
 * shownCount, tasks and stores.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import java.util.ArrayList;

public class SearchState {

    public String query = null;
    public String sortKey = "";
    public String filterText = "";
    public String errorMessage = null;
    public int position = -1;
    public boolean sortDescending = false;
    public boolean loading = false;
    public boolean hasResults = false;
    public int matchCount = 0;
    public int skipCount = 0;
    public int errorCount = 0;
    public int pageIndex = 0;
    public int totalCount = 0;
    public int shownCount = 0;
    public int selectedCount = 0;
    public int lastIndex = 0;
    public com.evvinia.lib.utility.ActionRequest primaryTask = null;
    public com.evvinia.lib.utility.ActionRequest secondaryTask = null;

    public ArrayList<ShelfNode> items = new ArrayList<>();
    public ArrayList<ShelfNode> selectedItems = new ArrayList<>();
    public MatrixCursor cursor = null;
    public String[][] rows = null;
    public ItemStore sortFilter = null;
    public ItemStore secondaryFilter = null;

    /**
     * The lists are cleared in place, so any holder of these same list objects sees them empty.
     */
    public void reset() {
        items.clear();
        selectedItems.clear();
        pageIndex = 0;
        matchCount = 0;
        skipCount = 0;
        errorCount = 0;
        totalCount = 0;
        selectedCount = 0;
        lastIndex = 0;
        hasResults = false;
        rows = null;
        cursor = null;
    }
}
