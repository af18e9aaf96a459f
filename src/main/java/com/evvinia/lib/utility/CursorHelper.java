/*
 * Converts cursor contents to a flat string and back, and also searches cursors and serialized
 * text. Fields are each followed by "[|-U-|]", rows are each introduced by "[|-Y-|]", and carriage
 * returns and line feeds are escaped, so serialize and deserialize form a round trip. findValue
 * reads a serialized string whose rows carry at least five fields. isPlaceholder tests an image
 * path against fixed keywords and an optional regex.
 */
package com.evvinia.lib.utility;

import android.database.Cursor;
import android.database.MatrixCursor;

public class CursorHelper {

    /**
     * Scans from the first row and returns the position of the first row whose column value equals
     * sval, ignoring case. It returns -1 when the cursor is empty or nothing matches. The cursor
     * is left on the match or past the end. A null cell never matches, but sval itself must not be
     * null.
     */
    public static int findRowPosition(Cursor cur, String sval, String scolumn) {

        int row = -1;
        int cindex = cur.getColumnIndex(scolumn);

        if (cur.moveToFirst()) {

            do {
                String stest = cur.getString(cindex);
                if (sval.equalsIgnoreCase(stest)) {
                    row = cur.getPosition();
                    return row;
                }
            } while (cur.moveToNext());

        }

        return row;
    }

    /**
     * For one row with columns a and b and values x and y, this produces
     * "1[|-U-|]2[|-U-|]a[|-U-|]b[|-U-|][|-Y-|]x[|-U-|]y[|-U-|]". A null cell becomes the text
     * "null" through string concatenation.
     */
    public static String serialize(Cursor cur) {

        StringBuilder sb = new StringBuilder();

        String s = "";
        int cindex = 0;
        int cols = cur.getColumnCount();

        // Output format:
        // A) rows
        // B) columns
        // C) column names
        // D) data

        // A
        sb.append(cur.getCount()).append("[|-U-|]");

        // B
        sb.append(cols).append("[|-U-|]");

        // C
        for (cindex = 0; cindex < cols; cindex++) {
            s = cur.getColumnName(cindex) + "[|-U-|]";
            sb.append(s);
        }

        if (cur.moveToFirst()) {
            do {

                // new row
                sb.append("[|-Y-|]");

                for (cindex = 0; cindex < cols; cindex++) {
                    s = cur.getString(cindex) + "[|-U-|]";
                    sb.append(s);
                }

            } while (cur.moveToNext());
        }

        // Escaping line breaks keeps the serialized text on a single line; deserialize reverses
        // this before splitting.
        CommonUtils.replaceAll2(sb, "\r", "{\\r}");
        CommonUtils.replaceAll2(sb, "\n", "{\\n}");

        return sb.toString();
    }

    public static MatrixCursor deserialize(String stext) {

        stext = stext.replace("{\\r}", "\r");
        stext = stext.replace("{\\n}", "\n");

        // Segment 0 holds the row count, the column count and then the column names; each later
        // segment is one row.
        String[] lines = CommonUtils.splitToArray(stext, "[|-Y-|]");
        String[] header = CommonUtils.splitToArray(lines[0], "[|-U-|]");

        // The row count only sizes the MatrixCursor initially; the rows actually added are the
        // segments after the header.
        int rows = Integer.parseInt(header[0]);
        int cols = Integer.parseInt(header[1]);
        String[] columns = new String[cols];
        for (int i=0; i<cols; i++) {
            columns[i] = header[i+2];
        }

        MatrixCursor cur = new MatrixCursor(columns, rows);
        for (int i=1; i<lines.length; i++) {
            String sline = lines[i];
            String[] data = CommonUtils.splitToArray(sline, "[|-U-|]");
            String[] vals = new String[cols];
            // Only the first cols fields are copied, and a row with fewer fields throws. Values
            // stay strings, so a serialized null comes back as "null".
            for (int j=0; j<cols; j++) {
                vals[j] = data[j];
            }
            cur.addRow(vals);
        }

        return cur;
    }

    /**
     * Skips the header segment and returns field 4 of the first row whose field 0 and field 1
     * equal rowIdValue and columnValue exactly. If field 4 is empty it falls back to field 3, then
     * field 2; for example, row "7","title","a","","" gives "a". It returns "" when nothing
     * matches, and escaped line breaks are not restored.
     */
    public static String findValue(String rowIdValue, String columnValue, String serialized) {

        String sd = "";

        String[] lines = CommonUtils.splitToArray(serialized, "[|-Y-|]");
        if (lines.length < 2) return sd;

        String[] items;
        for (int i = 1; i < lines.length; i++) {

            items = CommonUtils.splitToArray(lines[i], "[|-U-|]");
            if (items.length >= 5) {

                if ((items[0].equals(rowIdValue)) && (items[1].equals(columnValue))) {
                    sd = items[4];
                    if (sd.isEmpty()) sd = items[3];
                    if (sd.isEmpty()) sd = items[2];
                    return sd;
                }

            }

        }

        return sd;
    }

    public static boolean isPlaceholder(String path, String customRegex) {

        boolean b = false;

        // Normalizing first means "No-Image.jpg" becomes "noimagejpg" and matches "noimage"; a
        // non-empty customRegex must match this whole normalized string, without dashes,
        // underscores or dots.
        path = path.toLowerCase();
        path = path.replace("-", "");
        path = path.replace("_", "");
        path = path.replace(".", "");

        if (path.length() == 0) return true;
        if (path.contains("nocover")) return true;
        if (path.contains("noimage")) return true;
        if (path.contains("noimg")) return true;
        if (path.contains("nophoto")) return true;
        if (path.contains("comingsoon")) return true;
        if (path.contains("missing")) return true;
        if (path.contains("blank")) return true;

        if ((customRegex != null) ? (customRegex.length() > 0) : false) {
            b = path.matches(customRegex);
        }

        return b;
    }

}
