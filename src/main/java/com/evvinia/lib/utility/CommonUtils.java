/*
 * Collects static helpers for text checks, splitting and joining, parsing with defaults, escaping,
 * stripping marks, building paths and title case. The URL encoding and decoding helpers delegate
 * to WebClient, and expandPlaceholders reads AppInfo.appVersionName. None of the methods keeps
 * state between calls.
 */
package com.evvinia.lib.utility;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String and number helpers. The split helpers cut on a literal separator (not a regex) and keep
 * empty fields, so callers can address fields by position.
 */
public class CommonUtils {

    /** Hosts named by the {aa} and {gg} tokens of the search and lookup templates. */
    public static boolean isEmpty(String s) {
        // True only for null and for the empty string; a string of spaces is not empty here, see
        // isNullOrBlank.
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNullOrBlank(String s) {
        // Spaces, tabs and other characters that trim removes count as blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static String safeString(String s) {
        return s == null ? "" : s;
    }

    /** Fills {ver}; the host tokens the code keeps ({aa}, {gg}) stay as they are. */
    public static String expandPlaceholders(String s) {
        if (s == null) return null;
        // Only the literal {ver} is replaced, every occurrence of it; a null template stays null.
        return s.replace("{ver}", AppInfo.appVersionName);
    }

    /** Splits on the literal separator, keeping empty fields. */
    public static String[] splitToArray(String s, String sep) {
        // For example "a,,b" with "," gives a, an empty field and b, and a trailing separator adds
        // a final empty field.
        return splitToArrayWithOptions(s, sep, 0, false, true);
    }

    public static String[] split(String s, String sep) {
        return splitToArray(s, sep);
    }

    /**
     * Splits on the literal separator into at most max fields (0 = no limit; the last field keeps
     * the rest of the text), optionally trimming fields and dropping empty ones.
     */
    public static String[] splitToArrayWithOptions(String s, String sep, int max, boolean trim, boolean keepEmpty) {
        List<String> out = new ArrayList<>();
        // A null text gives an empty array, while an empty text gives one empty field when empty
        // fields are kept.
        if (s == null) return new String[0];
        int start = 0;
        while (true) {
            // Once max-1 fields are collected the search stops and the rest becomes the last
            // field, so "a,b,c" with max 2 gives "a" and "b,c".
            int i = (max > 0 && out.size() == max - 1) ? -1 : s.indexOf(sep, start);
            String part = i < 0 ? s.substring(start) : s.substring(start, i);
            if (trim) part = part.trim();
            // Trimming happens before the empty test, so with trim set a field of spaces counts as
            // empty.
            if (keepEmpty || part.length() > 0) out.add(part);
            if (i < 0) break;
            // The next search starts after the whole separator, so separators longer than one
            // character work.
            start = i + sep.length();
        }
        return out.toArray(new String[0]);
    }

    public static List<String> splitWithDefaults(String s, String sep) {
        return new ArrayList<>(Arrays.asList(splitToArray(s, sep)));
    }

    /** Comma separated values, trimmed, empty ones dropped. */
    public static String[] splitCsv(String s) {
        // For example " a, ,b " gives "a" and "b".
        return splitToArrayWithOptions(s, ",", 0, true, false);
    }

    public static ArrayList<String> splitCsvToList(String s) {
        return new ArrayList<>(Arrays.asList(splitCsv(s)));
    }

    public static String[] toStringArray(ArrayList<String> list) {
        return list.toArray(new String[0]);
    }

    public static String[] copyFirst(String[] a, int n) {
        // An n beyond the array length copies the whole array.
        return Arrays.copyOf(a, Math.min(n, a.length));
    }

    public static String join(List<?> list, String sep) {
        return joinArray(list.toArray(), sep);
    }

    public static String joinArray(Object[] a, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(sep);
            // Elements go through StringBuilder.append, so a null element appears as "null"; an
            // empty array gives "".
            sb.append(a[i]);
        }
        return sb.toString();
    }

