/*
 * Fills a three-column MatrixCursor (column id, index, text) with book details gathered from
 * configured web sources. runLookup builds the wanted field markers, gets an ordered source list
 * from selectParsers, and calls each source until every wanted field is found or a newer lookup
 * starts. The shared counter lookupSeq handles cancellation: each request copies it into its
 * ActionRequest, and work stops when the two values differ. Downloads go through
 * downloadTextFiltered, which keeps one cached body per key in responseCache. Cleaned values enter
 * the cursor through addLookupField. lookupList and lookupInBackground run the same work on
 * background threads.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.Html;

import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.WebClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every member is static, so the counter, cache and last response are shared by all callers and
 * threads.
 */
public class BookInfoLookup {
    private static boolean readyAllowed; //when false, the criteria's ready flag is always cleared
    /**
     * Incremented by visible runLookup calls and by lookupList. A request whose nonzero requestSeq
     * no longer equals this value is treated as superseded and stops at its next check.
     */
    public static long lookupSeq;
    public static String lastQuery = "";
    public static String lastResponse = "";
    /**
     * Read only in runLookup's finally block: while it is true, lastResponse keeps the body of the
     * latest download instead of being cleared.
     */
    public static boolean cancelRequested;
    /**
     * Maps a download key to a two-element array {tag, body}. The key names the source kind, such
     * as "3", so each key holds one entry, and a lookup with a different tag replaces it.
     */
    public static HashMap<String, String[]> responseCache = new HashMap<String, String[]>();

