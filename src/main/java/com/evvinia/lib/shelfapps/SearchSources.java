/*
 * Holds fixed lookup data for search sources. The data consists of locale marker strings built
 * from one '#L-?#' pattern, an ordered array of source ids, a mapping from numeric source id to a
 * file name, and one long delimited string of search URL templates. All members are static. The
 * markers and the id array are built once at class load, and the template string is rebuilt on
 * each call. The template string is laid out with the three bracket delimiters described above
 * getSearchUrlTemplates, and its {keywords} placeholder is left for filling per search.
 */
package com.evvinia.lib.shelfapps;

public class SearchSources {

    /**
     * Each region marker is the pattern '#L-?#' with '?' replaced by a two-letter code, so
     * regionUk is '#L-UK#'. Building them from one pattern keeps every marker the same shape.
     */
    public static final String regionUk = "#L-?#".replace("?", "UK");
    public static final String regionNa = "#L-?#".replace("?", "NA");
    public static final String regionAu = "#L-?#".replace("?", "AU");
    public static final String regionSa = "#L-?#".replace("?", "SA");
    public static final String regionCe = "#L-?#".replace("?", "CE");
    public static final String regionAs = "#L-?#".replace("?", "AS");
    public static final String regionAf = "#L-?#".replace("?", "AF");
    /**
     * Combined markers are plain concatenations, so regionAuAs is '#L-AU##L-AS#', and a substring
     * check for either single marker finds it.
     */
    public static final String regionAuAs = regionAu + regionAs;
    public static final String regionNaSa = regionNa + regionSa;
    public static final String regionUkCe = regionUk + regionCe;
    /**
     * Joins all seven single markers with CE placed ahead of SA, an order that differs from the
     * declaration order above.
     */
    public static final String regionAll = regionUk + regionNa + regionAu + regionCe + regionSa + regionAs + regionAf;
    /**
     * Uses the same pattern with '<<' in place of a code, so it has the marker shape but matches
     * none of the region markers.
     */
    public static final String separator = "#L-?#".replace("?", "<<");
    /**
     * Assigned in the static block below. The reference is final, but the array's elements can
     * still be written by any caller.
     */
    public static final Integer[] sourceIds;
    /** a source carrying this marker ranks with the first locale */
    public static final String mainLocaleMarker;

    static {
        // Yields '#L-*#', the same shape as the region markers but with '*' as its code.
        mainLocaleMarker = "#L-?#".replace("?", "*");
        // Eighteen ids in a fixed, non-numeric order; every one lies between 2 and 29 and so has a
        // named case in getSourceFileName.
        sourceIds = new Integer[] { 4, 15, 16, 2, 13, 17, 5, 11, 10, 14, 12, 18, 19, 24, 25, 26, 29, 6 };
    }

