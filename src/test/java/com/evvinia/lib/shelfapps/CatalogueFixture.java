/*
 * Gives each test a new catalogue behind the app's own content provider, then adds and reads items
 * only through that provider's item URIs, so inserts and queries take the same path the app uses.
 * A test calls newCatalogue first, then addItem, and reads results back with itemId, titles and
 * field. waitFor idles the main looper while background work finishes, and fails the test with a
 * named message if the time runs out.
 */
package com.evvinia.lib.shelfapps;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.evvinia.lib.centraldata.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** A new catalogue behind the app's own provider for each test, and items made through it. */
final class CatalogueFixture {

    /**
     * The class has only static helpers and is never instantiated.
     */
    private CatalogueFixture() {
    }

    /** Registers the provider over a new catalogue: the database helper is shared by the process. */
    static ContentResolver newCatalogue() {
        Application app = RuntimeEnvironment.getApplication();
        // The shelf type is set before the provider is registered and the database is set up.
        PreferenceStore.setShelfType(1);
        // The provider authority is the package name, lower-cased, followed by ".provider".
        Robolectric.setupContentProvider(ShelfContentProvider.class, app.getPackageName().toLowerCase() + ".provider");
        new ItemRepository(app).setupDatabase();
        return app.getContentResolver();
    }

    /** Adds an item through the provider; a null shelf or code is left out. */
    static long addItem(String title, String shelf, String code) {
        ContentValues v = new ContentValues();
        // Each value goes under the result alias for its column at index 1: column 2 holds the
        // title, column 1 the shelf and column 11 the code.
        v.put(ShelfSql.numberedResultAlias(2, 1), title);
        if (shelf != null) v.put(ShelfSql.numberedResultAlias(1, 1), shelf);
        if (code != null) v.put(ShelfSql.numberedResultAlias(11, 1), code);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The new item's id is parsed from the URI that insert returns.
        return ContentUris.parseId(cr.insert(ShelfContentProvider.itemUri, v));
    }

    static long shelfId(String name) {
        // Column 1 is the same column that addItem fills with the shelf name.
        return LookupStore.findValueIdIn(RuntimeEnvironment.getApplication(), name, 1, true);
    }

    /** The id of the item with this title, 0 for none. */
    static long itemId(String title) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ShelfContentProvider.itemUri, null, null, null, null);
        long id = 0;
        while (c.moveToNext())
            if (title.equals(c.getString(c.getColumnIndex("_title")))) id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        return id;
    }

    /** The titles of all items. */
    static List<String> titles() {
        List<String> out = new ArrayList<String>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ShelfContentProvider.itemUri, null, null, null, null);
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("_title")));
        c.close();
        return out;
    }

    /** The first value of an item's field from item/#, "" for none; yes/no and number fields as numbers. */
    static String field(long itemId, int column) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId), null, null, null, null);
        String found = "";
        while (c.moveToNext()) {
            // Only the row for the requested column at value index 1 is used; when several rows
            // match, the last one wins.
            if (c.getInt(c.getColumnIndex("column_id")) != column || c.getInt(c.getColumnIndex("column_index")) != 1) continue;
            ItemState state = AppSettings.getColumn(column);
            String text = c.getString(c.getColumnIndex("value_text"));
            // Kind 3 or mode 2 reads value_numeric; otherwise value_text is used, falling back to
            // lookup_value_text when the text is null or empty.
            found = state.kind == 3 || state.mode == 2 ? c.getString(c.getColumnIndex("value_numeric"))
                    : text != null && text.length() > 0 ? text : c.getString(c.getColumnIndex("lookup_value_text"));
        }
        c.close();
        return found == null ? "" : found;
    }

    /** Runs the main looper until the condition holds: loads, backups, syncs and links run on their own threads. */
    static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception {
        // Multiplying by 1000L keeps the millisecond deadline from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        // After the deadline, one last idle and check still count work that finished during the
        // final sleep.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out waiting for " + what, condition.call());
    }
}
