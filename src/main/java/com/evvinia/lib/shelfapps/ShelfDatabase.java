/*
 * Wraps SQLiteOpenHelper to open the shelf database in one of two ways: as a shared main file
 * whose helper is created once and reused by every instance built from a context alone, or as a
 * separately named file with its own helper. Opening a database through a helper creates or
 * upgrades it with DbUpgrader to schema version 18. upgradeDatabase can rerun the steps on demand
 * and records failures in DbUpgrader.upgradeResult. Static helpers run lists of SQL statements,
 * quote text for SQL and substitute placeholders in statement arrays, and the lock guards creation
 * and closing of the shared helper.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvinia.lib.utility.AppLog;

import java.util.Locale;

public class ShelfDatabase {

    /**
     * Guards mainInstance, so threads constructing the first instance at once still end up sharing
     * one helper.
     */
    private static final Object lock = new Object();
    private static ShelfDbHelper mainInstance;
    private final ShelfDbHelper helper;
    /**
     * Prepended to the main file name in ShelfDbHelper; nothing here changes it.
     */
    private static String dbPathPrefix = "";

    /**
     * The first caller's context creates the shared helper, and contexts passed by later callers
     * are not used.
     */
    public ShelfDatabase(Context context) {
        synchronized (lock) {
            if (mainInstance == null)
                mainInstance = new ShelfDbHelper(context);
            helper = mainInstance;
        }
    }

    /**
     * Each call makes a new helper for the named file that no other instance shares.
     */
    public ShelfDatabase(Context context, String fileName) {
        helper = new ShelfDbHelper(context, fileName);
    }

    public void closeIfNotMain() {
        synchronized (lock) {
            // Closes only helpers opened by file name; the shared main helper stays open.
            if (!helper.isMain && helper != mainInstance) {
                AppLog.verbose("db", "closing database (not main) " + helper.dbName);
                helper.close();
            }
        }
    }

    /**
     * Requires a main instance to have been constructed earlier; the context argument is not used.
     */
    public static void closeMainDatabase(Context context) {
        synchronized (lock) {
            AppLog.verbose("db", "closing main db!");
            mainInstance.close();
        }
    }

    /**
     * Each line of the script is run as one statement, and a null script counts as success.
     */
    public static boolean runSqlScript(SQLiteDatabase db, String script) {
        if (script != null)
            return runSqlStatements(db, script.split("\n"));
        return true;
    }

    /**
     * Runs every non-blank statement even after one fails, logging each error, and returns false
     * if any failed. Null or empty arrays return true.
     */
    public static boolean runSqlStatements(SQLiteDatabase db, String[] stmts) {
        boolean result = true;
        if (stmts != null) {
            for (String stmt : stmts) {
                if (stmt != null && (stmt = stmt.trim()).length() != 0) {
                    try {
                        db.execSQL(stmt);
                    } catch (Exception ex) {
                        AppLog.error("SQL ERROR", ex.getMessage());
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Wraps the text in single quotes and doubles any inner ones, so it's becomes 'it''s'.
     */
    public static String sqlQuote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * Rewrites the array elements in place; no new array is made.
     */
    public static void replaceInAll(String[] stmts, String from, String to) {
        for (int m = 0; m < stmts.length; m++) {
            stmts[m] = stmts[m].replace(from, to);
        }
    }

    public SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * The -1 target makes upgradeDatabase upgrade to 18 from the database's stored version.
     */
    public void upgradeToLatest() {
        upgradeDatabase(-1, -1);
    }

    public void disableJournal() {
        SQLiteDatabase db = getDatabase();
        try {
            db.disableWriteAheadLogging();
        } catch (Exception ignord) {
        }
        try {
            // the PRAGMA runs only when its cursor is stepped
            android.database.Cursor cursor = db.rawQuery("PRAGMA journal_mode = OFF;", null);
            cursor.moveToFirst();
            cursor.close();
        } catch (Exception ignord) {
        }
    }

    public void upgradeDatabase(int oldV, int newV) {
        AppLog.info("INIT", "upgrade db");
        try {
            SQLiteDatabase db = getDatabase();
            // A positive newV runs exactly steps oldV+1 to newV; any other value upgrades to 18.
            if (newV > 0) {
                DbUpgrader.runUpgrades(db, oldV, newV);
            } else {
                DbUpgrader.upgradeToLatest(db);
            }
        } catch (Exception ex) {
            AppLog.error("upgrade db", "error: " + ex.getMessage());
            // An exception from opening or upgrading is recorded with code -1 only if no earlier
            // error is stored.
            if (DbUpgrader.upgradeResult.error == null) {
                DbUpgrader.upgradeResult.error = ex;
                DbUpgrader.upgradeResult.code = -1;
            }
        }
    }

    public static void createDatabase(Context context) {
        AppLog.info("INIT", "create db");
        try {
            ShelfDatabase database = new ShelfDatabase(context);
            // Opening the database is what makes SQLiteOpenHelper call onCreate or onUpgrade.
            database.getDatabase();
        } catch (Exception ex) {
            AppLog.error("create db", "error: " + ex.getMessage());
        }
    }

    private class ShelfDbHelper extends SQLiteOpenHelper {
        public final String dbName;
        public final boolean isMain;

        public ShelfDbHelper(Context context) {
            // Version 18 must match the last step in DbUpgrader, or a fresh file would not be
            // brought fully up to date.
            super(context.getApplicationContext(), dbPathPrefix + "shelf.db", null, 18);
            isMain = true;
            this.dbName = "";
        }

        public ShelfDbHelper(Context context, String fileName) {
            super(context.getApplicationContext(), fileName, null, 18);
            isMain = false;
            this.dbName = fileName;
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            // Read requests are also served by the writable database.
            return getWritableDatabase();
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            return super.getWritableDatabase();
        }

        @Override
        public synchronized void close() {
            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            AppLog.info("db", "create starting database");
            db.setLocale(Locale.getDefault());
            db.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT);\n");
            // Creation runs the steps from 0, so step 1 builds the tables and the migration-only
            // steps are then skipped.
            onUpgrade(db, 0, 18);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLog.info("db", "upgrade starting database");
            DbUpgrader.runUpgrades(db, oldVersion, newVersion);
        }
    }
}
