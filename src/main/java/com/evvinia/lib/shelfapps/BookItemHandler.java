/*
 * Turns parsed XML into numbered field values passed to addValue. onElementOpened counts how deep
 * inside "item" elements the parser is, and onElementEnd records a value only for elements closed
 * while exactly one item is open. Contributor names, description, format, isbn13 and title each
 * map to their own numeric code; any other element is still passed on, with code 0. A title with a
 * parenthesized or colon-separated suffix is split, and the suffix is stored as a series name and
 * an optional order under the power of column 10. reset zeroes both counters and sets the target
 * element to "item" before the superclass resets.
 */
package com.evvinia.lib.shelfapps;

public class BookItemHandler extends XmlParseHandler {

    private int itemDepth = 0;
    private int contributorCount = 0;

    public BookItemHandler(String data) {
        super();
    }

    @Override
    protected void reset() {
        itemDepth = 0;
        contributorCount = 0;
        targetElement = "item";
        super.reset();
    }

    @Override
    protected void onElementOpened(String elementName) {
        if (elementName.equalsIgnoreCase("item")) {
            itemDepth = itemDepth + 1;
        }
    }

    @Override
    protected void onElementEnd(String string, String prevString, String data) {
        // Only elements closed at depth one are recorded. Code stays 0 and position 1 for any name
        // not matched below, and that value still reaches addValue.
        if (itemDepth == 1) {

            int code = 0;
            int position = 1;
            // Contributor names get positions 1, 2, 3 in document order because the counter rises
            // before it is copied, and reset starts it again at zero.
            if (string.equalsIgnoreCase("name") && prevString.equalsIgnoreCase("contributor")) {
                code = 15;
                contributorCount++;
                position = contributorCount;
            }
            if (string.equalsIgnoreCase("description")) {
                code = 17;
            }
            if (string.equalsIgnoreCase("format")) {
                code = 13;
            }
            if (string.equalsIgnoreCase("isbn13")) {
                code = 11;
            }
            if (string.equalsIgnoreCase("title")) {

                // For "Dune (Chronicles #1)" the title becomes "Dune" and the series text
                // "Chronicles #1)" before cleaning. A '(' at index 0 does not split the title.
                int pos = data.indexOf('(');
                if (0 < pos) {
                    String series = data.substring(pos + 1).trim();
                    data = data.substring(0, pos).trim();
                    series = TitleParser.cleanSeriesName(series);
                    ItemState col = AppSettings.getColumn(10);
                    pos = series.indexOf('#');
                    String seriesOrder = "";
                    // The order is split off only when '#' is not the first character and the
                    // column reports a numeric value. Otherwise the whole text, '#' included,
                    // stays the series.
                    if (0 < pos && col.hasNumericValue()) {

                        seriesOrder = series.substring(pos + 1).trim();
                        series = series.substring(0, pos);
                    }
                    if (series.length() > 0) {
                        addValue(col.power, 1, series, false);
                    }
                    if (seriesOrder.length() > 0) {
                        addValue(col.getPower(), 1, seriesOrder, false);
                    }

                } else {

                    // This is the colon fallback: "Saga: Book #2" gives the title "Saga", the
                    // series "Book " (not trimmed after the split) and the order "2". Only here
                    // are noise words removed from the series.
                    pos = data.indexOf(':');
                    if (0 < pos) {
                        String series = data.substring(pos + 1).trim();
                        data = data.substring(0, pos).trim();
                        ItemState col = AppSettings.getColumn(10);
                        pos = series.indexOf('#');
                        String seriesOrder = "";
                        if (0 < pos && col.hasNumericValue()) {

                            seriesOrder = series.substring(pos + 1).trim();
                            series = series.substring(0, pos);
                        }
                        if (series.length() > 0) {
                            series = TitleParser.removeNoiseWords(series);
                        }
                        if (series.length() > 0) {
                            addValue(col.power, 1, series, false);
                        }
                        if (seriesOrder.length() > 0) {
                            addValue(col.getPower(), 1, seriesOrder, false);
                        }
                    }

                }
                // The code is set after the series values are added, so only the shortened title
                // is recorded under it.
                code = 2;
            }
            addValue(code, position, data, false);
        }
    }

}