    /**
     * Maps each id from 1 to 89 to a file name whose suffix is .code, .xml, .html or .unused. Any
     * other id falls to the default and comes back as its decimal text, so 90 gives "90" and -1
     * gives "-1".
     */
    public static String getSourceFileName(int sourceId) {
        switch (sourceId) {
            // Ids run without gaps from 1 to 89, so every id in that range gets a named file.
            case 1:
                return "uploaded.code";
            case 2:
                return "yahooupc.unused";
            case 3:
                return "goodreads.book.xml";
            case 4:
                return "ggbooks.xml";
            case 5:
                return "biblio.book.unused";
            case 6:
                return "isbndb.book.xml";
            case 7:
                return "dvdlist.dvd.html";
            case 8:
                return "upcdatabase.unused";
            case 9:
                return "searchupc.unused";
            case 10:
                return "eansearch.unused";
            case 11:
                return "bookdeposit.book.xml";
            case 12:
                return "powells.html";
            case 13:
                return "polstore.unused";
            case 14:
                return "ggimages.unused";
            case 15:
                return "ggsearch.unused";
            case 16:
                return "blackwells.book.unused";
            case 17:
                return "blackwells.dvd.unused";
            case 18:
                return "cdmarket.dvd.unused";
            case 19:
                return "tower.dvd.unused";
            case 20:
                return "dvdcrate.dvd.unused";
            case 21:
                return "az.us.dvd.html";
            case 22:
                return "az.uk.dvd.html";
            case 23:
                return "grandcomicsdb.html";
            case 24:
                return "collectorz.comic.unused";
            case 25:
                return "fishpond.au.dvd.html";
            case 26:
                return "musicshop.au.dvd.unused";
            case 27:
                return "musicshop.au.cd.unused";
            case 28:
                return "heavyink.unused";
            case 29:
                return "comixology.html";
            case 30:
                return "comicbookshop.html";
            case 31:
                return "congress.html";
            case 32:
                return "fictiondb.html";
            case 33:
                return "doctorwho.html";
            case 34:
                return "az.fr.dvd.html";
            case 35:
                return "biblio.fr.dvd.unused";
            case 36:
                return "cineplex.ca.dvd.html";
            case 37:
                return "alibriscom.dvd.html";
            case 38:
                return "icollectmedia.dvd.html";
            case 39:
                return "movieorganiser.html";
            case 40:
                return "az.de.dvd.html";
            case 41:
                return "cdmarket.unused";
            case 42:
                return "tower.cd.unused";
            case 43:
                return "fishpond.au.cd.html";
            case 44:
                return "az.de.cd.html";
            case 45:
                return "az.uk.cd.html";
            case 46:
                return "az.us.cd.html";
            case 47:
                return "imusik.cd.html";
            case 48:
                return "darkhorse1.html";
            case 49:
                return "darkhorse2.html";
            case 50:
                return "musicbrainz.html";
            case 51:
                return "collectorz.dvd.unused";
            case 52:
                return "submarino.br.book.html";
            case 53:
                return "az.uk.book.html";
            case 54:
                return "az.us.book.html";
            case 55:
                return "comicsorg.html";
            case 56:
                return "comicx.unused";
            case 57:
                return "midtowncomics.html";
            case 58:
                return "worldcat.book.html";
            case 59:
                return "worldcat.dvd.html";
            case 60:
                return "worldcat.cd.html";
            case 61:
                return "az.us.game.html";
            case 62:
                return "az.uk.game.html";
            case 63:
                return "az.de.game.html";
            case 64:
                return "alibriscom.game.html";
            case 65:
                return "icollectmedia.game.html";
            case 66:
                return "tower.game.unused";
            case 67:
                return "collectorz.game.unused";
            case 68:
                return "fishpond.game.html";
            case 69:
                return "fictiondb.search.html";
            case 70:
                return "yoopsie.uk.book.search.html";
            case 71:
                return "yoopsie.us.book.search.html";
            case 72:
                return "yoopsie.de.book.search.unused";
            case 73:
                return "yoopsie.uk.dvd.search.html";
            case 74:
                return "yoopsie.us.dvd.search.html";
            case 75:
                return "yoopsie.de.dvd.search.html";
            case 76:
                return "yoopsie.uk.music.search.html";
            case 77:
                return "yoopsie.us.music.search.html";
            case 78:
                return "yoopsie.de.music.search.html";
            case 79:
                return "yoopsie.uk.game.search.html";
            case 80:
                return "yoopsie.us.game.search.html";
            case 81:
                return "yoopsie.de.game.search.html";
            case 82:
                return "heavyink.search.unused";
            case 83:
                return "fishpond.uk.dvd.html";
            case 84:
                return "fishpond.uk.cd.html";
            case 85:
                return "oldies.cd.html";
            case 86:
                return "oldies.dvd.html";
            case 87:
                return "bibliotheek.book.html";
            case 88:
                return "ggimages.html";
            case 89:
                return "shout.html";
            // Concatenating with the empty string turns the int into its decimal text, which still
            // lets a caller tell an unmapped id from a named file only by the lack of a suffix.
            default:
                return "" + sourceId;
        }
    }

