/*
 * Static helpers that parse and format the text fields of catalog items: titles, episode numbers,
 * ratings, durations, color pairs, dates, prices and names. Episode numbers travel in a marked
 * form "^+^number^+^title". formatSeriesEpisode builds it through joinMarked, parseLeadingNumber
 * reads it back through splitMarkedTitle, and normalizeNumber chains parseLeadingNumber,
 * parseHyphenNumber and formatSeriesEpisode to turn "3-12 Pilot" into "^+^3-12^+^Pilot". Many
 * helpers read global AppSettings values, such as the punctuation set, article words, noise words
 * and padding length, so their results change with those settings. Number parsers such as
 * parseHyphenNumber, parseIntPair and parseDuration answer bad input with 0 or -1 instead of
 * throwing.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TitleParser {

    /**
     * Splits off the last space-separated word when it holds only digits, dots and colons: "Part
     * 2" gives "2" with num and "Part" without, while "Part Two" gives "" and the whole title.
     * Null or empty input gives "" in both modes, and a space at index 0 is not used as a split
     * point.
     */
    public static String splitTrailingNumber(String fullTitle, boolean num) {
        String titleOnly = fullTitle;
        String numberOnly = "";
        if (fullTitle == null || fullTitle.length() == 0) return "";
        //find last space
        int i = fullTitle.lastIndexOf(' ');
        if (i > 0) {
            String extra = fullTitle.substring(i).trim();
            if (extra.matches("[0-9.:]*")) {
                numberOnly = extra;
                titleOnly = fullTitle.substring(0, i).trim();
            }
        }
        if (num) return numberOnly;
        else return titleOnly;
    }

    /**
     * Input must not be null. Unmarked input yields a number only when digits begin the string,
     * after optional whitespace, so "Episode 5" comes back unchanged; "3-12 The Pilot" matches
     * "3-" and then "12", giving number "3-12" and title "The Pilot".
     */
    public static String parseLeadingNumber(String fullEpisodeName, boolean num) {
        String titleOnly = fullEpisodeName;
        String numberOnly = "";

        //deal with markers
        if (fullEpisodeName.startsWith("^+^")) {
            return splitMarkedTitle(fullEpisodeName, num);
        }
        //not marked
        //find anything that looks like number
        boolean found = true;
        Pattern p;
        // Each match is one run of digits plus any trailing separators from ".,-/:)", so "5)
        // Title" consumes "5)".
        p = Pattern.compile("\\s*([0-9]{1,})[.,\\-/:)]*");

        Matcher m;
        m = p.matcher(fullEpisodeName);
        if (!m.find() || m.start() != 0) found = false;
        if (!found) {
            if (num) return numberOnly;
            else return fullEpisodeName;
        }

        //label is ...-nn-
        numberOnly = m.group(1);
        titleOnly = fullEpisodeName.substring(m.end());
        //check for second number
        m = p.matcher(titleOnly);
        found = m.find();
        if (!found || m.start() != 0) found = false;
        if (found) {
            numberOnly = numberOnly + "-" + m.group(1);
            titleOnly = titleOnly.substring(m.end());
        }

        if (num) return numberOnly;
        else return titleOnly.trim();
    }

    //assume term has both sections
    private static String splitMarkedTitle(String fullEpisodeName, boolean num) {
        //skip inital marker
        String term = fullEpisodeName.substring(3);
        // Example: "^+^3-12^+^Pilot" leaves "3-12^+^Pilot", giving number "3-12" and title
        // "Pilot"; without a second marker the number is "" and the rest is the title.
        int i = term.indexOf("^+^");
        if (i < 0) return num ? "" : term;
        else if (num) return term.substring(0, i);
        else return term.substring(i + 3);
    }

    /**
     * Reads one side of "series-episode": "3-12" gives 3 for first and 12 for second. Without a
     * hyphen, "12" counts only as the second part, so first gives 0; "-5" gives first 0, "3-"
     * gives second 0, and any side that is not an integer gives 0.
     */
    public static int parseHyphenNumber(String fullNumber, boolean first) {
        if (fullNumber == null || fullNumber.length() == 0) return 0;
        int split = fullNumber.indexOf("-");
        //nullify without hyphen
        if (split < 0)
            if (first) return 0;
            else {
                try {
                    return Integer.parseInt(fullNumber);
                } catch (Exception e) {
                    return 0;
                }
            }

        try {
            if (first)
                if (split == 0) return 0;
                else return Integer.parseInt(fullNumber.substring(0, split));
            else {
                //nullify without hyphen
                if (split == fullNumber.length() - 1) return 0;//single number
                return Integer.parseInt(fullNumber.substring(split + 1));
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static String cleanTitle(String term) {
        return stripArticles(term, AppSettings.cleanCaps, AppSettings.cleanRemoveWords, AppSettings.cleanUpper, AppSettings.cleanEndText);
    }

    public static String normalizeNumber(String fullEpisodeName) {
        // Example: "5 Pilot" yields num "5", series 0 and episode 5, so the result is
        // "^+^05^+^Pilot" because formatSeriesEpisode drops a "0" series. Already marked input
        // such as "^+^05^+^Pilot" is read back through the marker and rebuilt the same way, and
        // input with no leading number is returned unchanged.
        String num = parseLeadingNumber(fullEpisodeName, true);
        if (num != null && num.length() > 0) {
            String title = parseLeadingNumber(fullEpisodeName, false);
            fullEpisodeName = formatSeriesEpisode("" + parseHyphenNumber(num, true), "" + parseHyphenNumber(num, false), title);
        }
        //else full name stays same

        return fullEpisodeName;
    }

    //check for leading digits for episode/season/series and add 0's
    public static String padNumber(String number) {
        // Pads a string that starts with a digit so its leading digit run reaches
        // AppSettings.prefixSequence digits; a missing or non-numeric setting counts as 0, which
        // only strips leading zeros. With a setting of 3, "12" becomes "012", "007b" is stripped
        // to "7b" and padded back to "007b", and "1234" is unchanged; with 0, "00" becomes "".
        if (number == null) number = "";
        if (number.length() == 0) return number;
        String digits = "1234567890";
        if (digits.contains(number.substring(0, 1))) {

            String limit = AppSettings.prefixSequence;
            if (limit == null || limit.length() == 0 || !limit.matches("[0-9]{1,}"))
                limit = "0";
            int max = Integer.valueOf(limit);

            //remove all 0's
            while (number.startsWith("0")) number = number.substring(1);
            int cur = 0;
            while (max > 0 && cur < number.length())
                if (digits.contains(number.substring(cur, cur + 1))) {
                    cur++;
                    max--;
                } else break;
            //now append needed 0's
            while (max-- > 0) number = "0" + number;
        }

        return number;
    }

    public static String toRating(String extraInfo) {
        // Checks run in order and the first hit wins, so "restricted 17" gives "R" and "parental
        // guidance 13" gives "PG-13". Unmatched text has its parenthesised parts removed and is
        // upper-cased, so "tv-ma (us)" gives "TV-MA". Input must not be null.
        String rating = extraInfo.toLowerCase();
        if (rating.contains("universal")) return "U";
        else if (rating.contains("for all")) return "U";
        else if (rating.contains("parental guidance"))
            if (rating.contains("13")) return "PG-13";
            else return "PG";
        else if (rating.contains("restricted")) return "R";
        else if (rating.contains("general")) return "G";
            //main certificates containing numbers
        else if (rating.contains("18")) return "18";
        else if (rating.contains("15")) return "15";
        else if (rating.contains("12")) {
            if (rating.contains("adult")) return "12A";
            return "12";
        } else if (rating.contains("17")) return "NC-17";
        else if (rating.contains("no child")) return "NC-17";
        else
            return rating.replaceAll("[(](.*?)[)]", "").trim().toUpperCase(); //replace stuff inside ()
    }

    public static int[] parseIntPair(String colors) {
        int[] ops = {0, 0};
        if (colors == null || colors.length() == 0) return ops;
        // Exactly two comma-separated parts are needed, and a part that fails to parse stays 0:
        // "255,-1" gives {255, -1}, "a,5" gives {0, 5}, and both "1,2,3" and "5," (split drops the
        // trailing empty part) give {0, 0}.
        String[] terms = colors.split(Pattern.quote(","));
        if (terms.length != 2) return ops;
        try {
            ops[0] = Integer.parseInt(terms[0]);
        } catch (Exception e) {
        }
        try {
            ops[1] = Integer.parseInt(terms[1]);
        } catch (Exception e) {
        }
        return ops;
    }

    //convert from hh:mm format to minutes
    public static int parseDuration(String duration) {
        // "1:30" gives 90 and "45" gives 45; a colon at index 0, a part that is not an integer, or
        // null or empty input gives -1.
        if (duration == null || duration.length() == 0) return -1;
        try {
            int pos = duration.indexOf(':');
            if (pos > 0) {
                int h = Integer.parseInt(duration.substring(0, pos));
                int m = Integer.parseInt(duration.substring(pos + 1));
                return h * 60 + m;
            } else {
                return Integer.parseInt(duration);
            }
        } catch (Exception e) {
            return -1;
        }
    }

    //cut series descriptions
    public static String cleanSeriesName(String series) {
        // series must not be null. Each call also drops one trailing ")", and the joint is tried
        // both without and with a space.
        series = cutAtMarker(series, ")(");
        series = cutAtMarker(series, ") (");

        series = series.replaceFirst("Dr\\s*Who", "Doctor Who");
        return series;
    }

    //remove leading 0's from series and episode since 01 is different than 1
    public static String stripLeadingZeros(String seriesEpisodeOnly) {
        // Strips any mix of leading '0' and '-' characters, so "01-05" becomes "1-05" and "0"
        // becomes "".
        while (seriesEpisodeOnly.startsWith("0") || seriesEpisodeOnly.startsWith("-"))
            seriesEpisodeOnly = seriesEpisodeOnly.substring(1);
        return seriesEpisodeOnly;
    }

    public static String removeNoiseWords(String series) {
        String words = AppSettings.seriesReduceList;
        if (words == null || words.length() == 0) return series;
        // Padding with spaces lets words at either end match; each match and its surrounding
        // whitespace collapse to one space, so "The Best Show" minus "Best" gives "The Show".
        // Configured words are quoted, so they match literally. A word that begins or ends with a
        // letter or digit matches only where no letter or digit touches it there, so it is not cut
        // out of a longer word.
        series = " " + series + " ";
        // Words are split on commas only, so any spaces in the setting become part of the word
        // being matched.
        String[] terms = words.split("[,]");
        for (String w : terms) {
            String before = w.matches("[\\p{L}\\p{N}].*") ? "(?<![\\p{L}\\p{N}])" : "";
            String after = w.matches(".*[\\p{L}\\p{N}]") ? "(?![\\p{L}\\p{N}])" : "";
            series = series.replaceAll("\\s*" + before + CommonUtils.quote(w) + after + "\\s*", " ");
        }
        // Punctuation left at either end once the words are gone is trimmed as well.
        series = trimPunctuation(series).trim();
        return series;
    }

    //swap between "first last" and "last, first"
    public static String swapNameOrder(String s, boolean forware) {
        //leave lists alone
        if (s.contains(";")) return s;
        // With forware true, "A B C" becomes "C, A B" by splitting at the last space; with false,
        // "C, A B" becomes "A B C" by splitting at the first comma. Forward leaves unchanged a
        // string with no space or with a comma after index 0; backward leaves unchanged a string
        // with no comma.
        int space = s.lastIndexOf(' ');
        int comma = s.indexOf(',');
        if (forware) {

            if (comma > 0 || space < 0) return s;
            //has space and no comma
            return s.substring(space + 1).trim() + ", " + s.substring(0, space).trim();
        } else {
            if (comma < 0) return s;
            return s.substring(comma + 1).trim() + " " + s.substring(0, comma).trim();
        }
    }

    public static String joinMarked(String first, String second) {
        // Only trailing whitespace can be trimmed, because the result always starts with the
        // marker.
        return ("^+^" + first + "^+^" + second).trim();
    }

    //add 0 to series/episode if necessary  number or number-number
    public static String formatSeriesEpisode(String series, String episode, String title) {
        // Examples: ("2", "5", "T") gives "^+^2-05^+^T", (null, "", "T") gives "^+^00^+^T", and
        // ("0", "7", "T") gives "^+^07^+^T" because a "0" series is omitted. Episodes longer than
        // one character are kept as given.
        if (episode == null || episode.length() == 0) episode = "00";
        if (episode.length() == 1) episode = "0" + episode;
        String label = "";
        if (series != null && series.length() > 0 && !series.equalsIgnoreCase("0")//no sense for 0
                )
            label = series + "-";
        label += episode;
        return joinMarked(label, title);
    }

    /**
     * Punctuation is trimmed first, and backslashes become "/" before stripSurrounding runs, so it
     * sees only forward slashes.
     */
    public static String cleanPath(String text) {
        //normalize separators to /
        return CommonUtils.stripSurrounding(trimPunctuation(text).replace("\\", "/"), "/").trim();
    }

    //strip leading and trailing punctuation chars
    public static String trimPunctuation(String term) {
        if (term == null) return "";
        //assume single char punctuation
        int len = term.length();

        // Each pass removes one punctuation character from the front, or else from the back, and
        // then trims whitespace; with '-' in the set, "- Title -" becomes "Title". len is reset
        // after every cut because the back check indexes with it.
        while (term.length() > 0) {
            if (AppSettings.punctuationCharsQuoted.indexOf(term.charAt(0)) >= 0) {
                term = term.substring(1).trim();
            } else if (AppSettings.punctuationCharsQuoted.indexOf(term.charAt(len - 1)) >= 0) {
                term = term.substring(0, len - 1).trim();
            } else
                break;
            len = term.length();
        }
        return term.trim();
    }

    /**
     * With end false, leading and trailing punctuation is set aside in poss and trail and put back
     * around the result, so "...Title!" keeps its "..." and "!" when those are punctuation; with
     * end true it is discarded.
     */
    public static String stripArticles(String term, boolean title, boolean smart, boolean upper, boolean end) {
        //if upper, title casing is skipped
        if (upper) title = false;
        term = term.trim();

        String poss = "";
        String trail = "";

        if (end) {
            term = TitleParser.trimPunctuation(term);
        } else {
            //head Strip
            while (poss.length() < term.length())
                if (AppSettings.punctuationCharsQuoted.indexOf(term.charAt(0)) >= 0) {
                    poss += term.substring(0, 1);
                    term = term.substring(1).trim();
                } else break;
            //tail strip
            int q = -1;
            int len = term.length();
            while (len - 1 >= 0) {
                q = len - 1;
                if (AppSettings.punctuationCharsQuoted.indexOf(term.charAt(q)) >= 0) {
                    trail = term.substring(q) + trail;
                    term = term.substring(0, q).trim();
                    len = term.length();
                } else break;
            }
            poss = poss.trim();
            trail = trail.trim();
        }
        int s = -1;
        String first = null;
        // eras is passed only to toTitleCase, so when title is false, which includes every call
        // with upper true, no first word is found and no article is removed.
        ArrayList<int[]> eras = new ArrayList<int[]>();
        if (title) term = CommonUtils.toTitleCase(term, AppSettings.punctuationChars, eras);

        //get range of first word
        if (eras.size() > 0) {
            int[] range = eras.get(0);
            // The end index of a range is treated as inclusive, hence the + 1.
            first = term.substring(range[0], range[1] + 1);
            s = range[0];
        }
        if (first != null && smart && AppSettings.articleWords != null && AppSettings.articleWords.length > 0) {
            for (int i = 0; i < AppSettings.articleWords.length; i++)
                if (first.equalsIgnoreCase(AppSettings.articleWords[i])) {
                    // The cut starts at the first word and runs for the article's length, then
                    // whitespace is trimmed; with end true, punctuation exposed by the cut is
                    // trimmed too.
                    term = term.substring(s + AppSettings.articleWords[i].length()).trim();
                    if (end) term = TitleParser.trimPunctuation(term);
                    break;
                }
        }
        term = term.trim();
        if (upper) term = term.toUpperCase();
        return poss + term + trail;
    }

    public static String cleanSortTitle(String title) {
        // Title-cases without article removal and honours the end-text setting.
        return stripArticles(title, true, false, false, AppSettings.cleanEndText);
    }

    //cut at marker, keeping the side without the # marker
    private static String cutAtMarker(String term, String marker) {
        // One trailing ")" is dropped first. When a '#' lies after the marker, the text after the
        // marker is kept, otherwise the text before it, so "Show (A)(#2)" becomes "#2". The marker
        // counts only past index 0.
        if (term.endsWith(")")) term = term.substring(0, term.length() - 1);
        //find markers
        int i1 = term.indexOf("#");
        int sp = term.indexOf(marker);

        if (sp > 0) {
            if (i1 > sp)
                term = term.substring(sp + marker.length()).trim();
            else {
                term = term.substring(0, sp).trim();
            }
        }
        return term;
    }

    //strip non-printable chars from both ends
    public static String trimControlChars(String term) {
        if (term == null) return ""; //no point holding null value as string
        // isPrintable rejects characters below 32 and char 160. The two replace calls turn those
        // characters into plain spaces first, so inside the text they remain as spaces and only
        // the ends are trimmed.
        term = term.replace("\u00a0", " ").replace("\ufffd", " ").trim();
        int len = term.length();
        while (term.length() > 0) {
            if (!isPrintable(term.charAt(0)))
                term = term.substring(1).trim();
            else if (!isPrintable(term.charAt(len - 1)))
                term = term.substring(0, len - 1).trim();
            else return term;
            // As in trimPunctuation, the front is checked before the back, and len is reset after
            // every cut.
            len = term.length();
        }
        return term;
    }

    public static boolean isEnabled() {
        // False only when AppSettings.twoPartCodes is -1.
        return AppSettings.twoPartCodes != -1;
    }

    /**
     * Returns {number part, name part} split at the first divider, or {fullName, null} when the
     * divider is missing or at index 0. Forward takes the number from the left and backward from
     * the right. Forward without sensibleDiv, "S1:Pilot: Extra" gives number "S1" and name "Pilot:
     * Extra", which is then cut at its own divider to "Pilot".
     */
    public static String[] splitTitleAndPart(String fullName, String divider, boolean backward, boolean sensibleDiv, boolean downcase) {
        String pName;
        String pNumber;
        int sp = fullName.indexOf(divider);
        if (sp > 0) {
            // A side containing edition, version, part, series or season flips the direction so
            // that side is read as the name; if the side that would then be the number still holds
            // such a word, {fullName, ""} is returned.
            if (sensibleDiv) {
                if (backward) {//from right to left
					/*
					 * When forward, might be "2001: A Space Odyssey"  
					 * where ":" is used for a divider so do NOT reverse
					 */
                    if (fullName.substring(sp).toLowerCase().matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)"))
                        backward = false;
                    if (fullName.substring(sp).toLowerCase().matches("((dr\\s*who)|(doctor\\s*who))(.*?)"))
                        backward = false;
                } else {
                    if (fullName.substring(0, sp).toLowerCase().matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)"))
                        backward = true;
                    if (fullName.substring(0, sp).toLowerCase().matches("((dr\\s*who)|(doctor\\s*who))(.*?)"))
                        backward = true;
                }
            }

            if (backward) {//from right to left
                //make sure not an exception
                if (!sensibleDiv || !fullName.substring(sp).toLowerCase().matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)"))
                {
                    pName = fullName.substring(0, sp).trim();
                    pNumber = fullName.substring(sp + 1).trim();
                } else return new String[]{fullName, ""};
            } else {
                //forward when left to right - common s:ep code
                if (!sensibleDiv || !fullName.substring(0, sp).toLowerCase().matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)")) {
                    pName = fullName.substring(sp + 1).trim();
                    pNumber = fullName.substring(0, sp).trim();
                } else return new String[]{fullName, ""};
            }
            //truncate at a further divider since it is probably a subtitle
            if (pName.length() > 0) {
                sp = pName.indexOf(divider);
                if (sp > 0) pName = pName.substring(0, sp).trim();
            }
            return new String[]{pNumber, pName};
        }
        return new String[]{fullName, null};
    }

    //title could have part-number identifier as well
    public static String[] parseTitleAndNumber(ItemState info, String fullName, boolean trailMode, boolean convertNumeric, String part1Match) {
        // A null info falls back to AppSettings.getColumn(10).
        if (info == null)
            info = AppSettings.getColumn(10);
        String title = fullName;
        int sp;
        //remove noise words first
        title = removeNoiseWords(title);
        //strip parenthesis trail from title
        sp = title.indexOf('(');
        // Everything from the first '(' after index 0 is dropped, including any "#" number inside
        // it.
        if (sp > 0) {
            title = title.substring(0, sp).trim();
        }
        String num = "";
        if (info.hasNumericValue()) {
            // When info.hasNumericValue() is true, "Saga #3" gives {"Saga", "3"}, and with
            // convertNumeric "Saga #v3" gives "3". Without a '#' and with trailMode, "Saga 4"
            // gives {"Saga", "4"}, while "Saga IV" keeps the whole title and "".
            sp = title.indexOf('#');
            if (sp > 0) {
                num = title.substring(sp + 1).trim();
                title = title.substring(0, sp).trim();
                if (convertNumeric) num = num.replaceAll("[^0-9.]", ""); //keep only digits and dots
            } else if (trailMode)
            //trail mode: title followed by number
            {
                sp = title.lastIndexOf(' '); //find space _before_ number
                if (sp > 0) {
                    String trailNum = title.substring(sp + 1).trim();
                    if (convertNumeric) trailNum = trailNum.replaceAll("[^0-9.]", "");
                    if (trailNum.length() > 0 && trailNum.matches("[0-9.]{1,}")) {
                        num = trailNum;
                        title = title.substring(0, sp).trim();
                    }
                }
            }
        }
        //cut rest of part-title
        if (part1Match != null && part1Match.length() > 0 && title.length() > 0) {
            // Text from the first occurrence of part1Match onward is cut, but only when it occurs
            // after index 0.
            sp = title.indexOf(part1Match);
            if (sp > 0) {
                title = title.substring(0, sp).trim();//toss all of second part
            }
        }
        return new String[]{title, num};
    }

    public static String formatIntPair(int x, int y) {
        // Inverse of parseIntPair: (0, 0) becomes "", which parseIntPair reads back as {0, 0}, and
        // (255, -1) becomes "255,-1".
        if (x == 0 && y == 0) return "";
        return x + "," + y;
    }

    public static String formatDate(String date, String outPattern) {
        // Input is expected in DateUtils.DATE_FORMAT. Null or empty arguments, an output pattern
        // equal to "yyyy-MM-dd" ignoring case, or an unparsable date all return date unchanged;
        // SimpleDateFormat formats with the default locale.
        if (date == null || outPattern == null
                || date.length() == 0 || outPattern.length() == 0)
            return date;
        if (outPattern.equalsIgnoreCase("yyyy-MM-dd"))
            return date;
        try {
            Date d = DateUtils.DATE_FORMAT.parse(date);
            date = new SimpleDateFormat(outPattern).format(d);
        } catch (Exception pe) {
        }
        return date;
    }

    public static Integer[] sortedIndices(List<String> keys) {
        // Returns row indices ordered by LabelIndexComparator over keys, without reordering keys
        // itself. If the comparator throws, the indices come back in whatever order the sort left
        // them.
        int len = keys.size();
        Integer[] array = new Integer[len];
        for (int i = 0; i < len; i++)
            array[i] = i;
        try {
            Arrays.sort(array, new LabelIndexComparator(keys));
        } catch (Exception e) {
        }
        return array;
    }

    private static boolean isPrintable(char ch) {
        return ch >= 32 && !(ch == 160);
    }

    /**
     * The two arrays are parallel: index i pairs a code with its symbol, and that index is the
     * stored currency number. Slot 0 stands for unknown, so currencyId starts searching at 1.
     */
    private static final String[] currencies = new String[]{"", "USD", "GBP", "EUR", "JPY", "CAD", "AUD"};
    private static final String[] currencySymbols = new String[]{"", "$", "\u00a3", "\u20ac", "\u00a5", "C$", "A$"};

    // split a price such as "$12.99" or "12.99 EUR" into its currency (currency true) and amount
    public static String splitCurrency(String price, boolean currency) {
        // The amount is one run of digits, dots and commas, with an optional non-numeric prefix
        // and suffix, so "$12.99" gives currency "$" and "12.99 EUR" gives "EUR". Text that does
        // not fit, such as "12 99", gives currency "" and the whole input as the amount. price
        // must not be null.
        Matcher m = Pattern.compile("^\\s*([^0-9.,\\s]*)\\s*([0-9.,]+)\\s*([^0-9.,\\s]*)\\s*$").matcher(price);
        if (!m.matches()) return currency ? "" : price;
        if (!currency) return m.group(2);
        return (m.group(1) + m.group(3)).trim();
    }

    // currency code or symbol to its stored number, 0 when unknown
    public static int currencyId(String currency) {
        for (int i = 1; i < currencies.length; i++) {
            // Codes match ignoring case and symbols only exactly: "usd" gives 1, and unknown text
            // gives 0.
            if (currencies[i].equalsIgnoreCase(currency) || currencySymbols[i].equals(currency)) return i;
        }
        return 0;
    }

    // keep the digits and separators of a price
    public static String cleanPrice(String price) {
        // "$1,299.00" gives "1,299.00"; separators are kept as written, not interpreted.
        return price.replaceAll("[^0-9.,]", "");
    }

    public static String[] splitNames(String names) {
        // "A; B & C" gives {"A", "B", "C"}: spaces around each ';' or '&' are consumed, but the
        // outer ends are not trimmed. String.split drops trailing empty parts, so "A;" gives
        // {"A"}.
        return names.split("\\s*[;&]\\s*");
    }

}
