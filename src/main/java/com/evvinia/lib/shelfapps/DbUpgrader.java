/*
 * Brings the shelf database schema from a stored version up to 18 by running numbered upgrade
 * steps one at a time in ascending order. Each step returns null on success or the exception that
 * stopped it. runUpgrades drives the loop, stops at the first failing step, and writes the version
 * reached and any error into the shared static upgradeResult, which keeps the first error it
 * receives across calls. Steps 3, 11, 13 and 17 are skipped when the same run has just created the
 * tables in step 1. Many steps run ShelfSql statement arrays through
 * ShelfDatabase.runSqlStatements and treat a false result as failure.
 */
package com.evvinia.lib.shelfapps;

import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.DateUtils;

import java.util.Date;

public class DbUpgrader {

    /**
     * Shared by every call. error stays null until a step fails or ShelfDatabase.upgradeDatabase
     * records an exception, and once set it is not overwritten here. code is updated on each run
     * only while error is still null.
     */
    public static OperationResult upgradeResult = new OperationResult();

    /**
     * Target 18 matches the version the database helper is opened with, and the start is whatever
     * version the open database reports.
     */
    public static void upgradeToLatest(SQLiteDatabase db) {
        runUpgrades(db, db.getVersion(), 18);
    }

    /**
     * Runs steps oldVersion+1 through newVersion, because the step equal to oldVersion counts as
     * done. Upgrading 0 to 18 runs steps 1 to 18, and a newVersion not above oldVersion runs
     * nothing and reports oldVersion.
     */
    public static void runUpgrades(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.info("upgrade", "Upgrade dbs from " + oldVersion + " to " + newVersion);
        int result = oldVersion;
        Exception ex = null;
        boolean isNew = false;
        while (result < newVersion) {
            // Incrementing before the switch makes the step numbers start after oldVersion, so
            // case 0 is reached only when oldVersion is negative.
            result += 1;
            AppLog.info("upgrade", "upgrade # " + result);
            switch (result) {
                case 0:
                    ex = upgradeToVersion0(db);
                    break;
                case 1:
                    ex = upgradeToVersion1(db);
                    break;
                case 2:
                    ex = upgradeToVersion2(db);
                    break;
                case 3:
                    if (!isNew)
                        ex = upgradeToVersion3(db);
                    break;
                case 4:
                    ex = upgradeToVersion4(db);
                    break;
                case 5:
                    ex = upgradeToVersion5(db);
                    break;
                case 6:
                    ex = upgradeToVersion6(db);
                    break;
                case 7:
                    ex = upgradeToVersion7(db);
                    break;
                case 8:
                    ex = upgradeToVersion8(db);
                    break;
                case 9:
                    ex = upgradeToVersion9(db);
                    break;
                case 10:
                    ex = upgradeToVersion10(db);
                    break;
                case 11:
                    if (!isNew)
                        ex = upgradeToVersion11(db);
                    break;
                case 12:
                    ex = upgradeToVersion12(db);
                    break;
                case 13:
                    if (!isNew)
                        ex = upgradeToVersion13(db);
                    break;
                case 14:
                    ex = upgradeToVersion14(db);
                    break;
                case 15:
                    ex = upgradeToVersion15(db);
                    break;
                case 16:
                    ex = upgradeToVersion16(db);
                    break;
                case 17:
                    if (!isNew)
                        ex = upgradeToVersion17(db);
                    break;
                case 18:
                    ex = upgradeToVersion18(db);
                    break;
                // Numbers above 18 have no step, yet the loop still counts up to newVersion, so
                // asking for 20 from 18 reports 20.
                default:
                    break;
            }
            // On failure result stays at the failed step's number, so a failure in step 5 leaves
            // result at 5 and later steps don't run.
            if (ex != null) {
                break;
            }
            // a freshly created database skips the migration-only steps
            if (result == 1)
                isNew = true;
        }
        AppLog.info("upgrade", "upgraded to version " + result);
        // Only the first error is kept. If an earlier call already stored one, neither error nor
        // code changes; otherwise a clean run stores a null error and the version reached.
        if (upgradeResult.error == null) {
            upgradeResult.error = ex;
            upgradeResult.code = result;
        }
    }

