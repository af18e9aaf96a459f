/*
 * Cursor adapter that shows one column in text1 and answers section-index queries through a
 * CursorSectionIndexer over the same cursor, rebuilding its sections when content changes.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

import java.util.List;

public class IndexedCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
    public CursorSectionIndexer indexer;

    public IndexedCursorAdapter(Context context, Cursor cursor, int layout, String colName) {
        super(context, layout, cursor, new String[] { colName }, new int[] { android.R.id.text1 });
        indexer = new CursorSectionIndexer(context, cursor, colName);
    }

    public List<String> getSectionLabels() {
        return indexer.sectionLabels;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    @Override
    public Object[] getSections() {
        return indexer.sections;
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        indexer.rebuildSections();
    }

    @Override
    public String getItem(int position) {
        return indexer.getValueAt(position);
    }
}
