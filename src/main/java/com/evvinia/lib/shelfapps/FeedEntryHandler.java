/*
 * Maps elements of an XML feed to column values. reset clears per-parse state and targets entry
 * elements; onElementOpened and onElementEnd track each link's rel; and onElementEnd picks a
 * column number and index for each finished element before calling the inherited addValue. The
 * first thumbnail URL is picked up even when skipEntries is set, but the identifier, creator,
 * description, publisher, date and title children of entry are mapped only when it is false.
 * Anything not mapped still goes to addValue, with column 0.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.CursorHelper;
import com.evvinia.lib.utility.HtmlEntities;

public class FeedEntryHandler extends XmlParseHandler {
	/**
	 * Holds the first identifier that is neither ISBN:-prefixed nor accepted by
	 * BookCodes.isValidIsbn.
	 */
	public String isbn = "";
	public String thumbnailUrl = "";
	public boolean skipEntries = false;
	private static final String thumbnailMarker = "thumbnail".toLowerCase();
	/**
	 * Counts creators so that each one gets the next column index, starting at 1.
	 */
	private int creatorCount = 0;
	/**
	 * The rel of the link currently open. It is cleared whenever a link opens or ends, so one
	 * link's rel never applies to the next.
	 */
	private String linkType = "";
	
	public FeedEntryHandler(String feedUrl, boolean skipEntries) {
		super();
		namespaceAware = false;
        this.skipEntries = skipEntries;
	}

    @Override
    protected void reset() {
        isbn = "";
        thumbnailUrl = "";
        linkType = "";
        creatorCount = 0;
        // Set before super.reset(), so the superclass's reset already sees entry.
        targetElement = "entry";
        super.reset();
    }

    @Override
    protected void onElementOpened(String element) {
        if (element.equals("link"))
            linkType = "";
    }

    @Override
    protected void onElementEnd(String element, String parent, String value) {
        // Stays 0 unless a branch below picks a column; the value is passed to addValue either
        // way.
        int column = 0;
        int columnIndex = 1;

        if (element.equalsIgnoreCase("link"))
            linkType = "";
        if (element.equalsIgnoreCase("rel") && parent.equalsIgnoreCase("link"))
            linkType = value;
        // Only the first thumbnail link counts: rel, lowercased, must end with thumbnail, and
        // thumbnailUrl must still be empty.
        if (element.equalsIgnoreCase("href") && parent.equalsIgnoreCase("link") &&
                linkType.toLowerCase().endsWith(thumbnailMarker) && thumbnailUrl.length() == 0) {
            if (AppSettings.largeImages) {
                // Example: ...&zoom=5 becomes ...&zoom=1, and a bare zoom= also becomes zoom=1.
                value = value.replaceAll("zoom[=][0-9]*", "zoom=1");
            }
            // A URL that CursorHelper.isPlaceholder rejects is not kept, so a later thumbnail link
            // can still be taken.
            if (!CursorHelper.isPlaceholder(value, "")) {
                this.thumbnailUrl = value;
                column = 5;
            }
        }

        if (parent.equalsIgnoreCase("entry") && !this.skipEntries) {
            if (element.equalsIgnoreCase("identifier")) {
                // Example: ISBN:9780131103627 loses its prefix, is 13 characters long and goes to
                // column 11. A 10-character ISBN stays in column 0.
                if (value.toUpperCase().startsWith("ISBN:") || BookCodes.isValidIsbn(value)) {
                    //Can be isbn
                	if (value.toUpperCase().startsWith("ISBN:"))
                		value = value.substring(5);
                    if (value.length() == 13) {
                        //ISBN(13)
                        column = 11;
                    }
                } else
                if (this.isbn.length() == 0) {
                    this.isbn = value;
                } 
            }
                    
            if (element.equalsIgnoreCase("creator")) {
            	// The first creator gets index 1 and the second gets 2; reset sets the count back
            	// to 0.
            	columnIndex = creatorCount + 1;
            	creatorCount++;
                column = 15;
            }
            if (element.equalsIgnoreCase("description")) {
                column = 17;
                value = HtmlEntities.decodeHtmlEntities(value);
            }
            if (element.equalsIgnoreCase("publisher")) {
                column = 16;
            }
            
            if (element.equalsIgnoreCase("date")) {
                // Pads partial dates: 1999 becomes 1999-01-01 and 1999-05 becomes 1999-05-01.
                // Values shorter than 4 characters stay in column 0.
                if (value.length() == 4 )
                    value += "-01-01";
                if (value.length() == 7 )
                    value += "-01";
                
                if (value.length() > 4) {
                	column = 4;
                }
            }

            if (element.equalsIgnoreCase("title") ) {
            	// A parenthesis after the first character splits the title, and the part after it
            	// is cleaned by TitleParser.cleanSeriesName to become series text.
            	int p = value.indexOf('(');
            	if (p > 0) {
            	    String tval = value.substring(p +1).trim();
            	    value = value.substring(0, p).trim();
            	    
       	    	    String subTitle2 = "";
            	    tval = TitleParser.cleanSeriesName(tval);
            	    ItemState col = AppSettings.getColumn(10);
                    int p2 = tval.indexOf('#');
             	    // A # is split off only when it comes after the first character and column 10
             	    // holds numeric values. The part before # is not trimmed.
             	    if (p2 > 0 && col.hasNumericValue()) {
           	    	  subTitle2 = tval.substring(p2 + 1).trim();
                 	   tval = tval.substring(0, p2);
             	    }
        		    if (tval.length() > 0) {
        		    	addValue(col.power, 1, tval, false);
        		    }
        		    if (subTitle2.length() > 0) {
        		    	addValue(col.getPower(), 1, subTitle2, false);
        		    }
            	} else {
            		// Without a usable parenthesis, a colon split works the same way but skips
            		// cleanSeriesName. Example: for Foundation: Book #2 the title stays
            		// Foundation; with column 10 numeric, "Book " (with its trailing space) and
            		// "2" are added through col.power and col.getPower().
            		int pxp = value.indexOf(':');
            		if (pxp > 0) {
                	    String tval = value.substring(pxp +1).trim();
                	    value = value.substring(0, pxp).trim();
           	    	    String subTitle2 = "";
                	    ItemState col = AppSettings.getColumn(10);
                        int p2 = tval.indexOf('#');
                 	    if (p2 > 0 && col.hasNumericValue()) {
               	    	  subTitle2 = tval.substring(p2 + 1).trim();
                     	   tval = tval.substring(0, p2);
                 	    }
        	    		if (tval.length() > 0) {
        	    			addValue(col.power, 1, tval, false);
        	    		}
        	    		if (subTitle2.length() > 0) {
        	    			addValue(col.getPower(), 1, subTitle2, false);
        	    		}
            		}
            	}
                column = 2; //use title[part 1]
            }
        }

        // Every element reaches this call, including unmapped ones with column 0 and index 1.
        addValue(column, columnIndex, value, false);
    }
}
