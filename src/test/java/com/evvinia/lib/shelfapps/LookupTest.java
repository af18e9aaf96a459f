/*
 * Runs the app's online lookups against a local LookupServer that each test starts on its own
 * port. The lookup rules preference is rewritten so that only two sources exist: a code source,
 * and a list source that takes its details from it. Each job test adds items through
 * CatalogueFixture, drives one job (single lookup, shelf lookup, image lookup and download, image
 * picking in the editor, or search and add), then reads the stored values back through the content
 * provider by column id. The last tests pass fixed strings straight to the parsers and use neither
 * the server nor the stored items. setUp must run before each test because the rules embed the
 * server's port.
 */
package com.evvinia.lib.shelfapps;

import static com.evvinia.lib.shelfapps.CatalogueFixture.addItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Online lookups against the local lookup server (LookupServer, catalogue in
 * stubs/lookup-server), pointed at by lookup rules in pref_code_lookup_uri; one test per job, and
 * the parsers' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    /** source 1: one item by code, read in the source-1 text format (#UPLOADED#) */
    static final String CODE_SOURCE = "1[|-Y-|]{base}/lookup?code={code}[|-Y-|]#TYPE=1##TYPE=2##TYPE=3##TYPE=4##TYPE=5##GENERIC##UPLOADED#"
            + "#COL=2##COL=4##COL=5##COL=11##COL=13##COL=15##COL=16##COL=17#"
            + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||[$][@]R[$]||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||"
            + "[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]0[|-A-|]";
    /** a list source: search by title, one tab-separated line per item; details come from source 1 */
    static final String LIST_SOURCE = "1_list[|-Y-|]{base}/search?q={code%}[|-Y-|]#TYPE=1##TYPE=2##TYPE=3##TYPE=4##TYPE=5##GENERIC##LIST##TITLE##SOURCE-1#"
            + "#COL=2##COL=5##COL=11##COL=15##COL=17##COL=28#"
            + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||FOUND\\t[1-9]||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||"
            + "[|-A-|]17||--||0||--||FOUND\\t([0-9]+)||--||0||--||[|-A-|]0[|-A-|]5"
            + "[|-A-|]11||--||0||--||ITEM\\t([^\\t]*)\\t||--||0||--||#MULTI##REP#"
            + "[|-A-|]2||--||0||--||ITEM\\t[^\\t]*\\t([^\\t]*)\\t||--||0||--||#MULTI##REP#"
            + "[|-A-|]15||--||0||--||ITEM(?:\\t[^\\t]*){2}\\t([^\\t]*)\\t||--||0||--||#MULTI##REP#"
            + "[|-A-|]5||--||0||--||ITEM(?:\\t[^\\t]*){3}\\t([^\\t]*)\\t||--||0||--||#MULTI##REP#"
            + "[|-A-|]28||--||0||--||ITEM(?:\\t[^\\t]*){4}\\t([^\\t\\n]*)||--||0||--||#MULTI##REP#[|-A-|]";

    /**
     * A code the stub catalogue knows. The tests expect a title in column 2, two values in column
     * 15, a date in column 4, a description in column 17 and an image under /image/.
     */
    static final String WAR_AND_PEACE = "9780000000057";

    private Application app;
    private ContentResolver cr;
    private LookupServer server;
    /**
     * Scheme, loopback host and port of this test's server. It replaces {base} in the rules and
     * builds the expected image and lookup URLs.
     */
    private String base;

    /**
     * The rules start with a clear of all sources, then add the two sources with {base} filled in.
     * The parser list then holds exactly these two, which ruleLinesEditTheSources counts.
     */
    static String rules(String base) {
        return "--INF--local lookup server"
                + "[|-U-|]CLR[|-V-|]all"
                + "[|-U-|]ADD[|-V-|]1[|-V-|]" + CODE_SOURCE.replace("{base}", base)
                + "[|-U-|]ADD[|-V-|]1_list[|-V-|]" + LIST_SOURCE.replace("{base}", base);
    }

    /**
     * The commit comes before the reload so that loadLinkRulesPrefs reads the new text. An empty
     * text brings back the built-in sources.
     */
    private void setRules(String text) {
        SharedPreferences prefs = AppSettings.getPreferences(app);
        prefs.edit().putString("pref_code_lookup_uri", text).commit();
        AppSettings.loadLinkRulesPrefs(prefs);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh catalogue per test, so item counts and ids from earlier tests don't leak into
        // assertions such as the single row in findAndAdd.
        cr = CatalogueFixture.newCatalogue();
        // titles are compared as the server has them: no capitalising, no dropped words
        AppSettings.getPreferences(app).edit().putBoolean("pref_clean_caps", false).putBoolean("pref_clean_remove_words", false).commit();
        // The two flags are set in the preferences and again in the static fields after the
        // reload. Titles are then compared exactly as stored by the lookup.
        AppSettings.reinitSettings(app);
        AppSettings.cleanCaps = false;
        AppSettings.cleanRemoveWords = false;
        // Port 0 is passed and the real port is read back with getPort, so base can only be built
        // after the server exists.
        server = new LookupServer(0, new File("stubs/lookup-server/catalogue.tsv"));
        base = "http://127.0.0.1:" + server.getPort();
        setRules(rules(base));
    }

    @After
    public void tearDown() {
        // Stops this test's server. The next setUp starts another on a new port and rewrites the
        // rules to match.
        server.stop();
    }

    // ---- helpers

    /** column id -> value texts (index order) of an item */
    private Map<Integer, List<String>> details(long itemId) {
        Map<Integer, List<String>> out = new HashMap<Integer, List<String>>();
        // An item URI returns one row per stored value, each tagged with its column id.
        Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId), null, null, null, null);
        while (c.moveToNext()) {
            String text = c.getString(c.getColumnIndex("value_text"));
            // A value stored as a lookup reference has an empty value_text and its text in
            // lookup_value_text. Falling back to that column lets references, such as the shelf in
            // column 1, be compared as text.
            if (text == null || text.length() == 0) text = c.getString(c.getColumnIndex("lookup_value_text"));
            int id = c.getInt(c.getColumnIndex("column_id"));
            // Every value of a column is kept in cursor order, so multi-valued columns like 15
            // keep all their entries.
            if (!out.containsKey(id)) out.put(id, new ArrayList<String>());
            out.get(id).add(text);
        }
        c.close();
        return out;
    }

    private static String first(Map<Integer, List<String>> d, int column) {
        // Null when the item has no row for the column. The tests use this to assert that a field
        // was never filled.
        return d.containsKey(column) ? d.get(column).get(0) : null;
    }

    /** column id -> values of a lookup cursor */
    private static Map<Integer, List<String>> rows(Cursor c) {
        Map<Integer, List<String>> out = new HashMap<Integer, List<String>>();
        // Lookup cursors have column_id at index 0 and value_text at index 2, as built in parse
        // and sourceOneTextFormatIsRead. moveToFirst rereads from the start even if the cursor was
        // walked before.
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            int id = c.getInt(0);
            if (!out.containsKey(id)) out.put(id, new ArrayList<String>());
            out.get(id).add(c.getString(2));
        }
        return out;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls the condition with a limit of 15 and fails if it never holds. It is used wherever
        // work runs off the test thread.
        CatalogueFixture.waitFor("condition", done, 15);
    }

    /**
     * Looks up an existing item by code and saves the result into it. The returned boolean is what
     * the tests read as "found and saved".
     */
    private boolean lookUp(long id, String code) throws Exception {
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);
        return ShelfUiHelper.saveItemFromUri(app, new ImageLoader(2, null), code, null, uri, true,
                new ActionRequest(0L, 0, code, null), false, id, false, null);
    }

    /**
     * Builds the cursor lookupList reads: id, the code from column 11 and the current title from
     * column 2. The shelf test depends on the title to tell which items still need a lookup.
     */
    private MatrixCursor itemsCursor(long... ids) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "code", "_title"});
        for (long id : ids) {
            Map<Integer, List<String>> d = details(id);
            c.addRow(new Object[]{id, first(d, 11), first(d, 2)});
        }
        return c;
    }

    // ---- jobs

    @Test
    public void oneItemIsLookedUpByItsCode() throws Exception {
        // addItem takes title, shelf and code; the title here is the code, as a fresh scan would
        // leave it.
        long id = addItem(WAR_AND_PEACE, null, WAR_AND_PEACE);
        assertTrue(lookUp(id, WAR_AND_PEACE));
        Map<Integer, List<String>> d = details(id);
        assertEquals("War and Peace", first(d, 2));
        // Column 15 holds two values, so the check is on membership, not on order.
        assertTrue(d.get(15).contains("Leo Tolstoy") && d.get(15).contains("Aylmer Maude"));
        assertEquals("1869-01-01", first(d, 4));
        assertTrue(first(d, 17).startsWith("Families of the Russian nobility"));
        // The stored image URL points back at this server's /image/ path.
        assertEquals(base + "/image/" + WAR_AND_PEACE + ".jpg", first(d, 5));
    }

    @Test
    public void aCodeTheServerDoesNotKnowLeavesTheItemAlone() throws Exception {
        long id = addItem("9781111111113", null, "9781111111113");
        // An unknown code makes the lookup return false. The title stays the code and no
        // description is written to column 17.
        assertFalse(lookUp(id, "9781111111113"));
        Map<Integer, List<String>> d = details(id);
        assertEquals("9781111111113", first(d, 2));
        assertEquals(null, first(d, 17));
    }

    @Test
    public void aShelfIsLookedUpWhereTitlesAreStillCodes() throws Exception {
        long known = addItem("9780000000033", null, "9780000000033");
        long unknown = addItem("9781111111113", null, "9781111111113");
        long named = addItem("My own copy", null, "9780000000088");
        // Status 10150 starts a list job. The callback sees 10151 once per item looked up, and any
        // other status when the job ends.
        final ActionRequest h = new ActionRequest(0, 10150, "", null);
        final List<String> progress = new ArrayList<String>();
        final boolean[] finished = {false};
        h.callback = new Runnable() {
            public void run() {
                if (h.status == 10151) progress.add(h.title);
                else finished[0] = true;
            }
        };
        // The job runs in the background, so the test waits on finished before asserting.
        BookInfoLookup.lookupList(app, new ImageLoader(2, null), 0, itemsCursor(known, unknown, named), false, h, false, null);
        waitFor(new Callable<Boolean>() { public Boolean call() { return finished[0]; } });
        // Two progress calls for three items: the item whose title is not its code is skipped. The
        // unknown code is still tried and left unchanged.
        assertEquals(2, progress.size());
        assertEquals("The Time Machine", first(details(known), 2));
        assertEquals("9781111111113", first(details(unknown), 2));
        assertEquals("My own copy", first(details(named), 2));
        assertEquals(null, first(details(named), 17));
    }

    @Test
    public void withoutNetworkTheLookupStopsWithAMessage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the list job sets errorText before returning, so it can be
        // checked without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        long id = addItem("9780000000033", null, "9780000000033");
        ActionRequest h = new ActionRequest(0, 10150, "", null);
        BookInfoLookup.lookupList(app, new ImageLoader(2, null), 0, itemsCursor(id), false, h, false, null);
        assertEquals(ResourceText.getString(app, StringResourceIds.error_no_connection), h.errorText);
        // Gives any stray background work time to run, so the unchanged title shows that nothing
        // was saved.
        Thread.sleep(300);
        assertEquals("9780000000033", first(details(id), 2));
    }

    @Test
    public void imagesAreFoundAndReloaded() throws Exception {
        long id = addItem("Moby-Dick", null, "9780000000026");
        // what ShelfItems.reloadImages does for an item without image: image lookup, then download
        SearchCriteria criteria = new SearchCriteria("9780000000026", "Moby-Dick", false, false, true, null, false, null, false);
        // lookupCursor returns the found values directly as column_id and value rows, with nothing
        // stored.
        MatrixCursor c = BookInfoLookup.lookupCursor(criteria);
        Map<Integer, List<String>> found = rows(c);
        // Only column 5 has rows, so this lookup returns the image URL alone.
        assertEquals(1, found.size());
        String url = found.get(5).get(0);
        assertEquals(base + "/image/9780000000026.jpg", url);
        // Downloads into the image folder under the item id, the file name the test then reads
        // back.
        FileHelper.download(url, id + ".jpg", true, false, cr, 0, 0);
        File file = new File(FileHelper.getFile(FileHelper.imageFolder, id + ".jpg").getAbsolutePath());
        assertTrue(file.length() > 0);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) { in.read(head); }
        // FF D8 is the JPEG start marker, showing that real image bytes were written and not an
        // error page.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
    }

    @Test
    public void aFoundImageIsPickedFromTheEditorAndSaved() throws Exception {
        // image loads of earlier tests may still be queued or count as running: the queue starts empty
        com.evvinia.lib.utility.ImageLoader.clear();
        com.evvinia.lib.utility.ImageLoader.onTaskComplete(null);
        long id = addItem("Great Expectations", null, "9780000000071");
        // setup runs create, start and resume, so the editor's views exist before the image is
        // clicked.
        org.robolectric.android.controller.ActivityController<ItemEdit> editing = Robolectric.buildActivity(ItemEdit.class,
                new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ShelfContentProvider.itemUri, id))).setup();
        final ItemEdit editor = editing.get();
        editor.findViewById(ViewIds.item_edit_details_image).performClick();
        chooseFromMenu(ResourceText.getString(app, StringResourceIds.menu_image_web_select));
        // The intent the editor started for a result. The same intent is passed back with the
        // result further down.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // in Android's order: the editor pauses before the picker is created, the picker pauses
        // before the editor gets its result, and is destroyed after the editor resumes
        editing.pause();
        org.robolectric.android.controller.ActivityController<ImageSelect> picking = Robolectric.buildActivity(ImageSelect.class, pick).setup();
        final ImageSelect a = picking.get();
        final GridView grid = (GridView) a.findViewById(ViewIds.image_select_gridview);
        // The picker fills its grid in the background. Exactly one image is expected for this
        // code.
        waitFor(new Callable<Boolean>() { public Boolean call() { return grid.getAdapter() != null && grid.getAdapter().getCount() == 1; } });
        Cursor row = (Cursor) grid.getAdapter().getItem(0);
        // Thumbnails are stored as temp_ plus the row's _id in the image dir. The final size check
        // compares the saved item image against this file.
        final File thumbnail = new File(FileHelper.imageDir, "temp_" + row.getLong(row.getColumnIndex("_id")) + ".jpg");
        // Waits until the thumbnail is downloaded and the grid has drawn a child that can be
        // long-pressed.
        waitFor(new Callable<Boolean>() { public Boolean call() { return thumbnail.length() > 0 && grid.getChildCount() > 0; } });
        // a long press (a tap opens the same menu as a popup at the finger)
        grid.getChildAt(0).performLongClick();
        chooseFromMenu(ResourceText.getString(app, StringResourceIds.menu_image_view));
        Intent view = shadowOf(a).getNextStartedActivityForResult().intent;
        // The started intent carries the real one in EXTRA_INTENT, and that inner intent must be a
        // view action.
        assertEquals(Intent.ACTION_VIEW, ((Intent) view.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        grid.getChildAt(0).performLongClick();
        chooseFromMenu(ResourceText.getString(app, StringResourceIds.menu_image_select));
        // Select finishes the picker with RESULT_OK and a result intent for the editor.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        picking.pause();
        // The result is delivered by hand, with the same intent the picker was started with, so
        // the editor can match it to its request.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        editing.resume();
        picking.stop().destroy();
        // The editor sets the image view's tag to "<0" once it has taken the picked image. Saving
        // is done only after that.
        waitFor(new Callable<Boolean>() { public Boolean call() { return "<0".equals(editor.findViewById(ViewIds.item_edit_details_image).getTag()); } });
        editor.onOptionsItemSelected(new RoboMenuItem(ViewIds.menu_shelf_edit_save));
        assertEquals(base + "/image/9780000000071.jpg", first(details(id), 5));
        // Equal sizes show that the thumbnail was copied to the item's own image file on save.
        assertEquals(thumbnail.length(), new File(FileHelper.imageDir, id + ".jpg").length());
    }

    /** picks the entry of the open context menu that has this title */
    private static void chooseFromMenu(String title) {
        // The looper is idled first so that the menu dialog posted by the click exists.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their shown text, so callers pass resolved strings.
            if (title.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test if the menu holds no entry with that title.
        throw new AssertionError("no menu entry " + title);
    }

    @Test
    public void findAndAddSearchesByTitleAndAddsTheTickedItems() throws Exception {
        // The shelf name passed here should end up in column 1 of the added item.
        Intent intent = new Intent(app, ShelfListLookup.class).putExtra("shelf", "Classics").putExtra("shelf_id", 0L);
        final ShelfListLookup a = Robolectric.buildActivity(ShelfListLookup.class, intent).setup().get();
        ((TextView) a.findViewById(ViewIds.search_text)).setText("war");
        // The search goes through the list source on this server; "war" matches exactly two items.
        a.search_clicked(null);
        final GridView grid = (GridView) a.findViewById(ViewIds.items_listview);
        waitFor(new Callable<Boolean>() { public Boolean call() { return grid.getAdapter().getCount() == 2; } });
        LookupItem peace = null;
        for (int i = 0; i < 2; i++) {
            LookupItem item = (LookupItem) grid.getAdapter().getItem(i);
            // The result order is not fixed, so the item is found by title.
            if (item.title.equals("War and Peace")) peace = item;
        }
        assertNotNull(peace);
        assertEquals(WAR_AND_PEACE, peace.code);
        // media joins the source id and the detail URL with [|-V-|], so saving fetches the details
        // through source 1.
        assertEquals("1[|-V-|]" + base + "/lookup?code=" + WAR_AND_PEACE, peace.media);
        peace.selected = true;
        // Only ticked items are saved, and the save finishes the activity when done, which is what
        // the test waits on.
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.menu_lookup_save));
        waitFor(new Callable<Boolean>() { public Boolean call() { return a.isFinishing(); } });
        Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
        // One item in total: the unticked result was not added.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        Map<Integer, List<String>> d = details(id);
        assertEquals("War and Peace", first(d, 2));
        assertEquals("Classics", first(d, 1));
        assertEquals("1869-01-01", first(d, 4));
    }


    // ---- the parsers' rules

    @Test
    public void ruleLinesEditTheSources() {
        List<String> codes = new ArrayList<String>();
        // After setUp, the list holds only the two rule sources, because the rules begin with a
        // clear.
        for (LinkEntry l : AppSettings.codeLookupParsers) codes.add(l.codeText);
        assertEquals(2, codes.size());
        assertTrue(codes.contains("1") && codes.contains("1_list"));
        LinkEntry one = AppSettings.codeLookupParsers.get(codes.indexOf("1"));
        assertEquals(base + "/lookup?code={code}", one.values[0]);
        assertTrue(one.generic && one.containsMarker("#UPLOADED#"));
        // The list source's SOURCE-1 marker gives it sourceId 1, the source its details come from.
        assertEquals("1", AppSettings.codeLookupParsers.get(codes.indexOf("1_list")).sourceId);

        // The update line gives source 1 a new first value and the delete line removes the list
        // source. setRules reloads from the whole text.
        setRules(rules(base) + "[|-U-|]UPD[|-V-|]1[|-V-|]M[|-V-|]ROOT[|-V-|]-1||--||0||--||http://127.0.0.1:9/x?c={code}"
                + "[|-U-|]DEL[|-V-|]1_list[|-V-|]x");
        assertEquals(1, AppSettings.codeLookupParsers.size());
        assertEquals("http://127.0.0.1:9/x?c={code}", AppSettings.codeLookupParsers.get(0).values[0]);

        // without the rules the built-in sources are back
        setRules("");
        // More than 20 shows that the built-in sources came back, rather than an empty list.
        assertTrue(AppSettings.codeLookupParsers.size() > 20);
    }

    private static MatrixCursor parse(XmlParseHandler xh, String xml) {
        // Same three columns that rows reads. The value lists are reset so that one parse shares
        // no state with another.
        MatrixCursor c = new MatrixCursor(new String[]{"column_id", "column_index", "value_text"});
        xh.cursor = c;
        xh.intValues = new ArrayList<Integer>();
        xh.strValues = new ArrayList<String>();
        // The test requires null from parseString on a well-formed response.
        assertEquals(null, xh.parseString(xml));
        return c;
    }

    @Test
    public void xmlHandlersReadTheirServices() {
        Map<Integer, List<String>> w = rows(parse(new BookMetadataHandler("x"),
                "<GoodreadsResponse><search><results><work><original_publication_year>1851</original_publication_year>"
                        + "<original_publication_month>10</original_publication_month><original_publication_day>18</original_publication_day>"
                        + "<best_book><title>Moby-Dick</title><author><name>Herman Melville</name></author>"
                        + "<image_url>http://img.example/m.jpg</image_url></best_book></work>"
                        + "<work><best_book><title>Other</title></best_book></work></results></search></GoodreadsResponse>"));
        assertEquals("Moby-Dick", w.get(2).get(0));
        // Only the first work is read: column 2 has one value although the response has two
        // titles.
        assertEquals(1, w.get(2).size());
        assertEquals("Herman Melville", w.get(15).get(0));
        // Separate year, month and day elements are joined as yyyy-MM-dd.
        assertEquals("1851-10-18", w.get(4).get(0));
        assertEquals("http://img.example/m.jpg", w.get(5).get(0));

        Map<Integer, List<String>> f = rows(parse(new FeedEntryHandler("x", false),
                "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dc='http://purl.org/dc/terms'><entry>"
                        + "<link rel='http://schemas.google.com/books/2008/thumbnail' href='http://img.example/t.jpg'/>"
                        + "<dc:creator>H. G. Wells</dc:creator><dc:date>1895</dc:date><dc:identifier>ISBN:9780000000033</dc:identifier>"
                        + "<dc:publisher>William Heinemann</dc:publisher><dc:title>The Time Machine</dc:title></entry></feed>"));
        assertEquals("The Time Machine", f.get(2).get(0));
        assertEquals("H. G. Wells", f.get(15).get(0));
        // A bare year becomes the first of January of that year.
        assertEquals("1895-01-01", f.get(4).get(0));
        // The ISBN: prefix is dropped from the identifier.
        assertEquals("9780000000033", f.get(11).get(0));
        assertEquals("William Heinemann", f.get(16).get(0));
        assertEquals("http://img.example/t.jpg", f.get(5).get(0));

        Map<Integer, List<String>> b = rows(parse(new BookItemHandler("x"),
                "<response><items><item><title>Lyrical Ballads</title><isbn13>9780000000064</isbn13><format>Paperback</format>"
                        + "<contributors><contributor><name>William Wordsworth</name></contributor>"
                        + "<contributor><name>Samuel Taylor Coleridge</name></contributor></contributors></item></items></response>"));
        assertEquals("Lyrical Ballads", b.get(2).get(0));
        assertEquals("9780000000064", b.get(11).get(0));
        assertEquals("Paperback", b.get(13).get(0));
        // a second value of a column already found is not taken (addLookupField)
        assertEquals("William Wordsworth", b.get(15).get(0));
    }

    @Test
    public void sourceOneTextFormatIsRead() {
        LinkEntry l = new LinkEntry();
        // The rules line must be read before the parser can use its columns and markers.
        assertTrue(l.parseLine(CODE_SOURCE.replace("{base}", base)));
        GenericParser g = new GenericParser(new SearchCriteria(), l);
        MatrixCursor c = new MatrixCursor(new String[]{"column_id", "column_index", "value_text"});
        g.cursor = c;
        g.intValues = new ArrayList<Integer>();
        g.stringValues = new ArrayList<String>();
        String u = "[|-U-|]";
        // A header line, then the column names separated by [|-U-|], then one [|-Y-|] row per
        // value, with fields in the order of those names.
        g.text = "local[!]7[!]-[!][!]i" + u + "d" + u + "value_text" + u + "column_index" + u + "column_id" + u + "value_numeric" + u + "lookup_value_text"
                + "[|-Y-|]Three Men in a Boat" + u + "1" + u + "2" + u + u
                + "[|-Y-|]Jerome K. Jerome" + u + "1" + u + "15" + u + u
                + "[|-Y-|]" + u + "1" + u + "13" + u + u + "Paperback"
                + "[|-Y-|]x" + u + "1" + u + "28" + u + u + "$@R$";
        assertEquals(null, g.parse(null));
        Map<Integer, List<String>> r = rows(c);
        assertEquals("Three Men in a Boat", r.get(2).get(0));
        assertEquals("Jerome K. Jerome", r.get(15).get(0));
        assertEquals("Paperback", r.get(13).get(0));
        // Column 28 is not among source 1's columns, so its row is dropped.
        assertFalse(r.containsKey(28));
    }
}
