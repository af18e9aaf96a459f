package com.evvinia.lib.shelfapps;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import com.evvinia.lib.centraldata.PreferenceStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A new catalogue behind the app's own provider for each test, and items made through it. */
final class CatalogueFixture {

    private CatalogueFixture() {
    }

    /** Registers the provider over a new catalogue: the database helper is shared by the process. */
    static ContentResolver newCatalogue() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.setShelfType(1);
        Robolectric.setupContentProvider(ShelfContentProvider.class, app.getPackageName().toLowerCase() + ".provider");
        new ItemRepository(app).setupDatabase();
        return app.getContentResolver();
    }

    /** Adds an item through the provider; a null shelf or code is left out. */
    static long addItem(String title, String shelf, String code) {
        ContentValues v = new ContentValues();
        v.put(ShelfSql.numberedResultAlias(2, 1), title);
        if (shelf != null) v.put(ShelfSql.numberedResultAlias(1, 1), shelf);
        if (code != null) v.put(ShelfSql.numberedResultAlias(11, 1), code);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        return ContentUris.parseId(cr.insert(ShelfContentProvider.itemUri, v));
    }

    static long shelfId(String name) {
        return LookupStore.findValueIdIn(RuntimeEnvironment.getApplication(), name, 1, true);
    }
}
