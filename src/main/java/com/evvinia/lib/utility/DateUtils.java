/*
 * Formats and parses date text in fixed US-locale patterns, and turns loosely written year-first
 * dates into zero-padded yyyy-MM-dd text. normalizeDate splits the text and passes its month part
 * to monthNameToNumber. convertTimestamp hands epoch seconds to formatTimestampMillis. Each helper
 * builds its own SimpleDateFormat on every call instead of using the shared constants.
 */
package com.evvinia.lib.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date text in the stored forms yyyy-MM-dd and yyyy-MM-dd HH:mm:ss, which sort as text.
 */
public class DateUtils {

    /**
     * Locale.US keeps the digits ASCII whatever the device locale, so the text keeps its sort
     * order.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Display patterns in the order of R.array.array_date_formats; "" keeps the stored form. */
    public static final String[] formats = {"", "yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy"};

    private static final String[] MONTHS = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    public static String formatDate(Calendar cal) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    public static String formatTime(Calendar cal) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(cal.getTime());
    }

    /** Date and time of a millisecond timestamp; "" for none (0 or less). */
    public static String formatTimestampMillis(long millis) {
        return millis <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** A timestamp given as seconds since 1970 becomes date-time text; other text is kept. */
    public static String convertTimestamp(String s) {
        s = s.trim();
        // "1600000000" becomes 1600000000000 milliseconds and then date-time text in the default
        // time zone; "0" gives "", and a digit string too long for a long makes parseLong throw.
        return s.matches("[0-9]+") ? formatTimestampMillis(Long.parseLong(s) * 1000L) : s;
    }

    /** The text as it goes between the quotes of an SQL literal. */
    public static String formatTimestampText(String s) {
        // Only single quotes are doubled, so "it's" becomes "it''s".
        return s.replace("'", "''");
    }

    public static Date parseDate(String s) throws java.text.ParseException {
        // Trimmed text longer than ten characters is parsed as date-time; "2021-03-07" has exactly
        // ten, so it uses the date pattern.
        return new SimpleDateFormat(s.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US).parse(s.trim());
    }

    /** "3", "03", "Mar" or "March" give "03"; anything else is returned unchanged. */
    public static String monthNameToNumber(String month) {
        String m = month.trim().toLowerCase(Locale.US);
        if (m.matches("[0-9]{1,2}")) return m.length() == 1 ? "0" + m : m;
        for (int i = 0; i < MONTHS.length; i++) {
            // Any word of three or more letters that starts with a month prefix matches, so "Marz"
            // gives "03"; index 9 gives "10", with no padding.
            if (m.length() >= 3 && m.startsWith(MONTHS[i])) return (i < 9 ? "0" : "") + (i + 1);
        }
        return month;
    }

    /**
     * Year-first dates with any of the separators - / . or space become yyyy-MM-dd (or yyyy-MM,
     * yyyy) with two-digit month and day, so that they sort as text; other text is trimmed only.
     */
    public static String normalizeDate(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (!t.matches("[0-9]{4}([-/. ][0-9A-Za-z]{1,9}){0,2}")) return t;
        String[] p = t.split("[-/. ]");
        StringBuilder sb = new StringBuilder(p[0]);
        for (int i = 1; i < p.length; i++) {
            String v = i == 1 ? monthNameToNumber(p[i]) : p[i];
            // "2021/3/7" splits into 2021, 3 and 7 and becomes "2021-03-07"; "2021 March 5" gives
            // "2021-03-05" through monthNameToNumber.
            sb.append('-').append(v.length() == 1 ? "0" + v : v);
        }
        return sb.toString();
    }
}