    public static String padLeft(String s, String pad, int length) {
        // Whole copies of pad go in front until the length is reached, so a longer pad can
        // overshoot: padLeft("7","0",3) is "007", but padLeft("x","ab",4) is "ababx".
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length) sb.insert(0, pad);
        return sb.toString();
    }

    public static int parseIntOrDefault(String s, int def) {
        try {
            // Surrounding spaces are allowed; null, empty, decimal or out-of-range text all fall
            // into the catch and return def.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long parseLongOrDefault(String s, long def) {
        try {
            // Same rules as parseIntOrDefault, over the long range.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String percentEncode(String s) {
        return WebClient.urlEncodeRfc(s);
    }

    public static String percentDecode(String s) {
        return WebClient.urlDecode(s);
    }

    /** Repairs UTF-8 text that was read as ISO-8859-1. */
    public static String decodeUtf(String s) {
        // Turns each char back into one ISO-8859-1 byte and reads the bytes as UTF-8, so "Ã©"
        // becomes "é"; characters above 0xFF become '?' first.
        return s == null ? null : new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    public static String quote(String s) {
        // Pattern.quote makes the text match literally inside a regex.
        return Pattern.quote(s);
    }

    /** Escapes the value for a JSON string when json is set; else returns it unchanged. */
    public static String quoteOptionally(String s, boolean json) {
        if (!json || s == null) return s;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Replaces every literal occurrence of from in sb. */
    public static void replaceAll(StringBuilder sb, String from, String to) {
        int i = sb.indexOf(from);
        while (i >= 0) {
            sb.replace(i, i + from.length(), to);
            // The search resumes after the inserted text, so a replacement that contains from is
            // not replaced again: "aa" with a replaced by aa becomes "aaaa".
            i = sb.indexOf(from, i + to.length());
        }
    }

    public static void replaceAll2(StringBuilder sb, String from, String to) {
        replaceAll(sb, from, to);
    }

    /** Keeps letters, digits, '-', '_' and '.'; other characters become '_'. */
    public static String sanitizeName(Object name) {
        // For example "my file?.txt" becomes "my_file_.txt", and a null name becomes "null".
        return String.valueOf(name).replaceAll("[^\\p{L}\\p{N}._-]", "_");
    }

    public static void sleepQuietly(long ms) {
        try {
            // An interrupt ends the sleep early and is swallowed; Thread.sleep has already cleared
            // the interrupt flag by then.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static String stripPrefix(String s, String prefix) {
        // Removes the prefix at most once, while stripSurrounding removes repeats.
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    public static String stripSuffix(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    /** Removes every leading and trailing occurrence of mark. */
    public static String stripSurrounding(String s, String mark) {
        // An empty mark returns the text unchanged, since stripping it would never end; "--a--"
        // with "-" gives "a".
        if (s == null || mark.length() == 0) return s;
        while (s.startsWith(mark)) s = s.substring(mark.length());
        while (s.endsWith(mark)) s = s.substring(0, s.length() - mark.length());
        return s;
    }

    public static String stripTrimmedSurrounding(String s, String mark) {
        // Trims both before and after stripping, so " *a* " with "*" gives "a".
        return s == null ? null : stripSurrounding(s.trim(), mark).trim();
    }

    public static RecordInfo findByKey(List<RecordInfo> list, String name) {
        for (RecordInfo r : list) {
            // Returns the first record with that name, or null when none matches.
            if (r.name.equals(name)) return r;
        }
        return null;
    }

    /** yyyy, MM and dd joined by sep, e.g. 2024.03.05. */
    public static String formatCalendarKey(Calendar cal, String sep) {
        // Calendar.MONTH counts from 0, hence the +1; the parts are zero-padded to 4, 2 and 2
        // digits.
        return String.format(Locale.US, "%04d%s%02d%s%02d", cal.get(Calendar.YEAR), sep,
                cal.get(Calendar.MONTH) + 1, sep, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Joins the segments of path with single separators and resolves "." and ".."; a file path
     * loses its trailing separator, a folder path keeps one. A scheme's "//" (content://) stays.
     */
    public static String buildPath(String path, boolean isFile) {
        List<String> parts = new ArrayList<>();
        // A scheme is recognised only when a leading letter, followed by letters, digits, '+', '.'
        // or '-', ends in "://"; it is kept as is and left out of the segment handling.
        String scheme = path.matches("[A-Za-z][A-Za-z0-9+.-]*://.*") ? path.substring(0, path.indexOf("://") + 3) : "";
        // A run of slashes splits as one, so empty segments appear only as a leading one, which is
        // skipped.
        for (String p : path.substring(scheme.length()).split("/+")) {
            if (p.equals("..")) {
                // A ".." with nothing left to drop is discarded, so "/x/../../y" gives "/y".
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else if (p.length() > 0 && !p.equals(".")) {
                parts.add(p);
            }
        }
        // A leading slash after the scheme is put back, since splitting removed it.
        String out = scheme + (path.startsWith("/", scheme.length()) ? "/" : "") + joinArray(parts.toArray(), "/");
        return (isFile || out.endsWith("/") || !path.endsWith("/")) ? out : out + "/";
    }

    /**
     * Upper-cases the first letter of each word; words are split by white space and the given
     * punctuation. The first and last index of each word go into words.
     */
    public static String toTitleCase(String s, String punctuation, ArrayList<int[]> words) {
        StringBuilder sb = new StringBuilder(s.length());
        int start = -1;
        // The extra pass past the end treats the end as a separator, so the last word is closed
        // and recorded.
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ' ';
            boolean sep = Character.isWhitespace(c) || (punctuation != null && punctuation.indexOf(c) >= 0);
            if (sep) {
                // Words record inclusive bounds: "ab-cd e" with "-" gives "Ab-Cd E" and [0,1],
                // [3,4], [6,6]; words must be non-null whenever the text contains a word.
                if (start >= 0) words.add(new int[]{start, i - 1});
                start = -1;
                if (i < s.length()) sb.append(c);
            } else {
                // Only a word's first character changes and the rest keep their case, so "hELLO"
                // gives "HELLO".
                sb.append(start < 0 ? Character.toUpperCase(c) : c);
                if (start < 0) start = i;
            }
        }
        return sb.toString();
    }
}
