/*
 * Drives the app's screens under Robolectric on data added through CatalogueFixture. Each test
 * builds an activity, waits for its list, then either calls handleCallback with an ActionRequest
 * shaped like a dialog's answer or clicks a menu item. Results are checked through the provider,
 * the fixture's field and titles helpers, AppSettings, or the next intent the activity started. An
 * ActionRequest carries an id, a request code and text; tests then set selection, value, extras,
 * options, values, mode or scope as each code reads them. Lists load on a worker thread, so
 * adapter checks go through waitFor, which runs the main looper until a condition holds.
 */
package com.evvinia.lib.shelfapps;

import static com.evvinia.lib.shelfapps.CatalogueFixture.addItem;
import static com.evvinia.lib.shelfapps.CatalogueFixture.shelfId;
import static com.evvinia.lib.shelfapps.CatalogueFixture.field;
import static com.evvinia.lib.shelfapps.CatalogueFixture.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.evvinia.lib.utility.ActionRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The shelf list, shelf items, search, filter, sort and value screens, one test per job, on data
 * made through the app's own provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfScreensTest {

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = CatalogueFixture.newCatalogue();
        // Settings are reinitialised after the catalogue is made, before every test.
        AppSettings.reinitSettings(app);
    }

    // ---- data through the provider

    private List<String> shelves() {
        List<String> out = new ArrayList<String>();
        // The shelf names in the order the provider returns them, one per row of the shelf column.
        Cursor c = cr.query(ShelfContentProvider.shelfUri, null, null, null, null);
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("shelf")));
        c.close();
        return out;
    }

    /** the values of one field, as the value screen lists them */
    private List<String> values(int column) {
        List<String> out = new ArrayList<String>();
        // Queries value/<column>, the uri the value screen uses, so the list matches what that
        // screen shows.
        Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.valueUri, column), null, null, null, null);
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("_title")));
        c.close();
        return out;
    }

    // ---- screens

    private static ActionRequest req(long id, int action, String text) {
        // The fourth constructor argument is null. Tests fill the remaining public fields of the
        // request afterwards.
        return new ActionRequest(id, action, text, null);
    }

    /** Runs the main looper until the condition holds (list loads run on a worker thread). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        CatalogueFixture.waitFor("condition", condition, 4);
    }

    private ShelfList shelfList() throws Exception {
        // setup() takes the activity through create, start and resume. The cursor arrives later,
        // so the wait polls until it is non-null.
        final ShelfList a = Robolectric.buildActivity(ShelfList.class).setup().get();
        waitFor(() -> a.listAdapter.getCursor() != null);
        return a;
    }

    private <T extends ShelfItems> T items(Class<T> type, Intent intent, final int count) throws Exception {
        final T a = Robolectric.buildActivity(type, intent).setup().get();
        // The wait also requires the exact expected count, so an early or stale cursor does not
        // pass.
        waitFor(() -> a.cursorAdapter != null && a.cursorAdapter.getCursor() != null && a.cursorAdapter.getCount() == count);
        return a;
    }

    private ShelfItems shelf(String name, int count) throws Exception {
        // A shelf screen opens with the shelf's id and title in the _id and _title extras.
        Intent i = new Intent(app, ShelfItems.class).putExtra("_id", shelfId(name)).putExtra("_title", name);
        return items(ShelfItems.class, i, count);
    }

    private static Intent next(Activity a) {
        // Takes the next intent the activity started off the shadow's queue; the result is null
        // when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    // ---- jobs

    @Test
    public void shelvesAreListedWithTheirCounts() throws Exception {
        addItem("Dune", "Sci-Fi", "");
        addItem("Foundation", "Sci-Fi", "");
        addItem("Emma", "Classics", "");
        ShelfList a = shelfList();
        int row = -1;
        Cursor c = a.listAdapter.getCursor();
        // The row order is not assumed; the Sci-Fi row is found by name.
        for (int i = 0; i < a.listAdapter.getCount(); i++) {
            c.moveToPosition(i);
            if ("Sci-Fi".equals(c.getString(c.getColumnIndex("shelf")))) row = i;
        }
        assertTrue(row >= 0);
        // getView binds the row, so the title and the total of 2 are read from the views the user
        // would see.
        View view = a.listAdapter.getView(row, null, a.getListView());
        assertEquals("Sci-Fi", ((TextView) view.findViewById(ViewIds.shelf_title)).getText().toString());
        assertEquals("2", ((TextView) view.findViewById(ViewIds.shelf_count_total_right)).getText().toString());
    }

    @Test
    public void aShelfOpensWithItsItems() throws Exception {
        addItem("Dune", "Sci-Fi", "");
        ShelfList a = shelfList();
        // Sci-Fi is the only shelf holding an item, and the test takes row 0 to be Sci-Fi. The
        // click queues an intent for the shelf screen.
        a.onItemClick(null, null, 0, a.listAdapter.getItemId(0));
        Intent open = next(a);
        assertEquals(ShelfItems.class.getName(), open.getComponent().getClassName());
        assertEquals("Sci-Fi", open.getStringExtra("_title"));
        // The started intent builds the shelf screen, so the extras the list passes are the ones
        // the shelf screen reads.
        ShelfItems items = items(ShelfItems.class, open, 1);
        Cursor c = (Cursor) items.cursorAdapter.getItem(0);
        assertEquals("Dune", c.getString(c.getColumnIndex("_title")));
    }

    @Test
    public void itemsShowAsListOrGridOfAChosenSize() throws Exception {
        addItem("Dune", "Sci-Fi", "");
        ShelfItems a = shelf("Sci-Fi", 1);
        // Request 10174 chooses the view from selection: 0 gives list mode and 4 gives a grid.
        ActionRequest r = req(0, 10174, "");
        r.selection = 0;
        a.handleCallback(r);
        assertTrue(a.listViewMode);
        r.selection = 4;
        a.handleCallback(r);
        assertFalse(a.listViewMode);
        // Choice 4 is stored for this shelf as view mode 3.
        assertEquals(3, AppSettings.getShelfViewMode(shelfId("Sci-Fi")));
    }

    @Test
    public void shelvesAndSubShelvesAreAdded() throws Exception {
        ShelfList a = shelfList();
        // Request 10101 adds the shelf named in value. From the shelf list it becomes a top-level
        // shelf.
        ActionRequest r = req(0, 10101, "");
        r.value = "Comics";
        a.handleCallback(r);
        assertTrue(values(1).contains("Comics"));
        addItem("Watchmen", "Comics", "");
        ShelfItems items = shelf("Comics", 1);
        r.value = "Marvel";
        // The same request from a shelf screen adds the name under the shelf that is open, giving
        // "Comics/Marvel".
        items.handleCallback(r);
        assertTrue(values(1).contains("Comics/Marvel"));
    }

    @Test
    public void shelvesAreRenamedAndDeletedWithOrWithoutItems() throws Exception {
        long dune = addItem("Dune", "Sci-Fi", "");
        addItem("Emma", "Classics", "");
        ShelfList a = shelfList();
        // Request 10102 renames the shelf whose id and old name the request carries to value.
        ActionRequest r = req(shelfId("Sci-Fi"), 10102, "Sci-Fi");
        r.value = "SF";
        a.handleCallback(r);
        assertTrue(values(1).contains("SF"));
        assertFalse(values(1).contains("Sci-Fi"));

        // another field's value that begins with the shelf's name stays
        ShelfUiHelper.updateItemValue(app, dune, 0, 15, "SF/Herbert", "Dune", false);
        // Request 10103 with value "1" deletes the SF shelf but keeps its items. The field-15
        // value "SF/Herbert", set just above, survives as well.
        r = req(shelfId("SF"), 10103, "SF");
        r.value = "1";
        a.handleCallback(r);
        assertFalse(values(1).contains("SF"));
        assertTrue(titles().contains("Dune"));
        assertTrue(values(15).contains("SF/Herbert"));

        // Request 10148 with value "1" deletes the shelf together with its items, so Emma goes.
        r = req(shelfId("Classics"), 10148, "Classics");
        r.value = "1";
        a.handleCallback(r);
        assertFalse(titles().contains("Emma"));
    }

    @Test
    public void itemsAreRenamedCopiedMovedDescribedAndDeleted() throws Exception {
        long dune = addItem("Dune", "Sci-Fi", "9780441013593");
        addItem("Emma", "Classics", "");
        ShelfItems a = shelf("Sci-Fi", 1);

        // Request 10114 renames the item given by id to value.
        ActionRequest r = req(dune, 10114, "Dune");
        r.value = "Dune I";
        a.handleCallback(r);
        assertEquals("Dune I", field(dune, 2));

        // Request 10117 copies the item: value gives the copy's title and extras its code.
        r = req(dune, 10117, "Dune I");
        r.value = "Dune II";
        r.extras = "9780441013593";
        a.handleCallback(r);
        assertTrue(titles().contains("Dune II"));

        // Request 10116 moves the item from the shelf in text to the shelf in value.
        r = req(dune, 10116, "Sci-Fi");
        r.value = "Classics";
        a.handleCallback(r);
        assertEquals("Classics", field(dune, 1));

        // Reopened with a count of 1: Dune has left Sci-Fi, and the copy "Dune II" is still on it.
        a = shelf("Sci-Fi", 1);
        // A view tagged "MULTI" switches on multi-selection. Row 0 is then selected so the
        // description menu has something to show.
        a.action_button_clicked(tagged("MULTI"));
        a.toggleSelection(0);
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.menu_shelf_view_description));
        assertNotNull(ShadowDialog.getLatestDialog());

        r = req(dune, 10115, "Dune I");
        r.selection = 1;
        // With multiMode off, request 10115 acts on the item given by id rather than on the
        // selection. Selection 1 is the answer that deletes it.
        a.multiMode = false;
        a.handleCallback(r);
        assertFalse(titles().contains("Dune I"));
    }

    /**
     * A bare view whose tag names the action button that was pressed.
     */
    private View tagged(String tag) {
        View v = new View(app);
        v.setTag(tag);
        return v;
    }

    @Test
    public void selectedItemsAreTaggedUpdatedMovedAndDeleted() throws Exception {
        final long dune = addItem("Dune", "Sci-Fi", "");
        final long foundation = addItem("Foundation", "Sci-Fi", "");
        ShelfItems a = shelf("Sci-Fi", 2);
        a.action_button_clicked(tagged("MULTI"));
        a.selectAll();
        // selectAll marks both rows of the shelf.
        assertEquals(2, a.selectedPositions.size());

        // tag "owned" set on the selection, through the bulk update task
        ActionRequest r = req(1, 10205, "");
        // Request 10205 runs as a bulk update task on the selection, so its result is awaited
        // rather than asserted at once.
        r.data = Arrays.asList(6);
        r.extras = Arrays.asList(7);
        r.selection = 0;
        a.handleCallback(r);
        waitFor(() -> "1".equals(field(dune, 7)) && "1".equals(field(foundation, 7)));

        // a field updated on the selection
        a.action_button_clicked(tagged("MULTI"));
        // Multi mode and the selection are set up again before each bulk action.
        a.selectAll();
        // Request 10274 writes value into field 15 of every selected item, with mode 15 and scope
        // 1.
        r = req(15, 10274, "");
        r.mode = 15;
        r.scope = 1;
        r.value = "Herbert";
        a.handleCallback(r);
        waitFor(() -> "Herbert".equals(field(dune, 15)) && "Herbert".equals(field(foundation, 15)));

        // tag cleared through the menu
        a.action_button_clicked(tagged("MULTI"));
        a.selectAll();
        // Menu item 7 in group 1 clears field 7 on the selection. The result is checked at once,
        // with no wait.
        RoboMenuItem clear = new RoboMenuItem(7);
        clear.setGroupId(1);
        a.onOptionsItemSelected(clear);
        assertEquals("0", field(dune, 7));

        // moved
        a.action_button_clicked(tagged("MULTI"));
        a.selectAll();
        r = req(0, 10116, "Sci-Fi");
        r.value = "Classics";
        a.handleCallback(r);
        // Both selected items move to Classics; the test checks Foundation.
        assertEquals("Classics", field(foundation, 1));

        // deleted
        a = shelf("Classics", 2);
        a.action_button_clicked(tagged("MULTI"));
        a.selectAll();
        r = req(0, 10115, "");
        r.selection = 1;
        a.handleCallback(r);
        assertFalse(titles().contains("Dune") || titles().contains("Foundation"));
    }

    @Test
    public void itemsAreLentAndReturned() throws Exception {
        long dune = addItem("Dune", "Sci-Fi", "9780441013593");
        ShelfItems a = shelf("Sci-Fi", 1);
        // lend out: a borrower chosen for the item
        ActionRequest r = req(dune, 10197, "Dune");
        // Request 10197 with mode 0 lends the item to the borrower in value, who is stored in
        // field 21.
        r.mode = 0;
        r.value = "Ann";
        a.handleCallback(r);
        assertEquals("Ann", field(dune, 21));
        // return: the scanned code clears the loan, then the scanner opens again
        r = req(10193, 10172, "9780441013593");
        a.handleCallback(r);
        assertEquals("", field(dune, 21));
        assertNotNull(next(a));
    }

    @Test
    public void textSearchFindsItemsFromTheQueryTypingAndSuggestions() throws Exception {
        addItem("Dune", "Sci-Fi", "");
        addItem("Emma", "Classics", "");
        // SearchManager.QUERY in the starting intent runs the first search, which finds only Dune.
        Intent i = new Intent(app, ShelfItemSearch.class).putExtra(SearchManager.QUERY, "Dune");
        final ShelfItemSearch a = items(ShelfItemSearch.class, i, 1);
        ((TextView) a.findViewById(ViewIds.search_text)).setText("Emma");
        // Idles the main looper for four seconds so that the search on the typed text can run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> {
            if (a.cursorAdapter.getCount() != 1) return false;
            Cursor c = (Cursor) a.cursorAdapter.getItem(0);
            return "Emma".equals(c.getString(c.getColumnIndex("_title")));
        });
        // The suggestion authority is the lowercased package name followed by ".provider".
        Cursor s = cr.query(Uri.parse("content://" + app.getPackageName().toLowerCase() + ".provider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/Dun"), null, null, null, null);
        assertTrue(s.moveToFirst());
        assertEquals("Dune", s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        s.close();
    }

    @Test
    public void searchByAFieldValueFillsTheSearch() throws Exception {
        addItem("Dune", "Sci-Fi", "");
        addItem("Emma", "Classics", "");
        final ShelfItemSearch a = Robolectric.buildActivity(ShelfItemSearch.class).setup().get();
        // Request 10305 with selection 0 places value in the search box and runs the search, which
        // finds one item.
        ActionRequest r = req(1, 10305, "");
        r.selection = 0;
        r.value = "Classics";
        a.handleCallback(r);
        assertEquals("Classics", ((TextView) a.findViewById(ViewIds.search_text)).getText().toString());
        waitFor(() -> a.cursorAdapter.getCursor() != null && a.cursorAdapter.getCount() == 1);
    }

    @Test
    public void itemsAreFilteredByValueLoanAndTag() throws Exception {
        long dune = addItem("Dune", "Sci-Fi", "");
        addItem("Emma", "Classics", "");
        ShelfItemFilter filter;
        // by a field value, chosen on the shelf list
        ShelfList list = shelfList();
        // the menu's tag rows name the field, without a value
        shadowOf(list).clickMenuItem(ViewIds.menu_shelf_filter);
        // The filter menu is an AlertDialog list. A tag field appears as an "Owned" row and a "Not
        // Owned" row, with no value in either.
        android.widget.ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) rows.add(menu.getAdapter().getItem(i).toString());
        assertTrue(rows.toString(), rows.contains("Owned") && rows.contains("Not Owned"));
        // Request 10214 filters by the shelf value in value and starts ShelfItemFilter.
        ActionRequest r = req(1, 10214, "");
        r.value = "Classics";
        list.handleCallback(r);
        filter = items(ShelfItemFilter.class, next(list), 1);
        assertEquals("Classics", ((Cursor) filter.cursorAdapter.getItem(0)).getString(((Cursor) filter.cursorAdapter.getItem(0)).getColumnIndex("shelf")));
        // The subtitle is read only after idling the main looper.
        ShadowLooper.idleMainLooper();
        assertTrue(filter.getSupportActionBar().getSubtitle().toString().endsWith(" - Shelf: Classics"));
        // loaned items
        ShelfUiHelper.updateItemValue(app, dune, 4, 21, "Ann", "Dune", false);
        // Request 10203 takes parallel options and values lists, and selection picks a pair. Pair
        // 0 is option 4 with field 21, the borrower set for Dune just above, which gives one item.
        r = req(0, 10203, "");
        r.options = Arrays.asList(4, 9);
        r.values = Arrays.asList(21, 0);
        r.selection = 0;
        list.handleCallback(r);
        Intent loaned = next(list);
        // a filter of the list is named for all items
        assertEquals("All items", loaned.getStringExtra("_title"));
        items(ShelfItemFilter.class, loaned, 1);
        // Pair 1 is option 9 with 0, which lists both items under "All items".
        r.selection = 1;
        list.handleCallback(r);
        filter = items(ShelfItemFilter.class, next(list), 2);
        ShadowLooper.idleMainLooper();
        assertTrue(filter.getSupportActionBar().getSubtitle().toString().endsWith(" - All items"));
        // tag yes / no
        ShelfUiHelper.updateItemValue(app, dune, 2, 7, "1", "Dune", false);
        r.selection = 0;
        // For the tag, both pairs use field 7, with options 2 and 1. Each choice finds one item:
        // Dune, which is tagged, or Emma, which is not.
        r.options = Arrays.asList(2, 1);
        r.values = Arrays.asList(7, 7);
        list.handleCallback(r);
        items(ShelfItemFilter.class, next(list), 1);
        r.selection = 1;
        list.handleCallback(r);
        items(ShelfItemFilter.class, next(list), 1);
        // a value holding a quote
        addItem("Ulysses", "Joyce's", "");
        // A shelf name with an apostrophe must still match exactly one item, so quotes in values
        // must not break the filter.
        r = req(1, 10214, "");
        r.value = "Joyce's";
        list.handleCallback(r);
        items(ShelfItemFilter.class, next(list), 1);
    }

    @Test
    public void itemsAreSortedByQuickSortsAndCustomColumns() throws Exception {
        addItem("Dune", "Sci-Fi", "");
        ShelfItems a = shelf("Sci-Fi", 1);
        long id = shelfId("Sci-Fi");
        // Request 10275 with the title sort string in extras sets the shelf's quick sort. It is
        // stored as sort type 2.
        ActionRequest r = req(0, 10275, "");
        r.extras = Arrays.asList(StringResourceIds.menu_sort_title);
        r.selection = 0;
        a.handleCallback(r);
        assertEquals(2, AppSettings.getShelfSortType(id));

        Intent i = new Intent(app, SortColumnsSelect.class).putExtra("shelf_id", id);
        // Opening SortColumnsSelect switches the shelf to a custom sort: type -97, with the custom
        // list starting from "2", the quick sort's column.
        SortColumnsSelect sort = Robolectric.buildActivity(SortColumnsSelect.class, i).setup().get();
        assertEquals(-97, AppSettings.getShelfSortType(id));
        assertEquals("2", AppSettings.getShelfSortCustom(id));
        View row = sort.adapter.getView(1, null, sort.getListView());
        // Clicking row 1 appends its column after "2" in the stored list.
        sort.onItemClick(null, row, 1, 1);
        String custom = AppSettings.getShelfSortCustom(id);
        assertTrue(custom.startsWith("2,"));
        // Moving a row rewrites the stored order at once.
        sort.listView.moveItem(0, 1);
        assertFalse(custom.equals(AppSettings.getShelfSortCustom(id)));
    }

    @Test
    public void fieldValuesAreAddedRenamedMergedDeletedAndSearched() throws Exception {
        addItem("Dune", "Sci-Fi", "");
        Intent i = new Intent(app, ShelfEditValues.class).putExtra("column_id", 1);
        ShelfEditValues a = Robolectric.buildActivity(ShelfEditValues.class, i).setup().get();
        // Request 10110 adds value as a new value of field 1, the field the screen was opened for.
        ActionRequest r = req(0, 10110, "");
        r.value = "Fantasy";
        a.handleCallback(r);
        assertTrue(values(1).contains("Fantasy"));

        // Request 10111 renames the value whose id the request carries. shelfId finds it because
        // field 1 holds the shelf names.
        r = req(shelfId("Fantasy"), 10111, "Fantasy");
        r.value = "Fantasy Books";
        a.handleCallback(r);
        assertTrue(values(1).contains("Fantasy Books"));

        // Request 10146 with selection 0 merges Sci-Fi into the value named in value, so Sci-Fi
        // disappears.
        r = req(shelfId("Sci-Fi"), 10146, "Sci-Fi");
        r.selection = 0;
        r.value = "Fantasy Books";
        a.handleCallback(r);
        assertFalse(values(1).contains("Sci-Fi"));

        // Request 10112 with selection 1 deletes the value.
        r = req(shelfId("Fantasy Books"), 10112, "Fantasy Books");
        r.selection = 1;
        a.handleCallback(r);
        assertFalse(values(1).contains("Fantasy Books"));

        // searchValue is private, so it is reached by reflection. It starts ShelfItemSearchPopup
        // with the given text as the query.
        java.lang.reflect.Method search = ShelfEditValues.class.getDeclaredMethod("searchValue", String.class, long.class);
        search.setAccessible(true);
        search.invoke(a, "Dune", 0L);
        Intent s = next(a);
        assertEquals(ShelfItemSearchPopup.class.getName(), s.getComponent().getClassName());
        assertEquals("Dune", s.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void webLinksOpenTheBrowserWithTheFilledUrl() throws Exception {
        addItem("Dune", "Sci-Fi", "");
        ShelfItems a = shelf("Sci-Fi", 1);
        // the chooser names each source
        shadowOf(a).clickMenuItem(ViewIds.menu_shelf_type_web);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog chooser = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry of the chooser has a non-empty name.
        assertFalse(chooser.getListView().getAdapter().getItem(0).toString().isEmpty());
        assertFalse(AppSettings.webLookupParsers.isEmpty());
        // Request 10166 with extras 0 and selection 0 picks the first web source. Its url is
        // filled from the request text and opened with ACTION_VIEW.
        ActionRequest r = req(0, 10166, "Dune Messiah");
        r.extras = Arrays.asList(0);
        r.selection = 0;
        a.handleCallback(r);
        ShadowLooper.idleMainLooper();
        Intent view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().contains("Dune"));
    }
}