    /**
     * Returns the cursor even when nothing is found or the lookup is cancelled. The outcome is
     * reported through s.matcher.errorText, which stays null on success.
     */
    public static MatrixCursor runLookup(SearchCriteria s) {
        AppSettings.reloadLinks();
        MatrixCursor c = new MatrixCursor(new String[]{"column_id", "column_index", "value_text"});
        boolean code = false;
        // A code of "0" counts as no code, so the lookup falls through to the path or label
        // checks.
        if (s.name == null || s.name.equalsIgnoreCase("0")) s.name = "";
        if (s.path == null) s.path = "";
        // A lookup needs at least one of name, path or label; with none of them it returns an
        // empty cursor at once.
        if (s.name.length() == 0 && s.path.length() == 0) {
            if (s.label == null || s.label.length() == 0) {
                AppLog.warn("INFO", "no code/title");
                return c;
            }
        }
        // readyAllowed is never set in this class, so it keeps its default of false and s.ready is
        // always cleared here. Because s.ready reaches the download helpers as firstPass, this
        // also turns off their response cache.
        if (!readyAllowed) s.ready = false;
        s.name = s.name.trim().toLowerCase();
        s.path = s.path.trim();
        // True when no code is given. selectParsers then accepts only sources whose template has a
        // title marker.
        code = s.name.length() == 0;
        // codeNum is the form passed to the non-generic XML sources below; generic parsers get the
        // whole criteria object instead.
        String codeNum = BarcodeScanner.normalizeCode(s.name, true);
        String codeText = "";
        // Without a matcher, a fresh request with requestSeq 0 is made, so the staleness checks
        // never fire, and inverted is cleared, so no progress is published.
        if (s.matcher == null) {
            s.matcher = new ActionRequest(0L, 0, null, null);
            s.matcher.requestSeq = 0;
            s.inverted = false;
        } else {
            // A visible lookup bumps the counter, which makes any older running lookup stale. A
            // hidden one takes the current value, so the next visible lookup cancels it as well.
            if (s.visible) lookupSeq++;
            s.matcher.requestSeq = lookupSeq;
        }
        // The matcher keeps a code it already has; only an empty one is filled with the lowercased
        // name.
        if (s.matcher.code == null || s.matcher.code.length() == 0) s.matcher.code = s.name;
        s.matcher.errorText = null;
        // The result cursor is attached to the request so that releaseLookupCursor can later close
        // it.
        s.matcher.cursor = c;
        // Saved so the progress status set during the loop can be put back at the end.
        int oldStatus = s.matcher.status;

        //get filters for what should be returned
        List<String> lookupFields = new ArrayList<String>();
        // In each special mode, codeText is a marker that a generic source's template must contain
        // to be chosen by selectParsers. In the default mode codeText stays empty and that check
        // is skipped.
        if (s.hidden) { //ISBN only
            lookupFields.clear();
            lookupFields.add("#COL={col}#".replace("{col}", "11"));
            codeText = "#ISBNLOOKUP#";
        } else if (s.exact) { //thumbnail
            codeText = "#COL={col}#".replace("{col}", "5");
            lookupFields.clear();
            lookupFields.add("#COL={col}#".replace("{col}", "5"));
            // With "#MULIMAGES#" among the fields, addLookupField accepts only field 5 and always
            // adds it, so extra images are collected rather than deduplicated.
            if (!s.expanded) lookupFields.add("#MULIMAGES#"); //to find additional images
        } else if (s.primary) {
            lookupFields.clear();
            lookupFields.add("#COL={col}#".replace("{col}", "2"));
            lookupFields.add("#COL={col}#".replace("{col}", "5"));
            lookupFields.add("#COL={col}#".replace("{col}", "10"));
            lookupFields.add("#COL={col}#".replace("{col}", "15"));
            lookupFields.add("#COL={col}#".replace("{col}", "17"));
            lookupFields.add("#COL={col}#".replace("{col}", "11"));
            lookupFields.add("#COL={col}#".replace("{col}", "28"));
            codeText = "#LIST";
        } else {
            // The default mode asks for every enabled column in SearchSources.sourceIds that is
            // not listed in s.ids, so fields the caller already has are not fetched again.
            for (int fid: SearchSources.sourceIds) {
                ItemState ci = AppSettings.getColumn(fid);
                if (ci.enabled) {
                    if (s.ids == null || !s.ids.contains(fid)) { //copy required fields only
                        lookupFields.add("#COL={col}#".replace("{col}", "" + fid));
                    }
                }
            }
        }

        // With no wanted fields, errorText is set to "::" but the loop still runs. Non-generic
        // sources pass the field check without matching any field.
        if (lookupFields.size() == 0 && !s.hidden && !s.exact && !s.primary) {
            s.matcher.errorText = "::";
        }

        List<Integer> targetIds = new ArrayList<Integer>();
        List<Integer> matchIds = new ArrayList<Integer>();
        // The loop keeps two id lists. targetIds collects field ids reported by the parsers.
        // matchIds accumulates every id seen, so a field whose companion has not arrived yet can
        // stay requested.
        List<LinkEntry> parserlist = selectParsers(s, code, codeText, lookupFields);
        AppLog.verbose("INFO", "checking parse * " + parserlist.size());

        // The label lets the inner field loops end the whole source loop once nothing is left to
        // find.
        parseparser:
        for (LinkEntry p : parserlist) {
            // The source is skipped when its deleteOnPc flag is set; selectParsers already drops
            // such entries, but a handler supplied through s.handler is added without that check.
            if (p.deleteOnPc) continue; //skip parser
            //stop if a newer lookup has started
            if (s.matcher.requestSeq > 0 && s.matcher.requestSeq != lookupSeq) {
                AppLog.verbose("lookup stopping","callback changed");
                break;
            }
            // Sources flagged ifNothing run only while nothing has been found; in hidden and image
            // lookups they always run.
            if (!s.hidden && !s.exact && p.ifNothing && targetIds.size() > 0) continue; //done already
            if (s.exact && s.expanded && lookupFields.size() == 0) break;

            //at least one wanted field must be supported by the source
            List<String> requiredCheckFields = new ArrayList<String>();
            // A per-source copy of the wanted fields is handed to the parser, because lookupFields
            // shrinks later in this loop as fields are found.
            boolean hasFields = !p.generic; //Generic does not need a field!
            // A generic source must support at least one wanted marker in its template. For
            // example, with only "#COL=5#" wanted, a generic template without that text is
            // skipped.
            for (String checkCode: lookupFields) {
                requiredCheckFields.add(checkCode);
                if (p.template.contains(checkCode)) hasFields = true;
            }
            if (!hasFields) {
                AppLog.warn("INFO", "skip parser: " + p.displayName + " = (no fields to check)");
                continue;
            }


            try {
                // The hidden mode always uses the generic parser, whatever the source's type. It
                // clears targetIds before each source, so only that source's ids are merged below.
                if (s.hidden) {
                    AppLog.warn("INFO", "Start isbn lookup: " + p.displayName);
                    targetIds.clear();
                    GenericParser g = new GenericParser(s, p);
                    boolean lookedUp = lookupGenericParsed(g, c, targetIds, requiredCheckFields);
                    if (!lookedUp) {
                        AppLog.error("INFO", "lookup Failed: " + p.displayName);
                    }
                    // When inverted, progress status 10151 is published after each source; the
                    // status saved earlier is restored after the loop.
                    if (s.inverted) {
                        s.matcher.status = 10151;
                        s.matcher.publish();
                    }
                    // The same reduction runs in both branches. For example, with targetIds [2],
                    // "#COL=2#" leaves the wanted list. If a found column has a numeric value, its
                    // marker stays until the id from getPower() has also been found.
                    if (!s.primary && !s.exact) {
                        for (int fid: targetIds) {
                            if (!matchIds.contains(fid)) matchIds.add(fid);
                            ItemState ci = AppSettings.getColumn(fid);
                            if (ci != null && ci.hasNumericValue()) {
                                //if complex type, the related field must be present too
                                if (!matchIds.contains(ci.getPower())) continue; //field not done yet
                            }
                            //already got this field, don't look for it again
                            lookupFields.remove("#COL={col}#".replace("{col}", "" + fid));
                        }
                        // Once every wanted marker has been removed, no later source can add
                        // anything, so the whole source loop ends.
                        if (lookupFields.size() == 0) {
                            AppLog.warn("INFO", "end lookup: all fields located");
                            break parseparser;
                        }
                    }
                } else {
                    AppLog.warn("INFO", "Start lookup: " + p.displayName);
                    boolean it = false;
                    // Non-hidden sources go through the generic parser or, by typeId, one of three
                    // XML readers that take the normalized code. Any other non-generic type leaves
                    // it false and is only logged.
                    if (p.generic) {
                        GenericParser g = new GenericParser(s, p);
                        it = lookupGenericParsed(g, c, targetIds, requiredCheckFields);
                    } else if (p.typeId == 3) {
                        String url = CommonUtils.expandPlaceholders(p.values[0]);
                        it = parseGoodreadsXml(codeNum, c, targetIds, requiredCheckFields, url, s.ready);
                    } else if (p.typeId == 4) {
                        String url = CommonUtils.expandPlaceholders(p.values[0]);
                        it = parseGgBooksXml(codeNum, c, targetIds, requiredCheckFields, url, p.imageOnly, s.ready);
                    } else if (p.typeId == 11) {
                        String url = CommonUtils.expandPlaceholders(p.values[0]);
                        it = parseBookDepositXml(codeNum, c, targetIds, requiredCheckFields, url, s.ready);
                    }
                    // The generic and XML helpers return true on every path, so this failure log
                    // is reached only for a non-generic type other than 3, 4 or 11.
                    if (!it) AppLog.error("INFO", "lookup Failed: " + p.displayName);
                    // In this branch targetIds is never cleared, so it grows across sources; that
                    // is also what lets ifNothing sources be skipped once anything has been found.
                    if (s.inverted) {
                        s.matcher.status = 10151;
                        s.matcher.publish();
                    }
                    if (!s.primary && !s.exact) {
                        for (int fid: targetIds) {
                            if (!matchIds.contains(fid)) matchIds.add(fid);
                            ItemState ci = AppSettings.getColumn(fid);
                            if (ci != null && ci.hasNumericValue()) {
                                //if complex type, the related field must be present too
                                if (!matchIds.contains(ci.getPower())) continue; //field not done yet
                            }
                            //already got this field, don't look for it again
                            lookupFields.remove("#COL={col}#".replace("{col}", "" + fid));
                        }
                        if (lookupFields.size() == 0) {
                            AppLog.warn("INFO", "end lookup: all fields located");
                            break parseparser;
                        }
                    }
                }

            } catch (Exception e) {
                // A failing source is logged and the loop goes on to the next one. Only the first
                // error message is kept in errorText.
                AppLog.error("INFO", "lookup Error: " + p.displayName + " # " + lookupSeq + " :: " + s.matcher.requestSeq + " " + e.getMessage());
                if (s.matcher.errorText == null) s.matcher.errorText = e.getMessage();
            } finally {
                // lastResponse is cleared after every source unless cancelRequested is set.
                if (!cancelRequested) lastResponse = "";
            }

        }
        // A superseded lookup reports the cancelled message, which replaces any earlier error
        // text, even though rows found so far stay in the cursor.
        if (s.matcher.requestSeq > 0 && s.matcher.requestSeq != lookupSeq) {
            s.matcher.errorText = AppSettings.searchCancelledMessage;
        }
        // The status is restored even after cancellation or errors, so observers see the status
        // the request had before the lookup.
        s.matcher.status = oldStatus;
        return c;
    }





