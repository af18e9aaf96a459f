/*
 * Wraps a ShelfDatabase and builds item queries, shelf summaries and shelf-assignment scripts on
 * it. queryItems picks a query template from a selection code and fills its {join} and {where}
 * placeholders one filter at a time; cleanSql then removes whatever placeholders are left.
 * setShelfItems can first run a snapshot script, then passes the shelf value to a LookupStore.
 * Either constructor sets the database field and close clears it, so every other method expects
 * close not to have been called yet.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.DateUtils;

import java.util.Date;

public class ItemRepository
{

	/**
	 * Null only after close; the query methods use it without checking.
	 */
	private ShelfDatabase database = null;

	/**
	 * Opens the default database; the two-argument constructor does the same when dbName is null.
	 */
	public ItemRepository(Context context)
	{
		database = new ShelfDatabase(context);
	}

	public void close()
	{
		// A second call does nothing, because the field is set to null after the first.
		if (database != null)
		{
			database.closeIfNotMain();
			database = null;
		}
	}

	public long countItems()
	{
		// Returns -1 when rawQuery gives no cursor or any exception is thrown, 0 when the cursor
		// has no row, and otherwise the count of _id values in items.
		SQLiteDatabase db = database.getWritableDb();
		try
		{
			Cursor cursor = db.rawQuery("SELECT COUNT(_id) FROM items;", null);
			if (cursor == null) return -1;
			if (cursor.moveToFirst())
			{
				long value = cursor.getLong(0);
				cursor.close();
				return value;
			} else
			{
				cursor.close();
				return 0;
			}
		} catch (Exception e)
		{
			return -1L;
		}

	}

	public ShelfDatabase getDatabase()
	{
		return database;
	}

	public void setupDatabase()
	{
		// Rebuilds the schema from nothing, so existing tables and their data are lost.
		// Write-ahead logging is turned off first, all tables are dropped, and then the upgrade
		// steps from version 0 through 18 recreate them.
		SQLiteDatabase db = database.getDatabase();
		db.disableWriteAheadLogging();
		ShelfDatabase.runSqlStatements(db, ShelfSql.dropAllTables);

		// create tables and so forth
		DbUpgrader.runUpgrades(db, 0, 18);
	}

	public void applyDefaults()
	{
		SQLiteDatabase db = database.getDatabase();

		ShelfDatabase.runSqlStatements(db, ShelfSql.vacuumStatements);
	}

	public ItemRepository(Context context, String dbName)
	{
		if (dbName == null)
			database = new ShelfDatabase(context);
		else
			database = new ShelfDatabase(context, dbName);
	}

	/**
	 * "?:T" returns itemCountsQuery unfiltered, "?:F<n>" filters that query by favourite slot n,
	 * and anything else returns the shelf summary. A null selection is treated as empty and so
	 * also gets the summary. selectionArgs is not read, and the caller must close the returned
	 * cursor.
	 */
	public Cursor queryItems(String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = database.getWritableDb();
		if (selection == null) selection = "";
		if (selection.equalsIgnoreCase("?:T"))
		{// all items with any shelf
			String sql = ShelfSql.itemCountsQuery.trim();
			Cursor cursor = db.rawQuery(cleanSql(sql), null);
			return cursor;
		} else if (selection.startsWith("?:F"))
		{
			// "?:F3" parses to slot 3; a suffix that is not an integer throws
			// NumberFormatException.
			int slot = Integer.parseInt(selection.substring(3));
			// The first filter clause added opens the WHERE; once the shelf filter is in, later
			// clauses join with "and " instead.
			String and = "where ";
			ItemState2 itemState = AppSettings.getFavouriteSlot(slot);
			String sql = ShelfSql.itemCountsQuery.trim();
			String[] sqlValues = null;
			if (itemState.count == 3)
			{// full-text item search
				String cond = "where "
						+ ItemStore.buildSearchClause(itemState.name);
				sql = sql
						.replace("{where}", cond)
						.replace("{table}", "src")
						.replace("{join}", "")
						.replace("{and}", "")
						.replace("{limit}", "")
						.replace("{searchcolumns}",
								AppSettings.getVisibleColumnIds());
				// These fill the search clause's parameters in order: the name wrapped in % twice,
				// then the name as is.
				sqlValues = new String[]
				{ "%" + itemState.name + "%", "%" + itemState.name + "%",
						"" + itemState.name };
			} else
			{
				if (itemState.lastModified >= 0
						&& itemState.flags != -2147483647)
				{// filter by select value, if any
					// Each replacement keeps a trailing " {join}" or " {where}" so later filters
					// can add more joins and conditions. The last replace puts lastModified, as
					// text, in place of every "?" in the query at that point. For example,
					// lastModified 5 gives "IFNULL(lv_shelf.value_id,0) = 5".
					sql = sql
							.replace(
									"{join}",
									ShelfSql
											.leftJoinItemsData("lv_shelf",
													"src",
													"1",
													"0")
											+ " {join}").replace(
									"{where}",
									"where" + " "
											+ " IFNULL(lv_shelf.value_id,0)"
											+ " = ?" + " {where} ").replace(
									"?",
									"" + itemState.lastModified);
					and = "and ";
				}
			}
			if (itemState.count == 2)
			{// extra selected column
				// Here flags holds the selected column id; 0 and -2147483647 add no column filter.
				int columnId = itemState.flags;
				if (columnId != 0 && columnId != -2147483647)
				{// if selected column
					ItemState column = AppSettings.getColumn(columnId);
					if (column.kind == 3)
					{// flag value = 1|0
						// A negative flags value compares the flag with 0, anything else with 1.
						// For example, flags -12 keeps items whose flag is 0 or missing.
						sql = sql
								.replace(
										"{join}",
										ShelfSql.leftJoinItemsData(
												"lv_filter",
												"src",
												""
														+ column.power,
												"1")
												+ " {join}")
								.replace(
										"{where}",
										and
												+ " IFNULL(lv_filter.value_numeric,0)"
												+ " = ?" + " {where} ")
								.replace("?",
										itemState.flags < 0 ? "0" : "" + 1);
						if (column.power == 8 && AppSettings.viewedNotOwned)
						{// viewed or not, the list shows owned items only (lv_owned is joined by the counts)
							sql = sql
									.replace(
											"{where}",
											"and IFNULL(lv_owned.value_numeric,0)"
													+ " = CAST(? AS NUMERIC)" + " {where} ");
							sqlValues = new String[]
							{ "1" };
						}
					} else
					{
						int columnKind = column.mode;
						if (columnKind == 2)
						{// filter by numeric value
							// Binds the name as a number, and an empty name counts as 0.
							sql = sql
									.replace(
											"{join}",
											ShelfSql.leftJoinItemsData(
													"lv_filter",
													"src",
													""
															+ column.power,
													"1")
													+ " {join}")
									.replace(
											"{where}",
											and
													+ " IFNULL(lv_filter.value_numeric,0)"
													+ " = CAST(? AS NUMERIC)" + " {where} ");
							sqlValues = new String[]
							{ itemState.name.length() == 0 ? "0"
									: itemState.name };
						} else if (columnKind == 1)
						{// filter by value from dictionary
							if (itemState.name.length() == 0)
							{
								// With an empty name the filter matches items whose text is empty
								// or missing; column power 21 gets no filter at all.
								if (column.power != 21)
									sql = sql
										.replace(
												"{join}",
												ShelfSql
														.leftJoinLookupValues(
																"lv_filter",
																"d_filter",
																"src",
																""
																		+ column.power,
																"")
														+ " {join}")
										.replace(
												"{where}",
												and
														+ " IFNULL(lv_filter.value_text,'')"
														+ " ='?'" + " {where} ")
										.replace("?", "");
							} else
							{
								// A non-empty name is matched as a substring with LIKE, with
								// single quotes doubled, so "it's" becomes "it''s" inside the
								// literal.
								sql = sql
										.replace(
												"{join}",
												ShelfSql
														.leftJoinLookupValues(
																"lv_filter",
																"d_filter",
																"src",
																""
																		+ column.power,
																"")
														+ " {join}")
										.replace(
												"{where}",
												and
														+ " IFNULL(lv_filter.value_text,'')"
														+ " LIKE '%?%'"
														+ " {where} ").replace(
												"?", "" + itemState.name.replace("'", "''"));
							}
						} else
						{// filter by value, if specified
							// Plain item values follow the same rule as the dictionary case: an
							// empty name matches empty text, and otherwise a LIKE substring match
							// is used.
							if (itemState.name.length() == 0)
								sql = sql
										.replace(
												"{join}",
												ShelfSql
														.leftJoinItemsData(
																"lv_filter",
																"src",
																""
																		+ column.power,
																"")
														+ " {join}")
										.replace(
												"{where}",
												and
														+ " IFNULL(lv_filter.value_text,'')"
														+ " = '?'" + " {where} ")
										.replace("?", "");
							else
								sql = sql
										.replace(
												"{join}",
												ShelfSql
														.leftJoinItemsData(
																"lv_filter",
																"src",
																""
																		+ column.power,
																"")
														+ " {join}")
										.replace(
												"{where}",
												and
														+ " IFNULL(lv_filter.value_text,'')"
														+ " LIKE '%?%'"
														+ " {where} ").replace(
												"?", "" + itemState.name.replace("'", "''"));
						}

					}

				}
			}

			// Drops the last open {where} placeholder; cleanSql then removes the remaining {join}.
			sql = sql.replace("{where}", "");
			Cursor cursor = db.rawQuery(cleanSql(sql), sqlValues);
			return cursor;
		}

		{// shelf summary
			// With hideUnshelved, the HAVING clause keeps only groups that have at least one item
			// or a non-zero v._id, and {hideunshelved} becomes "0". Otherwise there is no HAVING
			// clause and it becomes "1".
			String shelfSql = ShelfSql.shelfSummaryQuery.trim().replace(
					"{having}",
					(AppSettings.hideUnshelved ? " HAVING"
							+ " ( COUNT(src._id) > 0"
							+ " OR IFNULL(v._id,0) != 0" + " ) " : "").trim())
					.replace("{hideunshelved}", AppSettings.hideUnshelved ? "0"
							: "1");
			Cursor cursor = db.rawQuery(shelfSql, null);
			return cursor;
		}
	}

	/**
	 * Removes {join}, turns "{where} AND" into "WHERE" and drops any other {where}, then replaces
	 * a leading AND with a space. The AND match is case-sensitive. Example: "FROM t {join} {where}
	 * AND a = 1" becomes "FROM t  WHERE a = 1".
	 */
	public static String cleanSql(String sql)
	{
		return sql.replace("{join}", "").replaceAll("\\{where\\}\\s*AND", "WHERE")
				.replace("{where}", "").replaceAll("^\\s*AND\\s*", " ");
	}

	/**
	 * With snapshot set, one script first sets flags = 1 and modified = now on every item of the
	 * shelf and deletes all their items_data rows; shelfId 0 means items with no shelf value. A
	 * failed script returns 0. For shelfId 0 the method then returns 1; for any other shelf it
	 * returns the result of reassignValueTo.
	 */
	public long setShelfItems(long shelfId, LookupStore store, boolean snapshot)
	{
		long result = -1;
		String modified;
		if (snapshot)
		{// clear all and save selected
			modified = DateUtils.DATE_TIME_FORMAT.format(new Date());
			SQLiteDatabase db = database.getDatabase();
			// The UPDATE must run before the DELETE, because both subqueries find the items
			// through the shelf row in items_data, and the DELETE removes that row.
			String sql = " BEGIN TRANSACTION\n"
					+ " UPDATE items SET flags = 1 , modified = '{modified}' " + " WHERE _id in ("
					+ "   SELECT DISTINCT item_id" + "   FROM items_data data"
					+ "   WHERE data.column_id = 1"
					+ "   AND data.value_id = {shelfid}" + "  ) \n DELETE FROM "
					+ "items_data" + " WHERE item_id in (" + "   SELECT DISTINCT item_id" + "   FROM items_data data" + "   WHERE data.column_id = 1"
					+ "   AND data.value_id = {shelfid}" + "  ) \n COMMIT\n";
			if (shelfId == 0)
			{// all unlinked items
				// These items have no shelf row at column index 1, so deleting their data first
				// still leaves the UPDATE's subquery matching them.
				sql = " BEGIN TRANSACTION\n DELETE FROM items_data WHERE item_id in ("
						+ "   SELECT DISTINCT srchvFI._id"
						+ "   FROM items srchvFI"
						+ "   LEFT JOIN items_data srchvS"
						+ "   ON srchvS.item_id = srchvFI._id"
						+ "   AND srchvS.column_id = 1" + "   AND srchvS.column_index = 1"
						+ "   WHERE IFNULL(srchvS.value_id,0) = 0"
						+ "  ) \n UPDATE items SET flags = 1 , modified = '{modified}' "
						+ " WHERE _id in ("
						+ "   SELECT DISTINCT srchvFI._id"
						+ "   FROM items srchvFI"
						+ "   LEFT JOIN items_data srchvS"
						+ "   ON srchvS.item_id = srchvFI._id"
						+ "   AND srchvS.column_id = 1" + "   AND srchvS.column_index = 1"
						+ "   WHERE IFNULL(srchvS.value_id,0) = 0"
						+ "  ) \n COMMIT\n";
			}// end extract shelf

			if (!ShelfDatabase.runSqlScript(
					db,
					sql.replace("{shelfid}", "" + shelfId)
							.replace("{modified}", modified).trim()))
			{
				// The script failed partway, so a transaction still open is rolled back and 0
				// returned.
				if (db.inTransaction()) db.execSQL("ROLLBACK");
				return 0;
			}
		}// end clear current shelf
		if (shelfId == 0)
		{
			result = 1;
		} else
		{
			result = store.reassignValueTo(1, shelfId, -1);
		}

		return result;
	}

	public long countByName(String name, LookupStore store)
	{
		// Passes column id 1 and the name to the store and returns its result unchanged.
		return store.addValueWithParents(1, name);
	}

	public long setItemValue(long itemId, String value, LookupStore store, boolean replace)
	{
		// Delegates to the store for column 1 and passes replace through.
		return store.updateValue(1, itemId, value, replace);
	}

}