    /**
     * Probes for a column by compiling a query that names it. Any exception, whether from a
     * missing column, a missing table or anything else, yields false, and the cursor is closed
     * without being read.
     */
    private static boolean hasColumn(SQLiteDatabase db, String probe) {
        try {
            db.rawQuery(probe, null).close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Step 0 and steps 7, 8, 10 and 14 change nothing but still count, so the version advances
     * past them.
     */
    private static Exception upgradeToVersion0(SQLiteDatabase db) {
        return null;
    }

    /**
     * Creates the three core tables, runs emptyStatements, then seeds lookup values chosen by
     * PreferenceStore.shelfType. Types 1 to 5 each pick one seed array, and any other type seeds
     * nothing. The boolean results aren't checked, so only an exception thrown out of these calls
     * fails this step.
     */
    private static Exception upgradeToVersion1(SQLiteDatabase db) {
        String[] stmts;
        try {
            ShelfDatabase.runSqlStatements(db, ShelfSql.createItemsTable);
            ShelfDatabase.runSqlStatements(db, ShelfSql.createItemsDataTable);
            ShelfDatabase.runSqlStatements(db, ShelfSql.createLookupValuesTable);
            ShelfDatabase.runSqlStatements(db, ShelfSql.emptyStatements);
            if (PreferenceStore.shelfType == 1)
                stmts = ShelfSql.seedBookLookups;
            else if (PreferenceStore.shelfType == 2)
                stmts = ShelfSql.seedMovieLookups;
            else if (PreferenceStore.shelfType == 4)
                stmts = ShelfSql.seedComicLookups;
            else if (PreferenceStore.shelfType == 3)
                stmts = ShelfSql.seedMediaTypeLookups;
            else if (PreferenceStore.shelfType == 5)
                stmts = ShelfSql.seedGameLookups;
            else stmts = null;
            if (stmts != null && stmts.length > 0)
                ShelfDatabase.runSqlStatements(db, stmts);
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    private static Exception upgradeToVersion2(SQLiteDatabase db) {
        try {
            // The result of runSqlStatements isn't checked here, so a failing statement still lets
            // the upgrade go on to step 3.
            ShelfDatabase.runSqlStatements(db, ShelfSql.migrateShelfValues);
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    private static Exception upgradeToVersion3(SQLiteDatabase db) {
        try {
            // Builds the replacement tables first and drops the old ones only if every create
            // statement succeeded, so the old tables are not dropped before their replacements
            // exist. If either phase reports a failure, restoreOldTables runs and the step fails;
            // the restore's own result is ignored.
            boolean ok = ShelfDatabase.runSqlStatements(db, ShelfSql.createReplacementTables);
            if (ok) ok = ShelfDatabase.runSqlStatements(db, ShelfSql.dropOldTables);
            if (!ok) {
                ShelfDatabase.runSqlStatements(db, ShelfSql.restoreOldTables);
                return new Exception("Upgrade (3) failed");
            }
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    private static Exception upgradeToVersion4(SQLiteDatabase db) {
        try {
            // The drop result is ignored, so a failing drop doesn't fail the step; only the create
            // must fully succeed. Steps 9, 12 and 15 follow the same drop-then-create pattern.
            ShelfDatabase.runSqlStatements(db, ShelfSql.dropIndexes);
            if (!ShelfDatabase.runSqlStatements(db, ShelfSql.createIndexes))
                return new Exception("Upgrade (4) failed");
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    private static Exception upgradeToVersion5(SQLiteDatabase db) {
        try {
            // The backfill must succeed in full; any failed statement fails step 5 and stops the
            // run.
            if (!ShelfDatabase.runSqlStatements(db, ShelfSql.backfillItemIdValues))
                return new Exception("Upgrade (5) failed");
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    private static Exception upgradeToVersion6(SQLiteDatabase db) {
        try {
            // Passes 0L to ItemStore.updateTimestamps on the database being upgraded; only an
            // exception fails this step.
            ItemStore.updateTimestamps(0L, db);
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    private static Exception upgradeToVersion7(SQLiteDatabase db) {
        return null;
    }

    private static Exception upgradeToVersion8(SQLiteDatabase db) {
        return null;
    }

    private static Exception upgradeToVersion9(SQLiteDatabase db) {
        try {
            ShelfDatabase.runSqlStatements(db, ShelfSql.dropValueIndex);
            if (!ShelfDatabase.runSqlStatements(db, ShelfSql.createValueIndex))
                return new Exception("Upgrade (9) failed");
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    private static Exception upgradeToVersion10(SQLiteDatabase db) {
        return null;
    }

    private static Exception upgradeToVersion11(SQLiteDatabase db) {
        boolean hasField ;
        try {
            // The probe fails to compile when the column is absent, and the column is then added.
            hasField = hasColumn(db, "SELECT modified FROM items LIMIT 1;");
        } catch (Exception ex) { return ex; }
        // With the column already present nothing runs and the step succeeds, so repeating the
        // step on an upgraded database is harmless.
        try {
            if (!hasField && !ShelfDatabase.runSqlStatements(db, ShelfSql.addItemsModifiedColumn))
                return new Exception("Upgrade (11) failed");
        } catch (Exception ex) { return ex; }
        return null;
    }

    private static Exception upgradeToVersion12(SQLiteDatabase db) {
        try {
            ShelfDatabase.runSqlStatements(db, ShelfSql.dropModifiedIndex);
            if (!ShelfDatabase.runSqlStatements(db, ShelfSql.createModifiedIndex))
                return new Exception("Upgrade (12) failed");
        } catch (Exception ex) { return ex; }
        return null;
    }

    private static Exception upgradeToVersion13(SQLiteDatabase db) {
        boolean hasField;
        try {
            hasField = hasColumn(db, "SELECT flags FROM items LIMIT 1;");
        } catch (Exception ex) { return ex; }
        // The flags column is added and then initialised only when the probe found it missing. The
        // two phases fail with different messages, so the one that broke can be told apart.
        if (!hasField) {
            try {
                if (!ShelfDatabase.runSqlStatements(db, ShelfSql.addItemsFlagsColumn))
                    return new Exception("Upgrade (13) failed - add");
                if (!ShelfDatabase.runSqlStatements(db, ShelfSql.initFlagsDefault))
                    return new Exception("Upgrade (13) failed - update");
            } catch (Exception ex) { return ex; }
        }
        return null;
    }

    private static Exception upgradeToVersion14(SQLiteDatabase db) {
        return null;
    }

    private static Exception upgradeToVersion15(SQLiteDatabase db) {
        try {
            ShelfDatabase.runSqlStatements(db, ShelfSql.dropFlagsIndexes);
            if (!ShelfDatabase.runSqlStatements(db, ShelfSql.createFlagsIndexes))
                return new Exception("Upgrade (15) failed");
        } catch (Exception ex) { return ex; }
        return null;
    }

    private static Exception upgradeToVersion16(SQLiteDatabase db) {
        try {
            // Orphan deletion must succeed in full, or step 16 fails.
            if (!ShelfDatabase.runSqlStatements(db, ShelfSql.deleteOrphanRows))
                return new Exception("Upgrade (16) failed");
        } catch (Exception ex) { return ex; }
        return null;
    }

    private static Exception upgradeToVersion17(SQLiteDatabase db) {
        boolean hasField;
        try {
            // Only img_modified is probed; if it exists, the whole of addItemsImageColumns is
            // skipped.
            hasField = hasColumn(db, "SELECT img_modified FROM items LIMIT 1;");
        } catch (Exception ex) { return ex; }
        try {
            if (!hasField && !ShelfDatabase.runSqlStatements(db, ShelfSql.addItemsImageColumns))
                return new Exception("Upgrade (17) failed");
        } catch (Exception ex) { return ex; }
        return null;
    }

    private static Exception upgradeToVersion18(SQLiteDatabase db) {
        try {
            // replaceInAll rewrites the array it gets, so it works on a copy of the shared one.
            String[] stmts = ShelfSql.markUnlinkedItemsFlagged.clone();
            // The current time is formatted once, and the same text replaces every {modified} in
            // the copied statements.
            ShelfDatabase.replaceInAll(stmts, "{modified}", DateUtils.formatTimestampText(DateUtils.DATE_TIME_FORMAT.format(new Date())));
            if (!ShelfDatabase.runSqlStatements(db, stmts))
                return new Exception("Upgrade (18) failed");
        } catch (Exception ex) { return ex; }
        return null;
    }
}
