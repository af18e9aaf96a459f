/*
 * Opens a ShelfDatabase, upgraded to the latest schema unless noUpgrade is set. It offers table
 * helpers that work on a caller-given SQLiteDatabase: read a table, delete its rows, count them,
 * and copy rows from a cursor in batched transactions. updateLegacyData runs fixed groups of
 * data-repair statements.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.DateUtils;

import java.util.Date;

public class TableHelper
{
	private ShelfDatabase database = null;

	public TableHelper(Context context, String dbName)
	{
		// This form always upgrades the database when it opens it.
		this(context, dbName, false);
	}

	public void close()
	{
		if (database != null)
		{
			database.closeIfNotMain();
			database = null;
		}
	}

	public ShelfDatabase getDatabase()
	{
		return database;
	}

	public TableHelper(Context context, String dbName, boolean noUpgrade)
	{
		if (dbName == null)
			database = new ShelfDatabase(context);
		else
			database = new ShelfDatabase(context, dbName);
		if (!noUpgrade) database.upgradeToLatest();
	}

	public Cursor queryTable(String tableName, SQLiteDatabase db)
	{
		String result = null;
		try
		{
			// Errors are logged and null is returned; a returned cursor is the caller's to close.
			return db.query(tableName, null, null, null, null, null, null);
		} catch (Exception e)
		{
			AppLog.error("GET TABLE DATA", "error: " + e.getMessage());
		}
		AppLog.verbose("GET TABLE DATA", "return " + result);
		return null;
	}

	public void clearTable(String tableName, SQLiteDatabase db)
	{
		try
		{
			// Errors are only logged, and the verbose log line runs in every case.
			db.delete(tableName, null, null);
		} catch (Exception e)
		{
			AppLog.error("DELETE TABLE DATA", "error: " + e.getMessage());
		}
		AppLog.verbose("DELETE TABLE DATA", "return " + null);
	}

	public long countRows(String tableName, SQLiteDatabase db)
	{
		Cursor cursor = null;
		try
		{
			// Exceptions propagate, but the cursor is closed either way. Returns 0 when the
			// count_all column or the row is missing.
			cursor = db.rawQuery("SELECT COUNT(_id) AS count_all" + " FROM "
					+ tableName + "", null);
			int index = cursor.getColumnIndex("count_all");
			if (index < 0) return 0;
			if (cursor.moveToFirst()) return cursor.getLong(index);
			return 0;
		} finally
		{
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Copies every row of fromCursor into tableName, with all values as strings. count is the
	 * number of rows inserted before the current cursor position, so progress is reported every 10
	 * rows and a commit falls after every txSize rows. txSize must be positive, because count % 0
	 * throws ArithmeticException. Example: with txSize 100, commits come after rows 100, 200 and
	 * so on, and the remainder goes in the final transaction.
	 */
	public void insertRows(String tableName, Cursor fromCursor,
			SQLiteDatabase db, ActionRequest actionRequest, int txSize)
	{
		db.beginTransaction();
		ContentValues values = new ContentValues();
		long count = 0;
		actionRequest.step = (int) 10;
		try
		{

			if (fromCursor.moveToFirst())
			{
				String[] columns = fromCursor.getColumnNames();
				int x;
				while (true)
				{
					values.clear();
					for (x = 0; x < columns.length; x++)
					{
						values.put(columns[x], fromCursor.getString(x));
					}
					db.insert(tableName, null, values);
					if (!fromCursor.moveToNext()) break;
					count++;
					if (actionRequest != null && count % 10 == 0)
					{
						actionRequest.reportProgress();
					}
					//transaction limit
					if (count % txSize == 0 && db.inTransaction())
					{
						db.setTransactionSuccessful();
						db.endTransaction();
						db.beginTransaction();
					}

				}
			}
			// Marks the last batch successful; the finally block ends it, so an exception rolls
			// back only the batch not yet committed.
			if (db.inTransaction()) db.setTransactionSuccessful();
		} finally
		{
			if (db.inTransaction()) db.endTransaction();
		}

	}

	/**
	 * Runs four statement groups in order; a failed group is only logged, and the later groups
	 * still run.
	 */
	public static void updateLegacyData(SQLiteDatabase db)
	{
		String modified = DateUtils.DATE_TIME_FORMAT.format(new Date());
		if (!ShelfDatabase.runSqlStatements(db,
				ShelfSql.initFlagsDefault))
			AppLog.verbose("database", "update data 13 failed");

		if (!ShelfDatabase.runSqlStatements(db,
				ShelfSql.backfillItemIdValues))
			AppLog.verbose("database", "update data 5 failed");

		if (!ShelfDatabase.runSqlStatements(db,
				ShelfSql.deleteOrphanRows))
			AppLog.verbose("database", "update data 16 failed");

		{
			// Cloning keeps the placeholder in the shared ShelfSql array intact for later calls.
			String[] statements = ShelfSql.markUnlinkedItemsFlagged.clone();

			// A copy of the shared statements has {modified} replaced before running.
			ShelfDatabase.replaceInAll(statements,
					"{modified}", DateUtils.formatTimestampText(modified));

			if (!ShelfDatabase.runSqlStatements(db,
					statements))
				AppLog.verbose("database", "update data 18 failed");
		}
	}
}