    // Entries end with [|-X-|]; name, URLs and types are split by [|-Y-|]; alternative URLs by [|-Z-|]
    public static String getSearchUrlTemplates() {
        // Each entry is a label, a Y delimiter, one or more URLs joined by Z delimiters, another Y
        // delimiter, then one '#TYPE=n#' tag per item type, and finally an X terminator. An entry
        // with three alternative URLs therefore carries two Z delimiters. The tags used run from
        // type 1 to type 4.
        StringBuilder builder = new StringBuilder();

        // The label and URL both keep the {aa} placeholder unfilled; the URL has a single
        // {keywords} slot and the entry is tagged for types 1, 2 and 3.
        builder.append("{aa} (UK)");
        builder.append("[|-Y-|]");
        // The URL is split across concatenated literals only for width; the compiler joins them
        // into one constant.
        builder.append("https://www.{aa}.co.uk/s/ref=nb_sb_noss?" +
                "force-full-site=0" +
                "&field-keywords={keywords}" +
                "&tag=AMAZON_UK_TAG");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=1#");
        builder.append("#TYPE=2#");
        builder.append("#TYPE=3#");
        builder.append("[|-X-|]");


        builder.append("{aa} (US)");
        builder.append("[|-Y-|]");
        builder.append("https://www.{aa}.com/s/ref=nb_sb_noss?" +
                "force-full-site=0" +
                "&field-keywords={keywords}" +
                "&tag=AMAZON_US_TAG");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=1#");
        builder.append("#TYPE=2#");
        builder.append("#TYPE=3#");
        builder.append("[|-X-|]");

        // Book Depository
        builder.append("Book Depository (UK)");
        builder.append("[|-Y-|]");
        builder.append("https://www.bookdepository.co.uk/search/advanced" +
                "?searchIsbn={keywords}" +
                "&utm_medium=api&a_aid=BOOKDEPOSITORY_AFFILIATE_ID&utm_term={keywords}&utm_source=contributor_link&utm_content={keywords}");
        builder.append("[|-Z-|]");
        builder.append("https://www.bookdepository.co.uk/search/advanced" +
                "?searchTitle={keywords}" +
                "&utm_medium=api&a_aid=BOOKDEPOSITORY_AFFILIATE_ID&utm_term={keywords}&utm_source=contributor_link&utm_content={keywords}");
        builder.append("[|-Z-|]");
        builder.append("https://www.bookdepository.co.uk/search/advanced" +
                "?searchAuthor={keywords}" +
                "&utm_medium=api&a_aid=BOOKDEPOSITORY_AFFILIATE_ID&utm_term={keywords}&utm_source=contributor_link&utm_content={keywords}");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=1#");
        builder.append("[|-X-|]");


        // Same three alternatives as the previous entry against the .com host, again type 1 only.
        builder.append("Book Depository (US)");
        builder.append("[|-Y-|]");
        builder.append("https://www.bookdepository.com/search/advanced" +
                "?searchIsbn={keywords}" +
                "&utm_medium=api&a_aid=BOOKDEPOSITORY_AFFILIATE_ID&utm_term={keywords}&utm_source=contributor_link&utm_content={keywords}");
        builder.append("[|-Z-|]");
        builder.append("https://www.bookdepository.com/search/advanced" +
                "?searchTitle={keywords}" +
                "&utm_medium=api&a_aid=BOOKDEPOSITORY_AFFILIATE_ID&utm_term={keywords}&utm_source=contributor_link&utm_content={keywords}");
        builder.append("[|-Z-|]");
        builder.append("https://www.bookdepository.com/search/advanced" +
                "?searchAuthor={keywords}" +
                "&utm_medium=api&a_aid=BOOKDEPOSITORY_AFFILIATE_ID&utm_term={keywords}&utm_source=contributor_link&utm_content={keywords}");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=1#");
        builder.append("[|-X-|]");

        // Alibris
        builder.append("Alibris (US)");
        builder.append("[|-Y-|]");
        // The target address sits in RD_PARM1 percent-encoded twice, so %253A becomes %3A on first
        // decoding and ':' on the second. {keywords} is appended raw after the encoded '=' and
        // ends up inside that encoded parameter.
        builder.append("https://click.linksynergy.com/fs-bin/click" +
                "?id=LINKSHARE_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=" +
                "http%253A%252F%252Fwww.alibris.com/booksearch" +
                "%253Fqsort%253Dp" +
                "%2526isbn%253D{keywords}");
        builder.append("[|-Z-|]");
        builder.append("https://click.linksynergy.com/fs-bin/click" +
                "?id=LINKSHARE_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=" +
                "http%253A%252F%252Fwww.alibris.com/booksearch" +
                "%253Fqsort%253Dp" +
                "%2526title%253D{keywords}");
        builder.append("[|-Z-|]");
        builder.append("https://click.linksynergy.com/fs-bin/click" +
                "?id=LINKSHARE_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=" +
                "http%253A%252F%252Fwww.alibris.com/booksearch" +
                "%253Fqsort%253Dp" +
                "%2526author%253D{keywords}");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=1#");
        builder.append("[|-X-|]");

        // Its label is identical to the previous entry's, so the two differ only in their URLs,
        // which use a movie search path with isbn, title and actor fields, and in the type tag,
        // which is 2 here.
        builder.append("Alibris (US)");
        builder.append("[|-Y-|]");
        builder.append("https://click.linksynergy.com/fs-bin/click" +
                "?id=LINKSHARE_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=" +
                "http%253A%252F%252Fwww.alibris.com/moviesearch" +
                "%253Fqsort%253Dp" +
                "%2526isbn%253D{keywords}");
        builder.append("[|-Z-|]");
        builder.append("https://click.linksynergy.com/fs-bin/click" +
                "?id=LINKSHARE_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=" +
                "http%253A%252F%252Fwww.alibris.com/moviesearch" +
                "%253Fqsort%253Dp" +
                "%2526title%253D{keywords}");
        builder.append("[|-Z-|]");
        builder.append("https://click.linksynergy.com/fs-bin/click" +
                "?id=LINKSHARE_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=" +
                "http%253A%252F%252Fwww.alibris.com/moviesearch" +
                "%253Fqsort%253Dp" +
                "%2526actor%253D{keywords}");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=2#");
        builder.append("[|-X-|]");

        {
            builder.append("{gg} (UK)");
            builder.append("[|-Y-|]");
            builder.append("https://www.{gg}.co.uk/search?q={keywords}");
            builder.append("[|-Y-|]");
            builder.append("#TYPE=1#");
            builder.append("#TYPE=2#");
            builder.append("#TYPE=4#");
            builder.append("#TYPE=3#");
            builder.append("[|-X-|]");

            builder.append("{gg} (US)");
            builder.append("[|-Y-|]");
            builder.append("https://www.{gg}.com/search?q={keywords}");
            builder.append("[|-Y-|]");
            builder.append("#TYPE=1#");
            builder.append("#TYPE=2#");
            builder.append("#TYPE=4#");
            builder.append("#TYPE=3#");
            builder.append("[|-X-|]");
        }

        //Fish pond au
        {
            builder.append("FishPond (AU)");
            builder.append("[|-Y-|]");
            builder.append("https://www.fishpond.com.au/advanced_search_result.php?keywords={keywords}");
            builder.append("[|-Y-|]");
            builder.append("#TYPE=1#");
            builder.append("#TYPE=2#");
            builder.append("#TYPE=3#");
            builder.append("[|-X-|]");
        }

        //Goodreads
        {
            // Single URL with a plain q parameter, tagged type 1 only.
            builder.append("Goodreads");
            builder.append("[|-Y-|]");
            builder.append("https://www.goodreads.com/search?q={keywords}");
            builder.append("[|-Y-|]");
            builder.append("#TYPE=1#");
            builder.append("[|-X-|]");
        }

        //IMDB
        {
            // The label itself marks this source as not for barcode searches; tagged type 2 only.
            builder.append("IMDB (not barcode)");
            builder.append("[|-Y-|]");
            builder.append("https://www.imdb.com/search?q={keywords}");
            builder.append("[|-Y-|]");
            builder.append("#TYPE=2#");
            builder.append("[|-X-|]");
        }

        //Waterstones
        {
            // Single search URL on a mobile host, tagged type 1 only.
            builder.append("Waterstones (UK)");
            builder.append("[|-Y-|]");
            builder.append("https://m.waterstones.com/BookListing.aspx?method=search&query={keywords}");
            builder.append("[|-Y-|]");
            builder.append("#TYPE=1#");
            builder.append("[|-X-|]");
        }

        // The last four entries share the shape of the UK and US entries but carry no trailing tag
        // parameter, differing from one another only in the host suffix.
        builder.append("{aa} (IT)");
        builder.append("[|-Y-|]");
        builder.append("https://www.{aa}.it/s/ref=nb_sb_noss?force-full-site=0&field-keywords={keywords}");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=1#");
        builder.append("#TYPE=2#");
        builder.append("#TYPE=3#");
        builder.append("[|-X-|]");


        builder.append("{aa} (ES)");
        builder.append("[|-Y-|]");
        builder.append("https://www.{aa}.es/s/ref=nb_sb_noss?force-full-site=0&field-keywords={keywords}");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=1#");
        builder.append("#TYPE=2#");
        builder.append("#TYPE=3#");
        builder.append("[|-X-|]");


        builder.append("{aa} (DE)");
        builder.append("[|-Y-|]");
        builder.append("https://www.{aa}.de/s/ref=nb_sb_noss?force-full-site=0&field-keywords={keywords}");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=1#");
        builder.append("#TYPE=2#");
        builder.append("#TYPE=3#");
        builder.append("[|-X-|]");


        builder.append("{aa} (FR)");
        builder.append("[|-Y-|]");
        builder.append("https://www.{aa}.fr/s/ref=nb_sb_noss?force-full-site=0&field-keywords={keywords}");
        builder.append("[|-Y-|]");
        builder.append("#TYPE=1#");
        builder.append("#TYPE=2#");
        builder.append("#TYPE=3#");
        builder.append("[|-X-|]");

        // Returns one string built fresh on each call, with a trailing X terminator after the last
        // entry.
        return builder.toString();
    }
}