    /**
     * Returns at once and does the work on a worker thread. Progress, errors and the end of the
     * run are reported through h.publish. Nothing happens when the context or cursor is null.
     */
    public static void lookupList(Context c, ImageLoader p, long isbnId, Cursor d, boolean filtered, final ActionRequest h, final boolean update, final ActivityCallback callback) {
        //loop and submit a lookup for each item
        if (c == null || d == null) return;
        // Bumping lookupSeq gives this batch a new sequence number, which also makes any running
        // lookup that holds an older number stop.
        p.ordered = true;
        AppSettings.reloadLinks();
        lookupSeq++;
        h.requestSeq = lookupSeq;
        h.errorText = null;

        // When the device is offline, the error is published at once and no thread starts.
        if (!UiHelper.isOnline(c)) {
            h.errorText = ResourceText.getString(c, StringResourceIds.error_no_connection);
            h.publish();
            return;
        }

        // The rows are copied into plain lists on the calling thread, so the worker reads only
        // these lists and never touches the cursor d.
        int idColIndex = d.getColumnIndex("_id");
        int codeColIndex = d.getColumnIndex("code");
        int titleColIndex = d.getColumnIndex("_title");
        //load into temp lists to allow thread to start
        final ArrayList<Long> ids = new ArrayList<Long>();
        final ArrayList<String> codes = new ArrayList<String>();
        final ArrayList<String> titles = new ArrayList<String>();
        for (boolean more = d.moveToFirst(); more; more = d.moveToNext()) {
            String code = d.getString(codeColIndex);
            String title = d.getString(titleColIndex);
            boolean check = true;
            // Unfiltered input keeps only rows still waiting for details. A row is kept when its
            // title equals its code, ignoring case, or when the title itself is a numeric code.
            if (!filtered) {
                check = false;
                if (title.equalsIgnoreCase(code)) check = true;
                if (BookCodes.isNumericCode(title)) check = true;
            }
            if (!check) continue;
            ids.add(d.getLong(idColIndex));
            codes.add(code);
            titles.add(title);
        }

        final Context ctx = c;
        final ImageLoader loader = p;

        // The worker saves the items one after another. It checks the sequence before each item,
        // so a newer lookup ends the batch between items.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String code = "";
                String text = "";
                Long id = (long)0;
                // Saved here and restored in finally, so the per-item status 10151 does not remain
                // after the batch.
                int oldState = h.status;
                try {
                    AppLog.verbose("LOOKUP LIST", "start");
                    for (int i = 0; i < ids.size(); i++) {
                        if (h.requestSeq != lookupSeq) {
                            AppLog.verbose("LOOKUP LIST", "stopping, calling id mismatch" );
                            break;
                        }
                        id = ids.get(i);
                        code = codes.get(i);
                        // Rows with an empty or "0" code are skipped without any lookup.
                        if (code == null || code.length() == 0 || code.equalsIgnoreCase("0")) continue;
                        text = titles.get(i);
                        AppLog.verbose("LOOKUP LIST", id + ": " + code);
                        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);
                        ActionRequest ah = new ActionRequest(0L, 0, code, null);
                        h.title = text;
                        // Before each item, the title and busy status are published so that
                        // observers can show which item is being saved.
                        h.status = 10151;
                        h.publish();
                        // Each item gets its own request ah with a requestSeq of 0, which is not
                        // checked against lookupSeq.
                        ShelfUiHelper.saveItemFromUri(ctx, loader, code, text, uri, true, ah, false, id, update, callback);
                        // The cursor that the save attached to ah is closed here, so per-item
                        // cursors do not pile up over a long batch.
                        releaseLookupCursor(ah);
                    }
                } catch (Exception e) {
                    h.errorText = e.getMessage();
                    AppLog.verbose("LOOKUP LIST", "general error: " + e.getMessage());
                } finally {
                    AppLog.verbose("LOOKUP LIST", "finish");
                    // Runs after success, cancellation or an exception, so the final publish
                    // always happens and carries any error text.
                    h.status = oldState;
                    h.publish();
                }
            }
        }, "Async List Update");
        t.start();

    }


    public static MatrixCursor lookupCursor(SearchCriteria s) {
        return runLookup(s);
    }

    /**
     * Uses a named thread; the matcher, if present, is published after the lookup so observers
     * learn that it has ended.
     */
    public static void lookupInBackground(SearchCriteria s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runLookup(s);
                if (s.matcher != null) s.matcher.publish();
            }
        }, "Lookup Info: " + s.name).start();
    }

    /**
     * The request is detached from its cursor before closing, so it no longer refers to a closed
     * cursor. Errors, including a cursor that is not a MatrixCursor, are ignored.
     */
    public static void releaseLookupCursor(ActionRequest h) {
        MatrixCursor c;
        if (h != null && h.cursor != null) try {
            c = (MatrixCursor) h.cursor;
            h.cursor = null;
            closeCursor(c);
        } catch (Exception e) {
        }
    }

    /**
     * Always returns null, so a caller can write c = closeCursor(c) to drop its reference in one
     * step.
     */
    public static MatrixCursor closeCursor(MatrixCursor c) {
        try {
            if (c != null && !c.isClosed())
                c.close();
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the sources in the order runLookup should try them. A forced handler or a single
     * prefix source short-circuits the list. Otherwise entries are grouped by the first locale
     * they match, keeping preference order within each group, with in-depth and other-shelf
     * sources placed last.
     */
    private static ArrayList<LinkEntry> selectParsers(SearchCriteria s, boolean code, String codeText, List<String> lookupFields) {
        ArrayList<LinkEntry> parserlist = new ArrayList<LinkEntry>();
        ArrayList<LinkEntry> altlist = new ArrayList<LinkEntry>();
        // Locale order comes from the criteria's description, then the app setting, and finally
        // "*" so that any source can still match.
        ArrayList<Integer> types = s.defaultIds;
        String locales = s.description;
        if (locales == null || locales.length() == 0) locales = AppSettings.localesList;
        if (locales == null || locales.length() == 0) locales = "*";
        String[] localesList = locales.split(Pattern.quote(","));
        int localesLen = localesList.length;
        // One insertion point per locale, doubled so that in-depth and other-shelf sources have
        // their own slots after the main ones.
        int[] found = new int[localesLen*2];
        int prefCount = AppSettings.codeLookupParsers.size();
        AppLog.verbose("Parsers", "*" + prefCount + " loc=" + locales + " < type=" + types + ", force=" + s.handler + ", lst=" + s.primary + ", title=" + code + ", img=" + s.exact + ", req=" + codeText + ", fields*" + lookupFields.size()+ ", wv=" + ShelfSourceConfig.enabled);

        int pos;

        // Sources are taken in preference order; each one passes type, list, title, image and
        // field filters before it is placed.
        for (int pi = 0; pi < prefCount; pi++) {
            LinkEntry l = AppSettings.codeLookupParsers.get(pi);

            if (l.deleteOnPc) continue;
            // A forced handler is returned on its own, but only if some preferred source has the
            // same codeText. If none does, every entry is skipped and the result is empty, because
            // altlist is never filled on this path.
            if (s.handler != null) {
                if (l.codeText.equalsIgnoreCase(s.handler.codeText)) {
                    AppLog.verbose("Parsers", "provided source " + l.codeText);
                    parserlist.add(s.handler);
                    return parserlist;
                }
                continue;
            }
            // A prefix works the same way: the single preferred source whose codeText equals it is
            // returned; with no match the list is empty.
            if (s.prefix != null && !s.prefix.isEmpty()) {
                if (l.codeText.equalsIgnoreCase(s.prefix)) {
                    AppLog.verbose("Parsers", "single source " + l.codeText);
                    parserlist.add(l);
                    return parserlist;
                }
                continue;
            }
            // The remaining checks are ordered filters, and a source must pass all of them to be
            // placed.
            if (!l.hasAnyType(types)) {
                AppLog.verbose("parsers", "skip " + l.codeText + l.displayName + " not for type");
                continue;
            }
            // List lookups accept only "#LIST" sources, and normal lookups reject them.
            if (s.primary) {
                if (!l.containsMarker("#LIST")) continue;
            } else if (l.containsMarker("#LIST")) {
                AppLog.verbose("parsers", "skip " + l.codeText + l.displayName + " list lookup not for normal lookup");
                continue;
            }
            // When there is no code, only sources whose template has a title marker can search by
            // title.
            if (code) {
                if (!l.containsMarker("#TITLE#") && !l.containsMarker("#TITLEQT#")) {
                    AppLog.verbose("parsers", "skip " + l.codeText + l.displayName + " not for title lookup");
                    continue;
                }
            }
            // Image lookups drop generic sources without images; non-generic ones pass this check.
            if (s.exact && !l.hasImage && l.generic) {
                AppLog.verbose("parsers", "skip " + l.codeText + l.displayName + " not for images");
                continue;
            }

            // Like the codeText check above, the field check applies only to generic sources:
            // hasField starts true for non-generic ones, which keep their own field handling.
            if (codeText.length() != 0) {
                if (!l.template.contains(codeText) && l.generic) {
                    AppLog.verbose("parsers", "skip " + l.codeText + l.displayName + " not for wanted fields " + l.template);
                    continue;
                }
            }

            //skip if no fields as list will be empty too
            boolean hasField = !l.generic; //generic need no field
            for (String fieldCode: lookupFields) {
                if (l.template.contains(fieldCode)) {
                    hasField = true;
                    break;
                }
            }
            if (!hasField) {
                AppLog.verbose("parsers", "skip " + l.codeText + l.displayName + " not for wanted fields " + l.template);
                continue;
            }

            // This placement step reserves the last position for in-depth and other-shelf sources.
            boolean afterMain = false;

            //pick first matching locale (* or a listed language)
            int lPos = -1;
            // The first listed locale the source supports wins; "*" matches any source at its own
            // position. For example, with "en,de", a source marked "#L-de#" gets lPos 1.
            for (int li = 0; li < localesList.length && lPos < 0; li++) {
                String loc = localesList[li];
                if (loc.equals("*")) {
                    lPos = li;
                }
                if (l.containsMarker("#L-?#".replace("?", loc))) lPos = li;
            }
            if (lPos >= 0) {
                // The main-locale marker puts the source in the first group, whichever locale
                // matched.
                if (l.containsMarker(SearchSources.mainLocaleMarker)) lPos = 0;
                // Sources marked in-depth or not of the current shelf type move to the second half
                // of found and are appended after the main ones.
                if (l.containsMarker("#INDEPTH#") || !l.hasType(PreferenceStore.shelfType)) {
                    //in-depth or other sources go after the main ones
                    lPos += localesLen;
                    afterMain = true;
                }
                pos = found[lPos];
                AppLog.verbose("parsers", "use " + l.codeText + l.displayName + " @ " + lPos + "/" + pos + "/" + afterMain + "," + l.typeIds);
            } else {
                AppLog.verbose("parsers", "skip " + l.codeText + l.displayName + " not for locale" + l.template);
                // Sources of the current shelf type that fail the locale match are kept as
                // fallbacks, used only when nothing else qualifies.
                if (l.hasType(PreferenceStore.shelfType)) altlist.add(l);
                continue;
            }


            // Example with locales "en,de" and found [0,0,0,0]: a "de" source goes in at 0, and
            // found becomes [0,1,1,1]. An "en" source then also goes in at 0, ahead of it, giving
            // [1,2,2,2], so "en" sources precede "de" ones.
            if (afterMain || pos >= parserlist.size()) pos = parserlist.size();
            parserlist.add(pos, l);

            //update new order positions of other parsers
            for (int tp = lPos; tp < found.length; tp++) {
                // Every slot from this group on moves forward by one, so later groups keep
                // inserting after this entry.
                found[tp]++;
            }
        }

        //if no results yet, use the alternative sources
        if (parserlist.size() == 0) {
            // Fallback sources are used only when nothing else was placed.
            AppLog.verbose("Parsers", "no main sources - using alt sources *" + altlist.size());
            parserlist.addAll(altlist);
        }

        AppLog.verbose("Parsers", "matched sources *" + parserlist.size());
        for (int pi = 0; pi < parserlist.size(); pi++) {
            LinkEntry l = parserlist.get(pi);
            AppLog.verbose("Parsers", l.codeText + l.displayName);
        }

        return parserlist;
    }


    /**
     * Returns the first part that TitleParser splits from url. A second part, or the first part
     * when it contains "#" and cacheFirst is set, is also passed to fetchWithSeparator, which adds
     * rows to caller. Note that captureText is passed as that method's ignoreCase argument.
     */
    public static String fetchAndCacheUrl(BaseRowParser caller, int maxLength, final String url, String baseUrl, boolean includeImages, boolean ignoreCase, boolean captureText, boolean cacheFirst) {
        String plinks[] = TitleParser.splitTitleAndPart(url, baseUrl, includeImages, ignoreCase, captureText);
        if (plinks[1] != null && plinks[1].length() > 0) {
            fetchWithSeparator(caller, maxLength, plinks[1], captureText, true, false);
        } else if (cacheFirst) {
            if (plinks[0].contains("#")) {
                fetchWithSeparator(caller, maxLength, plinks[0], captureText, true, false);
            }
        }
        return plinks[0];
    }

    /**
     * doMore only chooses the merge text: "," when true, null when false.
     */
    public static String fetchWithSeparator(BaseRowParser caller, int maxLength, String url, boolean ignoreCase, boolean cacheFirst, boolean doMore) {
        return fetchTagged(caller, maxLength, url, ignoreCase, cacheFirst, doMore? "," : null);
    }

    /**
     * Returns the cleaned text, or an empty string when nothing was parsed.
     */
    public static String fetchTagged(BaseRowParser caller, int maxLength, String url, boolean ignoreCase, boolean cacheFirst, String mergeText) {
        url = TitleParser.trimControlChars(url);
        String txt = "";
        String tags = "";

        // Column 10 decides how the text is split. The tag part goes to the column named by
        // getPower(), and the text part, after noise words and articles are removed, is added
        // through ci.power.
        ItemState ci = AppSettings.getColumn(10);
        String[] strdata = TitleParser.parseTitleAndNumber(ci, url, ignoreCase, cacheFirst, mergeText);
        txt = strdata[0];
        tags = strdata[1];
        // Empty parts add no rows, so a url that yields neither part changes nothing in caller.
        if (tags.length() > 0) {
            caller.addRow(ci.getPower(), maxLength, tags, maxLength > 1, false);
        }
        if (txt.length() > 0) txt = TitleParser.removeNoiseWords(txt);
        if (txt.length() > 0)
            caller.addRow(ci.power, maxLength, TitleParser.stripArticles(txt, AppSettings.cleanCapsSeries, false, false, AppSettings.cleanEndText), true, true);
        return txt;
    }

    /**
     * Callers pass the same ids list for every value, so it records which columns already have
     * data. A repeated field is kept only when replace or always is set, or when the field's
     * numeric companion is still missing.
     */
    public static void addLookupField(MatrixCursor c, List<Integer> ids, List<String> requiredCheckBuiltInFields, Integer fid, int index, String txt, boolean replace, boolean always) {
        //based on column id - get column kind and clean up the value
        if (fid == 0) return;
        // Field id 0 and blank text add nothing. The text is then HTML-decoded once before any
        // cleanup.
        if (txt == null || txt.trim().length() <= 0) return;
        txt = Html.fromHtml(txt).toString();
        // This image mode comes from runLookup's "#MULIMAGES#" marker; replace is forced so that
        // each extra image is added even though field 5 is already present.
        if (requiredCheckBuiltInFields != null && requiredCheckBuiltInFields.contains("#MULIMAGES#")) {
            //only load extra pictures
            if (fid != 5) {
                AppLog.verbose("INFO", "Not Set Field " + fid + "_" + index + " = (images only)");
                return;
            }
            replace = true;
        }
        ItemState f = AppSettings.getColumn(fid);
        // For example, with ids holding 2, a second title for field 2 is skipped unless replace or
        // always is set.
        if (replace || always || !ids.contains(fid) || (f.hasNumericValue() && !ids.contains(f.getPower()))) {
            int kind = f.kind;

            //data cleanup based on field id
            if (fid == 2) {
                // Each field id has its own cleanup; these ids are fixed in the code, not taken
                // from the column settings.
                txt = TitleParser.cleanTitle(txt);
            }
            if (fid == 10 && txt.length() > 0) {
                txt = TitleParser.removeNoiseWords(txt);
                txt = TitleParser.stripArticles(txt, AppSettings.cleanCapsSeries, false, false, AppSettings.cleanEndText);
            }
            if (fid == 25) {
                //split off currency into its own field
                String cp = TitleParser.splitCurrency(txt, true);
                // When a currency part is found, its id goes into a separate row under the column
                // named by getPower(), and only the number stays in txt.
                if (cp != null && cp.length() > 0) {
                    txt = TitleParser.splitCurrency(txt, false);
                    cp = "" + TitleParser.currencyId(cp);
                    c.addRow(new Object[]{f.getPower(), index, cp});
                }
                txt = TitleParser.cleanPrice(txt);
            }
            if (fid == 15) {
                TitleParser.splitNames(txt);
                if (AppSettings.reverseContributors) {
                    txt = TitleParser.swapNameOrder(txt, true);
                }
            }

            // Columns of kind 4 or 5 go through WebClient.fixQuerySeparator before they are
            // stored.
            if (kind == 4 || kind == 5) txt = WebClient.fixQuerySeparator(txt);

            //replace encoded printer apostrophe
            if (fid == 17 || kind == 13) {
                // Each matching byte pair becomes two ASCII apostrophes (39), which the replace
                // below turns into one. This also collapses any doubled apostrophe that was
                // already in the text.
                byte[] bb = txt.getBytes();
                for (int i = 0; i < bb.length - 1; i++) {
                    if (bb[i] == -62 && bb[i + 1] == -110) {
                        bb[i] = 39;
                        bb[i + 1] = 39;
                    }
                }
                txt = new String(bb);
                txt = txt.replace("''", "'");
            }

            // Text that trims to nothing after cleanup is not stored, and its id is not recorded.
            String s = txt.trim();
            if (s.length() > 0) {
                c.addRow(new Object[]{fid, index, s});
                AppLog.verbose("INFO", "Set Field " + fid + "_" + index + " = " + s);
                // The id is recorded only once, even when several indexes for the same field are
                // added.
                if (!ids.contains(fid)) ids.add(fid);
            } else {
                //skipped blank field
                AppLog.verbose("INFO", "Not Set Field " + fid + "_" + index + " = (blank)");
            }

        } else {
            AppLog.verbose("INFO", "Not Set Field " + fid + "_" + index + " = " + txt + " (already set)");
        }
    }

    /**
     * These wrappers all pass timedCache false to downloadTextFiltered. downloadTextWithCallback
     * passes withScript as firstPass, which controls caching.
     */
    public static String downloadText(String source, String url, String urlKey, int maxBatch, boolean now, boolean firstPass) {
        return downloadTextCached(source, url, urlKey, false, maxBatch, now, null, firstPass, null);
    }
    public static String downloadTextWithParams(String source, String url, String urlKey, int maxBatch, boolean now, String type, boolean firstPass) {
        return downloadTextCached(source, url, urlKey, false, maxBatch, now, type, firstPass, null);
    }
    public static String downloadTextWithCallback(String source, String url, String urlKey, int maxBatch, boolean now, String type, boolean withScript, ActivityCallback callback) {
        return downloadTextCached(source, url, urlKey, false, maxBatch, now, type, withScript, callback);
    }

    /**
     * Uses the default web loader and no field filter when it passes on to downloadTextFiltered.
     */
    public static String downloadTextCached(String source, String url, String urlKey, boolean timedCache, int maxBatch, boolean now, String type, boolean firstPass, ActivityCallback callback) {
        return downloadTextFiltered(source, url, urlKey, timedCache, maxBatch, now, type, firstPass, callback, null);
    }

    /**
     * Returns the body, or "" when loading fails or returns null. Caching happens only when
     * firstPass or timedCache is set and urlKey is not empty. The cache tag is source normally,
     * and the current formatted time in timed mode.
     */
    public static String downloadTextFiltered(String source, String url, String urlKey, boolean timedCache, int maxBatch, boolean now, String type, boolean firstPass, ActivityCallback callback, List<String> requiredCheckBuiltInFields) {
        String s = null;
        String tag = source;
        url = CommonUtils.expandPlaceholders(url);

        //only cache when requested or time based
        boolean cacheCheck = firstPass || timedCache;
        // Without caching, the key is dropped, so nothing below reads or writes the cache.
        if (!cacheCheck) urlKey = null;
        String[] cached = null;
        Date znow = new Date();

        if (cacheCheck && urlKey != null && urlKey.length() > 0) {
            cached = responseCache.get(urlKey);
        }

        lastResponse = "";

        // In timed mode an entry younger than five minutes is reused.
        if (timedCache) {
            tag = DateUtils.DATE_TIME_FORMAT.format(znow);
            if (cached != null && cached.length >= 2) {
                try {
                    //reuse a result younger than five minutes
                    Calendar c = Calendar.getInstance();
                    // The times are compared as formatted strings of equal length, so this relies
                    // on DATE_TIME_FORMAT sorting in time order. For example, an entry stored at
                    // 10:00 is reused at 10:03 because the limit 09:58 sorts before it.
                    c.setTime(znow);
                    c.add(Calendar.MINUTE, -5);
                    String dk = DateUtils.DATE_TIME_FORMAT.format(c.getTime());
                    // A failure while comparing is ignored, and the code goes on to the normal tag
                    // check and download.
                    if (tag.length() == cached[0].length() && dk.compareTo(cached[0]) < 0) {
                        return cached[1];
                    }
                } catch (Exception e) {
                }
            }
        }
        //use cached data!
        if (cached != null && cached[0] != null && cached[0].equalsIgnoreCase(tag)) {
            // A plain hit needs the stored tag to equal this call's tag, ignoring case. For
            // example, key "3" stored with code A is reused for A, while code B misses and
            // downloads again.
            AppLog.verbose("INFO", "Load From Cache " + urlKey + " " + tag);
            return cached[1];
        }
        if (urlKey != null && urlKey.length() > 0) {
            AppLog.verbose("INFO", "Add to web cache " + urlKey + " " + source + " " + tag);
            if (cached != null) {
                // A miss with a different tag empties the key at once, so the old body is not
                // served again even if the new download fails.
                responseCache.put(urlKey, null); //same URL with a new tag, drop the old entry
            }
        }
        try {
            // URLs containing "{u:" are rebuilt by CloudSync first. The code template for source
            // is then applied, and placeholders are expanded again, which catches any left by that
            // step.
            if (url.contains("{u:")) {
                url = CloudSync.buildCloudUrl(0, url);
            }
            url = BookCodes.applyCodeTemplate(url, source);
            url = CommonUtils.expandPlaceholders(url);
            AppLog.verbose("INFO", "Load From Web: " + url);
            // A supplied callback loads the page instead of WebClient; only the WebClient path
            // receives the required field markers.
            if (callback != null) {
                s = callback.loadText(url, now, type);
            } else {
                s = WebClient.loadWebString(url, now, type, requiredCheckBuiltInFields);
            }
        } catch (Exception e) {
            s = null;
            AppLog.error("INFO", "load string from web error: " + e.getMessage());
        }
        // A null body returns "" and is not cached, so the next call tries again.
        if (s == null) return "";
        //cache result only if more than minimal length
        if ((s.length() > maxBatch || s.trim().equalsIgnoreCase("[]")) && urlKey != null && urlKey.length() > 0 && cacheCheck) {
            // Bodies longer than maxBatch are stored, and so is an empty JSON array "[]". With
            // maxBatch 0 any non-empty body is stored, but an empty one is not.
            cached = new String[]{tag, s};
            responseCache.put(urlKey, cached);
        }
        // Only a successful load reaches this point.
        lastResponse = s;
        return s;
    }

    /**
     * Passes the shared id list, the wanted fields and the cursor into the parser, so its rows and
     * found ids are the same objects runLookup reads. It returns true on every path, and errors
     * are only logged.
     */
    private static boolean lookupGenericParsed(GenericParser g, MatrixCursor c, List<Integer> targetIds, List<String> requiredCheckBuiltInFields) {
        g.intValues = targetIds;
        g.stringValues = requiredCheckBuiltInFields;
        g.cursor = c;
        // List lookups use 50 rows per page; all other lookups read one page.
        int maxPages;
        //list lookups may read several pages
        if (g.filter.containsMarker("#LIST")) {
            g.maxRows = 50;
            // The markers are checked in order and later ones win, so "#P1#" beats "#P10#", which
            // beats "#P5#". For example, a filter with both "#P5#" and "#P10#" reads three pages.
            maxPages = g.filter.containsMarker("#P5#") ? 4 : 1;
            if (g.filter.containsMarker("#P10#")) maxPages = 3;
            if (g.filter.containsMarker("#P1#")) maxPages = 1;
        } else {
            maxPages = 1;
        }
        for (int pageNum = 1; pageNum <= maxPages; pageNum++) {
            // A superseded lookup stops between pages and still reports true.
            if (g.state.matcher != null && g.state.matcher.requestSeq > 0 && g.state.matcher.requestSeq != lookupSeq) {
                return true; //a newer lookup has started
            }
            // The page number, error state and sort order from the criteria go to the parser's own
            // page fetch.
            String htm = g.fetchSearchPage(pageNum, g.state.error, g.state.sortOrder);
            if (htm == null || htm.length() == 0) {
                AppLog.warn("DATA ERROR", "No Generic html data returned");
            } else {
                // Each non-empty page of a list lookup first adds a row with field id 99 that
                // holds the source's typeId, before the parsed rows.
                if (g.filter.containsMarker("#LIST")) {
                    //source type as field 99
                    c.addRow(new Object[]{99, 0, g.filter.typeId});
                }
                // Parse errors are logged, and reading goes on with the next page.
                Exception ex = g.parse(htm);
                if (ex != null) AppLog.warn("XML ERROR", "Generic html parse error: " + ex.getMessage());
            }
        }
        return true;
    }
    /**
     * Downloads under key "3" with type "UTF-8", using the code as the cache tag. A body that
     * starts with "<html" is treated like an empty one and not parsed. It always returns true.
     */
    private static boolean parseGoodreadsXml(String code, MatrixCursor c, List<Integer> targetIds, List<String> requiredCheckBuiltInFields, String url, boolean ignoreCase) {
        String xml = downloadTextWithParams(code, url, "3", 0, false, "UTF-8", ignoreCase);
        if (xml.length() == 0 || xml.startsWith("<html")) {
            AppLog.warn("DATA ERROR", "No goodreads xml data returned");
        } else {
            XmlParseHandler xh = new BookMetadataHandler(code);
            xh.intValues = targetIds;
            xh.strValues = requiredCheckBuiltInFields;
            xh.cursor = c;
            String ex = xh.parseString(xml);
            if (ex != null) AppLog.warn("XML ERROR", "Goodreads xml parse error: " + ex);
        }
        return true;
    }
    /**
     * Codes that fail BookCodes.isValidIsbn are skipped without a download and still report true.
     * extendedInfo carries the source's imageOnly flag into FeedEntryHandler.
     */
    private static boolean parseGgBooksXml(String code, MatrixCursor c, List<Integer> targetIds, List<String> requiredCheckBuiltInFields, String url, boolean extendedInfo, boolean ignoreCase) {
        if (!BookCodes.isValidIsbn(code)) return true;
        String xml = downloadText(code, url, "4", 0, false, ignoreCase);
        if (xml.length() == 0) {
            AppLog.warn("DATA ERROR", "No gg books xml data returned");
        } else {
            XmlParseHandler xh = new FeedEntryHandler(code, extendedInfo);
            xh.intValues = targetIds;
            xh.strValues = requiredCheckBuiltInFields;
            xh.cursor = c;
            String ex = xh.parseString(xml);
            if (ex != null) AppLog.warn("XML ERROR", "gg books xml parse error: " + ex);
        }
        return true;
    }
    /**
     * The ISBN-13 form of the code fills the URL template and is the cache tag under key "11",
     * while the handler is built with the original code.
     */
    private static boolean parseBookDepositXml(String code, MatrixCursor c, List<Integer> targetIds, List<String> requiredCheckBuiltInFields, String url, boolean ignoreCase) {
        String code13 = BookCodes.toIsbn13(code);
        String xml = downloadText(code13, url, "11", 0, false, ignoreCase);
        if (xml.length() == 0) {
            AppLog.warn("DATA ERROR", "No book deposit xml data returned");
        } else {
            XmlParseHandler xh = new BookItemHandler(code);
            xh.intValues = targetIds;
            xh.strValues = requiredCheckBuiltInFields;
            xh.cursor = c;
            String ex = xh.parseString(xml);
            if (ex != null) AppLog.warn("XML ERROR", "Books Deposit xml parse error: " + ex);
        }
        return true;
    }
}
