/*
 * Turns the elements inside the first work element of the parsed XML into lookup fields through
 * addValue, with one call per closed element or forwarded attribute. onElementEnd maps each name
 * to a field id. Author names, image URLs and titles get their own ids, and a publication date is
 * built from three separate elements whose values publicationParts keeps between calls. A title
 * with a parenthesis or colon suffix is also split into a series name and a series number.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.CursorHelper;

public class BookMetadataHandler 
	extends XmlParseHandler
{
	@Override
	protected void reset()
	{
		// Clearing the date parts on each parse stops a year from an earlier document pairing with
		// this document's month and day. Setting targetElement here means every parse looks for
		// work.
		publicationParts = new String[3];
		targetElement = "work";
		super.reset();
	}
	public BookMetadataHandler(String aTargetElement) {
	} 
	
	@Override
	protected void onElementOpened(String aElementName) {

	}
	
	private String[] publicationParts = new String[3];
	@Override
	protected void onElementEnd(String elementName, String parentName, String value)
	{
		// Any name not matched below keeps id 0, and so does a date part that does not yet
		// complete the set.
		int id = 0;
		boolean isFirstParent = false;
		if (elementName.equalsIgnoreCase("name")) {
			if (parentName.equalsIgnoreCase("author")) {
				id = 15;
			}
		}
		if (elementName.equalsIgnoreCase("image_url")) {
			// The value goes out under id 5, with isFirstParent set, only when
			// CursorHelper.isPlaceholder returns false for it.
			if (!CursorHelper.isPlaceholder(value, "")) {
				id = 5;
				isFirstParent = true;
			}
		}
		boolean makeDate = false;
		if (elementName.equalsIgnoreCase("original_publication_year")) {
			publicationParts[2] = value;
			makeDate = true;
		}
		if (elementName.equalsIgnoreCase("original_publication_month")) {
			publicationParts[1] = value;
			makeDate = true;
		}
		if (elementName.equalsIgnoreCase("original_publication_day")) {
			publicationParts[0] = value;
			makeDate = true;
		}
		if (elementName.equalsIgnoreCase("title")) {
			int i = value.indexOf('(');
			// Because the test is i > 0, a title that starts with '(' is not split. The series
			// text is passed through TitleParser.cleanSeriesName before the '#' split.
			if (i > 0) {
				String series = value.substring(i+1).trim();
				value = value.substring(0,i).trim();
				series = TitleParser.cleanSeriesName(series);
				ItemState col = AppSettings.getColumn(10);
				String part = "";
				i = series.indexOf('#');
				if (i > 0 && col.hasNumericValue()) {
					part = series.substring(i+1).trim();
					series = series.substring(0, i);
				}
				if (series.length()>0) this.addValue(col.power, 1, series, false);
				if (part.length()>0) this.addValue(col.getPower(), 1, part, false);
				
			}
			else {
				// Example: "Foundation: Empire #2" gives the title "Foundation", the series
				// "Empire " and the part "2". The part is split off only when column 10 has a
				// numeric value.
				i = value.indexOf(':');
				if (i > 0) {
					String series = value.substring(i+1).trim();
					value = value.substring(0,i).trim();
					ItemState col = AppSettings.getColumn(10);
					String part = "";
					i = series.indexOf('#');
					if (i > 0 && col.hasNumericValue()) {
						part = series.substring(i+1).trim();
						series = series.substring(0, i);
					}
					if (series.length()>0) this.addValue(col.power, 1, series, false);
					if (part.length()>0) this.addValue(col.getPower(), 1, part, false);
					
					
				}
			}
			id = 2;
		}
		if (makeDate) {
			if (publicationParts[0] != null && publicationParts[1] != null && publicationParts[2] != null &&
				publicationParts[0].length() > 0 && publicationParts[1].length() > 0 && publicationParts[2].length() > 0
				)
			{
				// Example: year 1999, month 3 and day 7 give 1999-03-07. Once all three parts are
				// non-empty, each date element emits the full date under id 4.
				value = "" + publicationParts[2] + "-" + (publicationParts[1].length()==1 ? "0" : "") + publicationParts[1] + "-" + (publicationParts[0].length()==1 ? "0" : "") + publicationParts[0];
				id = 4;
			}
		}
		addValue(id, 1, value, isFirstParent);
	}
}
