/*
 * Base for parsers that turn the text field into lookup rows: parse runs the subclass's
 * parseContent, which emits rows through addRow into the shared cursor and value lists.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.HtmlEntities;

import java.util.List;

public abstract class BaseRowParser {
    protected String text = "";
    public int maxRows = 0;
    public SearchCriteria state = new SearchCriteria();
    public MatrixCursor cursor = null;
    public List<Integer> intValues = null;
    public List<String> stringValues = null;
    public LinkEntry filter = null;

    /**
     * Entities are decoded unless the filter carries the "#!AMP#" marker. Any exception is
     * returned, not thrown, and finally empties text on every path, so the text is parsed only
     * once.
     */
    private Exception parseInternal() {
        try {
            if(text!=null&&text.length()>0){
                if(filter!=null&&filter.containsMarker("#!AMP#")) {
                    AppLog.warn("GENERIC PARSE", "NO unescape base");
                } else {
                    this.text = HtmlEntities.decodeHtmlEntities(this.text);
                }
            }

            return parseContent();
        } catch (Exception e) {
            return e;
        } finally {
            text = "";
        }
    }
    protected abstract Exception parseContent();

    public Exception parse(String content) {
        return parseInternal();
    }

    /**
     * maxRows 0 means no limit; with maxRows 10, a row with sortOrder 11 is dropped and one with
     * 10 is kept.
     */
    protected void addRow(Integer intValue, int sortOrder, String stringValue, boolean overwrite, boolean allowEmpty) {

        //check sort order here
        if(maxRows>0&&sortOrder>maxRows){
            return;
        }
        BookInfoLookup.addLookupField(cursor, intValues, stringValues,intValue, sortOrder, stringValue, overwrite, allowEmpty);

    }

}
