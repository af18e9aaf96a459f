/*
 * Exercises ShelfContentProvider end to end through a ContentResolver: creating and upgrading the
 * database, and inserting, listing, updating and deleting shelves, items, lookup values, item
 * codes, images and search suggestions. Every test starts from CatalogueFixture.newCatalogue and
 * adds items with CatalogueFixture.addItem. Fields are addressed by numeric column ids; the
 * assertions show 1 as the shelf, 2 as the title and 11 as the code. Values are read back through
 * item/#, which gives one row per stored field value. Selection strings that begin with "?" or "="
 * are codes the provider parses itself, not SQL.
 */
package com.evvinia.lib.shelfapps;

import static com.evvinia.lib.shelfapps.CatalogueFixture.addItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalogue jobs through ShelfContentProvider, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfProviderTest {

    /**
     * Application context, used to open database files directly and to store a favourite through
     * AppSettings.
     */
    private Context context;
    private ContentResolver cr;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The resolver comes from newCatalogue, which is called before every test, rather than
        // from the context.
        cr = CatalogueFixture.newCatalogue();
    }

    /**
     * Builds the key an item update accepts for a field, from ShelfSql.numberedResultAlias with
     * the second argument 1. For example, field(2) addresses the title, as the update test shows.
     */
    private static String field(int column) {
        return ShelfSql.numberedResultAlias(column, 1);
    }

    /**
     * Inserts a shelf by title and returns the id parsed from the returned uri. A name that
     * differs only in case returns the existing id.
     */
    private long addShelf(String name) {
        ContentValues v = new ContentValues();
        v.put("_title", name);
        return ContentUris.parseId(cr.insert(ShelfContentProvider.shelfUri, v));
    }

    /**
     * Reads one column of every row into a list and closes the cursor, so a query can be passed
     * inline. getColumnIndexOrThrow fails at once if the column is absent.
     */
    private static List<String> strings(Cursor c, String column) {
        List<String> out = new ArrayList<String>();
        int i = c.getColumnIndexOrThrow(column);
        while (c.moveToNext()) out.add(c.getString(i));
        c.close();
        return out;
    }

    /** field id -> value text of an item, from item/# */
    private String detail(long itemId, int column) {
        // item/# yields one row per stored field value of the item, carrying column_id, value_text
        // and lookup_value_text.
        Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId), null, null, null, null);
        String found = null;
        // The loop does not stop at the first match, so the last row for the field wins. The
        // result is null when the field has no row, for example after the item is deleted.
        while (c.moveToNext()) {
            if (c.getInt(c.getColumnIndex("column_id")) != column) continue;
            String text = c.getString(c.getColumnIndex("value_text"));
            // An empty value_text falls back to lookup_value_text, so a field that refers to a
            // lookup value still reads as text.
            found = text.length() > 0 ? text : c.getString(c.getColumnIndex("lookup_value_text"));
        }
        c.close();
        return found;
    }

    @Test
    public void firstStartCreatesTheDatabase() {
        // Opening ShelfDatabase on its default file creates the database. The test expects the
        // version to end at 18, with no error left in the static upgradeResult.
        SQLiteDatabase db = new ShelfDatabase(context).getDatabase();
        assertEquals(18, db.getVersion());
        assertNull(DbUpgrader.upgradeResult.error);
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        List<String> tables = strings(c, "name");
        assertTrue(tables.containsAll(java.util.Arrays.asList("items", "items_data", "lookup_values")));
        // book shelves are seeded with formats
        assertTrue(strings(cr.query(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 13), null, null, null, null), "_title").contains("Paperback"));
    }

    @Test
    public void shelvesAreInsertedWithTheirParentsAndListed() {
        // A path with a slash also creates its parent, so both "Books" and "Books/Sci-Fi" appear
        // among the values of field 1.
        long id = addShelf("Books/Sci-Fi");
        assertTrue(id > 0);
        // The same name in another case returns the same id, so shelf names match without regard
        // to case.
        assertEquals(id, addShelf("books/sci-fi"));
        List<String> paths = strings(cr.query(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 1), null, null, null, null), "_title");
        assertTrue(paths.contains("Books") && paths.contains("Books/Sci-Fi"));
        // The item goes only on the sub-shelf, yet the "Books" row counts it. count_all therefore
        // includes items on sub-shelves.
        addItem("Dune", "Books/Sci-Fi", "9780441013593");
        Cursor c = cr.query(ShelfContentProvider.shelfUri, null, null, null, null);
        int all = -1;
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("shelf")).equals("Books")) all = c.getInt(c.getColumnIndex("count_all"));
        }
        c.close();
        assertEquals(1, all);
    }

    @Test
    public void itemsAreInsertedWithTheirFieldsAndListed() {
        long shelfId = addShelf("Novels");
        // addItem returns the new item's id. Fields 2, 1 and 11 then hold the title, shelf and
        // code that were passed.
        long itemId = addItem("Dune", "Novels", "9780441013593");
        assertEquals("Dune", detail(itemId, 2));
        assertEquals("Novels", detail(itemId, 1));
        assertEquals("9780441013593", detail(itemId, 11));

        // The bare item uri lists items with their _title and the shelf_id of the shelf added
        // above.
        Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        assertEquals("Dune", c.getString(c.getColumnIndex("_title")));
        assertEquals(shelfId, c.getLong(c.getColumnIndex("shelf_id")));
        c.close();

        // a copy (request code 10117) takes the stored fields and the new title
        ContentValues copy = new ContentValues();
        // The request code travels inside the ContentValues. With it, _id names the source item
        // and _title the copy's title, and the insert returns the copy's uri.
        copy.put("DB_CUSTOM_REQUESTCODE", 10117);
        copy.put("_id", itemId);
        copy.put("_title", "Dune Messiah");
        long copyId = ContentUris.parseId(cr.insert(ShelfContentProvider.itemUri, copy));
        assertEquals("Dune Messiah", detail(copyId, 2));
        assertEquals("Novels", detail(copyId, 1));
    }

    @Test
    public void lookupValuesAreCountedListedAddedAndCleared() {
        addItem("Dune", "Novels", "1");
        ContentValues v = new ContentValues();
        v.put("_title", "Space Opera");
        // Inserting at value/<column> adds a free lookup value for that field. values/12 then
        // lists it, and deleting at value/12 removes it.
        Uri added = cr.insert(ContentUris.withAppendedId(ShelfContentProvider.valueUri, 12), v);
        assertEquals(3, added.getPathSegments().size());
        assertTrue(strings(cr.query(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 12), null, null, null, null), "_title").contains("Space Opera"));

        // Querying value/1 gives each shelf value with count_all, the number of items that use it.
        // "Novels" holds the single item added above.
        Cursor counts = cr.query(ContentUris.withAppendedId(ShelfContentProvider.valueUri, 1), null, null, null, null);
        int novels = -1;
        while (counts.moveToNext()) {
            if (counts.getString(counts.getColumnIndex("_title")).equals("Novels")) novels = counts.getInt(counts.getColumnIndex("count_all"));
        }
        counts.close();
        assertEquals(1, novels);

        // Delete at value/12 reports one row removed: the value added above.
        assertEquals(1, cr.delete(ContentUris.withAppendedId(ShelfContentProvider.valueUri, 12), null, null));
        assertFalse(strings(cr.query(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 12), null, null, null, null), "_title").contains("Space Opera"));
        // "?DU" on values/1 is a provider code rather than SQL. Here it removes exactly one row.
        assertEquals(1, cr.delete(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 1), "?DU", null));
    }

    @Test
    public void itemCodesAreFound() {
        long itemId = addItem("Dune", "Novels", "9780441013593");
        // On the codes uri, a selection that starts with "=" matches a leading fragment.
        // "978044101" is the first nine digits of the stored code, and count_all reports one
        // match.
        Cursor c = cr.query(ShelfContentProvider.codesUri, null, "=978044101", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("count_all")));
        c.close();
        // With a segment appended to codesUri, the trailing ten digits of the stored 13-digit code
        // still find the item, and its _id and _title come back.
        c = cr.query(Uri.withAppendedPath(ShelfContentProvider.codesUri, "1"), null, "0441013593", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(itemId, c.getLong(c.getColumnIndex("_id")));
        assertEquals("Dune", c.getString(c.getColumnIndex("_title")));
        c.close();
    }

    @Test
    public void imagesAreDescribed() {
        long itemId = addItem("Dune", "Novels", "1");
        // images/<itemId> describes one image for the item. The OpenableColumns display name
        // begins with the item id.
        Cursor c = cr.query(Uri.withAppendedPath(ShelfContentProvider.imagesUri, "" + itemId), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertTrue(c.getString(c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)).startsWith("" + itemId));
        c.close();
    }

    @Test
    public void searchSuggestionsFindItems() {
        long itemId = addItem("Dune", "Novels", "1");
        addItem("Emma", "Novels", "2");
        // The suggestion uri is built from the authority and SearchManager's suggest path. "dun"
        // matches "Dune" despite the case and leaves out "Emma".
        Uri uri = Uri.parse("content://" + ShelfContentProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/dun");
        Cursor c = cr.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals("Dune", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The suggestion's intent data is the item id as text.
        assertEquals("" + itemId, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        c.close();
    }

    @Test
    public void itemsAndShelvesAreUpdatedAndDeleted() {
        long shelfId = addShelf("Books");
        addShelf("Books/Old");
        long itemId = addItem("Dune", "Books/Old", "1");
        long other = addItem("Emma", "Books", "2");

        ContentValues v = new ContentValues();
        // Updating item/# with field(2) replaces the title. The update reports one row.
        v.put(field(2), "Dune II");
        assertEquals(1, cr.update(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId), v, null, null));
        assertEquals("Dune II", detail(itemId, 2));

        // renaming a shelf renames its sub-shelves too
        v = new ContentValues();
        v.put("_title", "Novels");
        // Renaming "Books" through shelf/# also rewrites "Books/Old" to "Novels/Old", as the moved
        // item's shelf field shows.
        assertEquals(1, cr.update(ContentUris.withAppendedId(ShelfContentProvider.shelfUri, shelfId), v, null, null));
        assertEquals("Novels/Old", detail(itemId, 1));

        assertEquals(1, cr.delete(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId), null, null));
        // An empty selection, rather than a provider code, lists every item.
        List<String> titles = strings(cr.query(ShelfContentProvider.itemUri, null, "", null, null), "_title");
        assertFalse(titles.contains("Dune II"));
        assertTrue(titles.contains("Emma"));

        // deleting a shelf with "delete" also deletes its items
        assertEquals(1, cr.delete(ContentUris.withAppendedId(ShelfContentProvider.shelfUri, shelfId), null, new String[] { "delete" }));
        assertEquals(0, strings(cr.query(ShelfContentProvider.itemUri, null, "", null, null), "_title").size());
        // The other item is gone too: item/# gives it no rows, so detail returns null.
        assertNull(detail(other, 2));
    }

    @Test
    public void anOlderDatabaseIsUpgraded() {
        // Builds a version-10 file by hand with the older three-table layout and two items. Only
        // item 1 gets a title row.
        File file = context.getDatabasePath("old.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, added TEXT DEFAULT '', type_id INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE items_data (_id INTEGER PRIMARY KEY, item_id INTEGER DEFAULT 0, column_id INTEGER DEFAULT 0, column_index INTEGER DEFAULT 1, value_id INTEGER DEFAULT 0, value_numeric INTEGER DEFAULT 0, value_text TEXT DEFAULT '')");
        old.execSQL("CREATE TABLE lookup_values (_id INTEGER PRIMARY KEY, column_id INTEGER DEFAULT 0, value_text TEXT DEFAULT '')");
        old.execSQL("INSERT INTO items (_id, added) VALUES (1, '2020-01-01'), (2, '2020-01-02')");
        old.execSQL("INSERT INTO items_data (item_id, column_id, value_text) VALUES (1, 2, 'Dune')");
        old.setVersion(10);
        old.close();

        // upgradeResult is static, so it is reset before the upgrade; otherwise a value left by an
        // earlier test could be read.
        DbUpgrader.upgradeResult = new OperationResult();
        // Opening through the path constructor upgrades the file from 10 to 18. upgradeResult.code
        // records the version reached.
        ShelfDatabase database = new ShelfDatabase(context, file.getAbsolutePath());
        SQLiteDatabase db = database.getDatabase();
        assertNull(DbUpgrader.upgradeResult.error);
        assertEquals(18, DbUpgrader.upgradeResult.code);
        assertEquals(18, db.getVersion());
        // The version-10 items table has no flags, modified or img_size columns, so this query
        // only succeeds once the upgrade has added them.
        Cursor c = db.rawQuery("SELECT _id, flags, modified, img_size FROM items ORDER BY _id", null);
        assertTrue(c.moveToFirst());
        // Item 1 has a title row, so its flags stay 0.
        assertEquals(0, c.getInt(1));
        assertTrue(c.moveToNext());
        // step 18 flags the item without a title
        assertEquals(1, c.getInt(1));
        // The upgrade fills modified for item 2, which had no such column before.
        assertFalse(c.getString(2).isEmpty());
        c.close();
        // Releases the database opened on old.db.
        database.closeIfNotMain();
    }

    @Test
    public void upgradeStepsRunOnceAndSkipRebuildsOnANewFile() {
        // create(null) gives an in-memory database with no tables.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DbUpgrader.upgradeResult = new OperationResult();
        // Runs every step from 0 to 18 on an empty database. No table named old_% remains
        // afterwards, so no rebuild copy is left behind on a new file.
        DbUpgrader.runUpgrades(db, 0, 18);
        assertNull(DbUpgrader.upgradeResult.error);
        assertEquals(18, DbUpgrader.upgradeResult.code);
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'old_%'", null);
        assertEquals(0, c.getCount());
        c.close();
        // a later timestamp update still gets its own date: the shared statements keep their placeholders
        assertTrue(ShelfSql.updateModifiedStatements[0].contains("{modified}"));
        assertTrue(ShelfSql.markUnlinkedItemsFlagged[0].contains("{modified}"));
        db.close();
    }

    @Test
    public void shelfPathsGetTheirParents() {
        // LookupStore works on lookup values directly, without the provider, and is closed at the
        // end.
        LookupStore store = new LookupStore(context);
        // For field 1, "a/b/c" also creates "a" and "a/b", and returns the id of the full path.
        long id = store.addValueWithParents(1, "a/b/c");
        assertTrue(id > 0);
        assertTrue(store.findValueId("a", 1, false) > 0);
        assertTrue(store.findValueId("a/b", 1, false) > 0);
        // Lookup by path ignores case: "A/B/C" finds the id of "a/b/c".
        assertEquals(id, store.findValueId("A/B/C", 1, false));
        // other fields keep the slash
        store.addValueWithParents(12, "x/y");
        // findValueId returns 0 when no value matches. For field 12 the slash is plain text, so no
        // "x" parent exists.
        assertEquals(0, store.findValueId("x", 12, false));
        store.close();
    }

    @Test
    public void selectionCodesSearchFilterUseFavouritesAndCountTotals() {
        // Dune is on Novels and Emma on Classics. Dune is then marked owned by putting "1" in
        // field 7.
        long novels = addShelf("Novels");
        long dune = addItem("Dune", "Novels", "111");
        addItem("Emma", "Classics", "222");
        ContentValues owned = new ContentValues();
        owned.put(field(7), "1");
        cr.update(ContentUris.withAppendedId(ShelfContentProvider.itemUri, dune), owned, null, null);

        // ?? search, 0 = all search fields
        assertEquals(java.util.Collections.singletonList("Emma"), strings(cr.query(ShelfContentProvider.itemUri, null, "??0", new String[] { "%emm%" }, null), "_title"));
        // ?F field filter: owned (7) set, and not set
        assertEquals(java.util.Collections.singletonList("Dune"), strings(cr.query(ShelfContentProvider.itemUri, null, "?F7", new String[] { "-1" }, null), "_title"));
        // A minus before the field in "?F-7" selects the items whose field 7 is not set, so only
        // Emma is listed.
        assertEquals(java.util.Collections.singletonList("Emma"), strings(cr.query(ShelfContentProvider.itemUri, null, "?F-7", new String[] { "-1" }, null), "_title"));
        // ?:F favourite slot: shelf Novels
        AppSettings.setFavourite(context, 0, 0, novels, "Novels", 0, false, "");
        // "?:F0" applies favourite slot 0, stored just before by setFavourite for the Novels
        // shelf, so only Dune is listed.
        assertEquals(java.util.Collections.singletonList("Dune"), strings(cr.query(ShelfContentProvider.itemUri, null, "?:F0", null, null), "_title"));
        // The same code on the shelf uri limits the counts to the favourite: one item.
        Cursor c = cr.query(ShelfContentProvider.shelfUri, null, "?:F0", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("count_all")));
        c.close();
        // ?:T totals
        c = cr.query(ShelfContentProvider.shelfUri, null, "?:T", null, null);
        // "?:T" gives a totals row. count_all is 2 for both items, and count_owned is 1 for Dune,
        // the item with field 7 set.
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(c.getColumnIndex("count_all")));
        assertEquals(1, c.getInt(c.getColumnIndex("count_owned")));
        c.close();
    }
}
