/*
 * Plain JUnit tests, without Robolectric, pin down rules that stored data rests on. DateUtils must
 * give zero-padded year-month-day text that sorts as dates do, and TitleParser drops noise words
 * only when they are whole words. CommonUtils splitting keeps empty fields, FileHelper and
 * CommonUtils join and normalise paths, and TemplateTags quotes a value when the template is a
 * regex. The noise-word test writes the static AppSettings.seriesReduceList, which stays changed
 * for later tests in the same run.
 */
package com.evvinia.lib.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Rules of the text, date and path helpers that stored data and file jobs rest on. */
public class TextRulesTest {

    @Test
    public void storedDatesSortAsText() {
        // Slash, dash, dot and month-name forms with one-digit parts all become zero-padded
        // yyyy-MM-dd, for example "2024/3/5" to "2024-03-05".
        List<String> dates = Arrays.asList(DateUtils.normalizeDate("2024/3/5"), DateUtils.normalizeDate("2024-11-01"),
                DateUtils.normalizeDate("2023.12.31"), DateUtils.normalizeDate("2024 Mar 10"));
        assertEquals(Arrays.asList("2024-03-05", "2024-11-01", "2023-12-31", "2024-03-10"), dates);
        // Text order must follow time order: 1000 ms sorts before 2000000000000 ms.
        assertTrue(DateUtils.formatTimestampMillis(1000L).compareTo(DateUtils.formatTimestampMillis(2000000000000L)) < 0);
        // Zero counts as no time and gives the empty string, not the epoch date.
        assertEquals("", DateUtils.formatTimestampMillis(0));
        assertEquals("09", DateUtils.monthNameToNumber("September"));
        // Text that is not a date comes back trimmed but otherwise unchanged.
        assertEquals("not a date", DateUtils.normalizeDate(" not a date "));
    }

    @Test
    public void seriesNoiseWordsGoOnlyAsWholeWords() {
        com.evvinia.lib.shelfapps.AppSettings.seriesReduceList = "Vol.,Volume";
        // "Volume" inside "Volumes" is not a whole word, so the title stays as it is.
        assertEquals("Collected Volumes", com.evvinia.lib.shelfapps.TitleParser.removeNoiseWords("Collected Volumes"));
        // "Vol." goes even with a digit right after it, leaving one space between "Naruto" and
        // "3".
        assertEquals("Naruto 3", com.evvinia.lib.shelfapps.TitleParser.removeNoiseWords("Naruto Vol.3"));
    }

    @Test
    public void splitKeepsEmptyFieldsAndHonoursOptions() {
        // Repeated and trailing separators give empty fields, and "[!]" is matched as text, not as
        // a regex character class.
        assertArrayEquals(new String[]{"a", "", "b.c", ""}, CommonUtils.splitToArray("a[!][!]b.c[!]", "[!]"));
        // With these arguments at most 3 fields come back, and the last keeps the rest, "x[!]y",
        // separator included.
        assertArrayEquals(new String[]{"1", "2", "x[!]y"}, CommonUtils.splitToArrayWithOptions("1[!]2[!]x[!]y", "[!]", 3, false, true));
        // Unlike splitToArray, fields are trimmed and blank ones dropped.
        assertArrayEquals(new String[]{"a", "b"}, CommonUtils.splitCsv(" a, ,b ,"));
        // Every leading and trailing repeat of the mark is removed, not just one.
        assertEquals("a", CommonUtils.stripSurrounding(",,a,", ","));
    }

    @Test
    public void pathsJoinWithOneSeparator() {
        // A trailing slash on the folder and a leading one on the name collapse into one "/".
        assertEquals("/sd/app/images/1.jpg", FileHelper.joinPath("/sd/app/images/", "/1.jpg"));
        assertEquals("/sd/app/images/1.jpg", FileHelper.joinPath("/sd/app/images", "1.jpg"));
        assertEquals("/sd/app/images/", FileHelper.getParentDir("/sd/app/images/1.jpg"));
        // For a path ending in "/", the name is the last folder, not the empty string.
        assertEquals("images", FileHelper.getFileName("/sd/app/images/"));
        // Doubled slashes, "." and ".." are resolved; with true no trailing slash is left, while
        // with false the next line keeps one.
        assertEquals("/sd/images", CommonUtils.buildPath("/sd//app/../images/.", true));
        assertEquals("/sd/images/", CommonUtils.buildPath("/sd/app/../images/", false));
    }

    @Test
    public void templateTagsQuoteTheNameForRegex() {
        // With true the value is quoted, so "." and "*" in "1.2*" match only themselves and "112"
        // fails.
        String regex = TemplateTags.substitute("id=({code})", "1.2*", true);
        assertTrue("id=1.2*".matches(regex));
        assertTrue(!"id=112".matches(regex));
        // With false the value goes in as plain text, and the tag name in braces may hold digits.
        assertEquals("q=abc", TemplateTags.substitute("q={code13}", "abc", false));
    }
}
