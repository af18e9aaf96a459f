/*
 * One static entry hands the context to ShelfDatabase.createDatabase; the private constructor
 * stops instances.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

/**
 * Makes the catalogue database ready before the settings read from it.
 */
public final class DataSetup {

    /** creates shelf.db, or upgrades it, once the shelf type is known */
    public static void initialize(Context context) {
        ShelfDatabase.createDatabase(context);
    }

    private DataSetup() {
    }
}
