/*
 * Stores catalogue items as one row in items plus one items_data row per column and index, with
 * lookup-kind values held as ids into lookup_values that LookupStore manages. Read methods fill
 * SQL templates by replacing {placeholders} with text and return raw Cursors, which the caller
 * must close, or null after logging an error. queryItemList is the central query: it builds a
 * select list and one LEFT JOIN per referenced column from the AppSettings layout, then decodes a
 * prefixed where string into a filter. Writes go through saveItem, which creates or touches the
 * items row, writes each configured column with saveColumnValues, then refreshes timestamps. The
 * store owns its ShelfDatabase and LookupStore until close() releases them, so no instance method
 * may be called after close().
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Item table store
 * 
 */
public class ItemStore {

	/**
	 * Owned helper shared with lookupStore; close() sets it to null, and every instance method
	 * dereferences it.
	 */
	private ShelfDatabase dbHelper = null;
	/**
	 * Built on the same dbHelper. saveItem, updateItemField and loadItemValues reach the database
	 * through its helper, and saveColumnValues uses it to turn lookup text into value ids.
	 */
	private LookupStore lookupStore = null;

	public ItemStore(Context context) {
		dbHelper = new ShelfDatabase(context);
		
		// Passing this store's helper keeps lookups and item rows on the same database object.
		lookupStore = new LookupStore(context, dbHelper);


	}

	/**
	 * items_data rows go first so no data rows are left for items that no longer exist; the
	 * returned count covers only the items rows.
	 */
	public int deleteAllItems() {
		SQLiteDatabase db = dbHelper.getDatabase();
		db.delete("items_data", null, null);
		return db.delete("items", null, null);
	}

	public void close() {
		// The LookupStore is closed before the helper it was built on. Nulling both fields makes a
		// second close() a no-op.
		if (lookupStore!=null) {
			lookupStore.close();
			lookupStore = null;
		}
		if (dbHelper!=null) {
			dbHelper.closeIfNotMain();
			dbHelper = null;
		}
	}
	
	/**
	 * retrieve Item id and titles for list
	 * 
	 * @return
	 */
	public Cursor getItemTitles() {
		// Returns one row per item that has a column 2, index 1 data row, as item_id and
		// value_text. Items without that row do not appear.
		SQLiteDatabase db = dbHelper.getWritableDb();
		String funcname = "GET ITEM TITLES";
		try {
			Cursor cursor = db.query("items_data", 
					new String[] {"item_id", "value_text"}, 
					"column_id = 2 AND column_index = 1"
					,null
					,null, null, null);
			return cursor;
		} catch (Exception ex) {
			AppLog.error(funcname, "error: " + ex.getMessage());
		}
		AppLog.info(funcname, "return null");
		return null;
	}
	
	/**
	 * count the items whose code (or title) is like the given value
	 * 
	 * @param code '=123' exact| '?T=123' title
	 * @return
	 */
	public Cursor searchItemsByCode(String code, String[] searchoptions) {
		// Returns a single row: count_all is the number of distinct matching items and code is the
		// smallest matching item_id. An exception is logged and gives null.
		SQLiteDatabase db = dbHelper.getWritableDb();
		String funcname = "CODE SEARCH";
		try {
			
			// A null code becomes "", so the pattern is "%%", which matches every non-null text in
			// the searched column.
			if (code==null) code = "";
			boolean searchTitle=false;
			// The "?T=" prefix switches the search from column 11 to column 2, for example
			// "?T=Dune" searches column 2 with the pattern "%Dune%".
			if (code.startsWith("?T=")) {
				searchTitle = true;
				code = code.substring(3);
			}
			
			// {join} and {and} are slots; {and} is always cleared below, and {join} is filled only
			// when the value-limiting option applies.
			String sql = (" SELECT COUNT(DISTINCT v.item_id) as count_all " +
					", MIN(v.item_id) as code " +
					"FROM items_data v {join} " +
					"WHERE v.column_id = {column} AND v.value_text like ? {and} " +
					" ").trim();
			sql = sql.replace("{column}", (searchTitle ?  ""+2 :  ""+11));

			//exact match
			String whereArg = "%" + code + "%";
			// A leading "=" turns the pattern into a prefix match with no leading wildcard: "=978"
			// becomes "978%".
			if (code.startsWith("=")) {
				whereArg = code.substring(1) +"%";
			}
			
			// Applies only when option 0 is "2" and option 1 is non-empty. The joins then keep
			// only items whose column 1 lookup text equals option 1.
			if (searchoptions != null && searchoptions.length>0 && searchoptions[0]!=null && searchoptions[0].equalsIgnoreCase("2") && searchoptions.length>1 && searchoptions[1]!=null && searchoptions[1].length()>0) {
				//value limiting
				String valueJoin;
				valueJoin = " INNER JOIN items_data i ON i.item_id = v.item_id " +
						"  AND i.column_id = 1 " +
						"INNER JOIN lookup_values lk ON lk._id = i.value_id " +
						"  AND lk.value_text = {id} " +
						"{join} ";
				// The limiting value goes into the SQL through ShelfDatabase.sqlQuote rather than
				// as a bound argument, so the query keeps exactly one ? for the LIKE pattern.
				valueJoin = valueJoin.trim().replace("{id}", ShelfDatabase.sqlQuote(searchoptions[1]) );
				sql = sql.replace("{join}", valueJoin);
			}
			// Clears any remaining slots, including the {join} carried inside valueJoin itself.
			sql = sql.replace("{and}", "").replace("{join}", "").trim();

			Cursor cursor = db.rawQuery(sql, new String[] { whereArg });
			return cursor;
		} catch (Exception ex) {
			AppLog.error(funcname, "error: " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * retrieve the item list
	 * 
	 * @param whereRaw
	 * 	?:F# saved filter slot | ??# search | ?F# column filter | otherwise a where clause
	 * @param whereArgs first argument is the shelf id when grouping by shelf
	 * @return
	 */
	public Cursor queryItemList(String whereRaw, String[] whereArgs) {
		// A null whereRaw is treated as "". From here on, whereClause and args are the working
		// copies that each branch rewrites.
		if (whereRaw == null) whereRaw = "";
		String whereClause = whereRaw;
		String[] args = whereArgs;
		SQLiteDatabase db = dbHelper.getWritableDb();
		String funcname = "GET ITEM LIST";
		try {
			String sql;

			//add lookup columns and data columns to select
			List<String> lookupDataColumns = new ArrayList<String>();		//lookup
			List<String> dataDataColumns = new ArrayList<String>();		//data


			boolean groupBy;
			boolean randomSelection;
			long shelfId;
			
			String[] columns;
			
			// Favourite-slot mode. The slot number follows "?:F", and a non-numeric suffix throws
			// into the outer catch, which returns null.
			if (whereRaw.startsWith("?:F")) {
				int fI = Integer.parseInt(whereRaw.substring(3));
				ItemState2 fState = AppSettings.getFavouriteSlot(fI);
				
				// The sentinel -2147483647 in flags passes through as the shelf id, and no shelf
				// condition is added. Otherwise a negative lastModified maps to -1, and 5 stays 5.
				if (fState.flags == -2147483647) shelfId = -2147483647L;
				else {
					shelfId = fState.lastModified >= 0 ? fState.lastModified : -1;
					if (fState.lastModified==0 && fState.flags == 0) shelfId = 0;
				}

				// The slot's dirty flag asks for the random-subset path further down.
				randomSelection = fState.dirty;
				
				args = new String[] { ""+shelfId, ""+ fState.name };
				// The shelf value id is compared as text ('' || ...) against the string argument.
				// IFNULL makes items with no shelf row compare as "0".
				whereClause = (shelfId >= 0 && shelfId != -2147483647L) ? "'' || IFNULL(data_1_0.value_id,0) = ?" : "";
				
				// Count 3 turns the slot into a text search over all visible columns: "??0" with
				// the name wrapped in %.
				if (fState.count == 3) {
					args = new String[] { "%"+fState.name+"%" };
					whereClause = "??0";
				}
				else if (fState.count == 2 && fState.flags != 0) {
					//specific column
					whereClause = ""+"?F" + fState.flags;
					if (fState.name!=null) args = new String[] { ""+shelfId, fState.name };
				}
				
				
				groupBy = false;
			}
			else {
				// In plain mode, the first argument selects the shelf unless the clause is a "??"
				// search or the argument is empty or starts with "-". A non-numeric argument
				// throws, and the method returns null.
				if (!whereRaw.startsWith("??") && whereArgs != null && whereArgs.length>0 && whereArgs[0]!=null && whereArgs[0].length()>0 && !whereArgs[0].startsWith("-")) {
					//defined shelf
					shelfId = Math.abs(Long.parseLong(whereArgs[0]));
				}
				else {
					shelfId = -1;
				}
				randomSelection = false;
				// groupBy appends the shelf-children union; the filter branches and random
				// selection switch it off again.
				groupBy = true;
			}
				

			List<String> colNames = new ArrayList<String>();
			// _id and shelf_id are always the first two output columns.
			colNames.add("i._id AS _id");

			colNames.add(ShelfSql.ifNullAliasedColumn("lv_#_$", "0", "1", "_id", "shelf_id", "0"));
			
			//always include shelf and freetext code and title 
			addColumnSelection(1, colNames, dataDataColumns, lookupDataColumns, "''", "shelf", "0");
			addColumnSelection(2, colNames, dataDataColumns, lookupDataColumns, "''", "_title", "1");
			addColumnSelection(11, colNames, dataDataColumns, lookupDataColumns, "''", "code", "1");
			addColumnSelection(10, colNames, dataDataColumns, lookupDataColumns, "''", "series", "1");
			addColumnSelection(15, colNames, dataDataColumns, lookupDataColumns, "''", "contributor", "1");
			// Layout slots 0 to 4 come from settings. The padding from fieldLayoutColumns gives
			// the same column under a different index its own join alias.
			addColumnSelection(AppSettings.fieldLayoutItems[0], colNames, dataDataColumns, lookupDataColumns, "''", "itemtext_series", "" + AppSettings.fieldLayoutColumns[0]);
			addColumnSelection(AppSettings.fieldLayoutItems[2], colNames, dataDataColumns, lookupDataColumns, "''", "itemtext_date_released", "" + AppSettings.fieldLayoutColumns[2]);
			addColumnSelection(AppSettings.fieldLayoutItems[1], colNames, dataDataColumns, lookupDataColumns, "''", "itemtext_shelf", "" + AppSettings.fieldLayoutColumns[1]);
			addColumnSelection(AppSettings.fieldLayoutItems[3], colNames, dataDataColumns, lookupDataColumns, "''", "itemtext_contributor", "" + AppSettings.fieldLayoutColumns[3]);
			addColumnSelection(AppSettings.fieldLayoutItems[4], colNames, dataDataColumns, lookupDataColumns, "''", "itemtext_title", "" + AppSettings.fieldLayoutColumns[4]);
			addColumnSelection(5, colNames, dataDataColumns, lookupDataColumns, "''", "image", "1");
			addColumnSelection(20, colNames, dataDataColumns, lookupDataColumns, "''", "color", "1");
			addColumnSelection(21, colNames, dataDataColumns, lookupDataColumns, "''", "loaned", "1");
			addColumnSelection(6, colNames, dataDataColumns, lookupDataColumns, "'0'", "rating", "1");
			addColumnSelection(22, colNames, dataDataColumns, lookupDataColumns, "'0'", "sequence", "1");
			
			addColumnSelection(8, colNames, dataDataColumns, lookupDataColumns, "'0'", ShelfSql.numberedResultAlias(8, 1), "1");
			
			
			//add in all the enabled checkbox columns
			for (int columnId : AppSettings.columnIds) {
				ItemState f = AppSettings.getColumn(columnId);
				if (!f.enabled) continue;
				if (f.power==8) continue;
				if (f.kind == 3) {
					if (!dataDataColumns.contains(f.power))	addColumnSelection(f.power, colNames, dataDataColumns, lookupDataColumns, "'0'", ShelfSql.numberedResultAlias(f.power, 1), "1");
				}
			}
			
			// "??N" search. Exactly one non-blank pattern argument is required, otherwise the
			// method returns null rather than an empty cursor.
			boolean groupNumericSearch = whereClause.startsWith("??");
			if (groupNumericSearch) {
				try {
					if (args==null || args.length!=1 || args[0] == null || args[0].replace("%", "").length()==0) {
						return null;
					}
					
					// The digits after "??" pick a single column, and 0 means all visible columns.
					// For example "??0" with "%42%" yields args "%42%", "%42%", "42" for the two
					// LIKE tests and the numeric test.
					int searchC = Integer.parseInt(whereClause.substring(2));
					whereClause = buildSearchClause(args[0]);
					whereClause = whereClause.replace("{table}", "i").replace("{limit}", "");
					whereClause = (searchC == 0) ? whereClause.replace("{and}", ""):  whereClause.replace("{and}", "AND srchvID.column_id = " + searchC );
					whereClause = whereClause.replace("{searchcolumns}", AppSettings.getVisibleColumnIds());
					
					args = new String[] { args[0],args[0],args[0].replace("%", "")};
					
					// A search without a shelf takes sort settings from shelf id -2.
					if (shelfId < 0) shelfId = -2;
					groupBy = false;
				}
				catch(Exception ex) {
					return null;
				}
			}
			else if (whereClause.startsWith("?F")) {
				try {
					String fC = whereClause.substring(2);
					int fI = Integer.parseInt(fC);
					if (fI != 0 && fI != -2147483647) {
						fI = Math.abs(fI);
						ItemState fState = AppSettings.getColumn(fI);

						//checkbox ? checked / !checked
						if (fState.kind==3) {
							if ( Integer.parseInt(fC) > 0 )	whereClause = ShelfSql.searchNumericEqualsClause.replace("{value}", "1");
							else whereClause = ShelfSql.searchNumericEqualsClause.replace("{value}", "0");
						}
						// For power 8 with viewedNotOwned, an extra condition requires column 7 to
						// equal 1.
						if (fState.power==8 && AppSettings.viewedNotOwned) {
							whereClause = whereClause + " and " + ShelfSql.searchNumericEqualsClause.replace("{value}", ""+1).replace("{table}", "i").replace("{limit}", "").replace("{and}", "").replace("{join}", "").replace("{searchcolumns}", ""+7);
						}
						else {
							// Power 21 with a value in args[1]: digits and '-' give an id match,
							// and any other text gives a contains match. With no value, a positive
							// sign means the item has a value and a negative sign means it is
							// empty.
							if (fState.power==21) {
								if (args!=null && args.length>1 && args[1]!=null && args[1].length()>0) {
									if (args[1].matches("[\\-0123456789]*")) {
										//numeric?  
										whereClause = ShelfSql.searchIdEqualsClause.replace("{value}", args[1]);
									}
									else {
										//text?
										whereClause = ShelfSql.searchContainsClause.replace("{value}", args[1].replace("'", "''"));
									}
								}
								else {
									if (Integer.parseInt(fC) > 0 ) {
										//checked out
										whereClause = ShelfSql.searchHasValueClause;
									}
									else {
										//checked in
										whereClause = ShelfSql.searchIsEmptyClause;
									}
								}
							}
							else if (fState.kind != 3) {
									// Other non-checkbox columns choose by mode. An empty value
									// gives an is-empty test (mode 1), a numeric 0 (mode 2) or
									// text equal to "". Values are spliced in with quotes doubled,
									// because args is cleared afterwards.
									if (args!=null && args.length>1 && args[1]!=null) {
										if (args[1].length()==0) {
											if (fState.mode==1) {
												whereClause = ShelfSql.searchIsEmptyClause;
											}	
											else if (fState.mode==2) {
												whereClause = ShelfSql.searchNumericEqualsClause.replace("{value}", "0");
											}
											else {
												whereClause = ShelfSql.searchTextEqualsClause.replace("{value}", "");
											}
										}
										else {
											if (fState.mode==1) {
												whereClause = ShelfSql.searchContainsClause.replace("{value}", args[1].replace("'", "''"));
											}
											else if (fState.mode==2) whereClause = ShelfSql.searchNumericEqualsClause.replace("{value}", args[1].replace("'", "''"));
											else  whereClause = ShelfSql.searchTextLikeClause.replace("{value}", args[1].replace("'", "''"));
										}
									}
							}
						}
						// {searchcolumns} narrows the search to the filtered column.
						whereClause = whereClause.replace("{table}", "i").replace("{limit}", "").replace("{join}", "").replace("{searchcolumns}", "" + fI);
						// A first argument that is non-empty and does not start with "-" is
						// spliced in as the shelf value id restriction; otherwise {and} just
						// disappears.
						whereClause = (args!=null && args.length>0  && args[0]!=null && args[0].length()>0 && !args[0].startsWith("-")) ?  whereClause.replace("{and}", "AND IFNULL(srchvS.value_id,0) = " + args[0]) : whereClause;
						whereClause = whereClause.replace("{and}", "");
					}
					else {
						whereClause = "";
					}
				}
				catch(Exception ex) {
					return null;
				}

				// Every value is now literal text in the clause, so no bound arguments remain.
				args = null;
				groupBy = false;
			}

			String orderBy = AppSettings.buildSortOrder(
					new SortBuilder(lookupDataColumns, dataDataColumns, colNames, "i.", "data_", "lv_", "#_$")
					, AppSettings.getShelfSortType(shelfId)
					, AppSettings.getShelfSortCustom(shelfId)
					);

			// data_1_0 is the join alias produced for the shelf column, which is added with
			// padding "0". A "0" shelf argument also restricts the shelf rows to index 1.
			if (whereClause!=null && whereClause.contains("{shelfalias}")) {
				String data_shelf_symbol = "data_1_0";
				whereClause = "( " + whereClause.replace("{shelfalias}", data_shelf_symbol) + " )";
				if (args!=null  && args.length>0 && args[0].equalsIgnoreCase("0")) {
					whereClause += " AND (" + data_shelf_symbol + ".column_index = 1)";
				}
			}
			
			String fromClause = "items i";
			
			int colId;
			int colIndex;
			//build joins to include lookup columns
			for (String col : lookupDataColumns) {
				int v = col.indexOf('_');
				if (v<0) {
					colId = Integer.parseInt(col);
					colIndex = 1;
				}
				else {
					colId = Integer.parseInt(col.substring(0,v));
					colIndex = Integer.parseInt(col.substring(v+1));
				}
				
				fromClause += ShelfSql.leftJoinLookupValues("lv_#_$", "data_#_$", "i",  ""+colId, ""+colIndex);
				
				if (dataDataColumns.contains(col))
					dataDataColumns.remove(dataDataColumns.indexOf(col));
			}
			//build joins to include data columns
			for (String col : dataDataColumns) {
				int v = col.indexOf('_');
				if (v<0) {
					colId = Integer.parseInt(col);
					colIndex = 1;
				}
				else {
					colId = Integer.parseInt(col.substring(0,v));
					colIndex = Integer.parseInt(col.substring(v+1));
				}
				fromClause += ShelfSql.leftJoinItemsData("data_#_$", "i",  ""+colId, ""+colIndex);
			}
			
			
			
			//compile columns -->
			columns = new String[colNames.size()];
			colNames.toArray(columns);


			//match the whereArgs count to the placeholders
			if (args!=null) {
				int whereArgsLength = whereClause.length() - whereClause.replace("?", "").length();
				if (whereArgsLength<args.length) {
					args = CommonUtils.copyFirst(args, whereArgsLength);
				}
				else if (whereArgsLength>args.length) {
					String[] newWhereArgs = CommonUtils.copyFirst(args, whereArgsLength);
					for(int i=whereArgsLength; i< args.length;i++) newWhereArgs[i] = "";
					args = newWhereArgs;
				}
				
			}
			
			// Rows with a non-zero flags value are left out, which hides items that deleteItem has
			// flagged.
			String whereFinal = ItemRepository.cleanSql(whereClause + " AND i.flags = 0");
			
			// This pre-query selects distinct ids at random only when more rows match than
			// maxRecentItems. For example, 50 matches with a maximum of 10 give 10 ids, and the
			// listing falls back to its normal ordering. When there are no more matches than the
			// maximum, the full list keeps its normal ordering.
			if (randomSelection) {
				//pick a random subset of the matching items
				Cursor cursor = db.query(fromClause, columns, whereFinal, args, null, null, null);
				int idcolumn = cursor.getColumnIndex("_id");
				ArrayList<Long> randomIds = new ArrayList<Long>();
				int count = cursor.getCount();
				Random random = new Random();
				if (count>AppSettings.maxRecentItems) {
					while(randomIds.size() < AppSettings.maxRecentItems) {
						cursor.moveToPosition(random.nextInt(count));
						Long id = cursor.getLong(idcolumn);
						if (!randomIds.contains(id)) randomIds.add(id);
					}
				}
				cursor.close();
				if (randomIds.size()>0) {
					String sqlString = "i._id in (";
					// ArrayList.toString gives "[3, 17]", and removing the brackets leaves "3, 17"
					// for the IN list.
					sqlString += randomIds.toString().replace("[", "").replace("]", "");
					sqlString += ")";

					if (whereFinal.length()==0) whereFinal = sqlString;
					else whereFinal = "( " + whereFinal + " ) " + " AND " + sqlString;
					orderBy = null;
				}

				groupBy = false;
			}

			
			// The FROM, the joins and the WHERE all travel in db.query's table argument, and the
			// selection is left empty. The union is appended there too, so orderBy applies to the
			// whole compound select.
			sql = fromClause
				+ " {where} " 
				;

			String unionSql = "";
			if (groupBy) {
				
				// {emptycolumns1} always gets five empty values and {emptycolumns2} gets one for
				// each column beyond 17. For example, 20 columns give three.
				String searchemptycol1 = "";
				int columnsAdd = 5;
				for(int i=1;i<=columnsAdd;i++) searchemptycol1 += ",''";
				String searchemptycol2 = "";
				columnsAdd = 17;
				for(int i=columnsAdd;i<columns.length;i++) searchemptycol2 += ",''";
				
				
				unionSql = " UNION ALL " + 
					ShelfSql.shelfChildrenQuery
					.replace("{emptycolumns1}", searchemptycol1)
					.replace("{emptycolumns2}", searchemptycol2)
					.replace("{shelf}", shelfId+"")
					.replace("{having}", "")
					;
			}
			// Removes a WHERE left with nothing after it, or one directly followed by AND or
			// ORDER.
			sql = sql
				.replace("{where}", (whereFinal.length() > 0 ? " WHERE " + whereFinal : whereFinal).replaceAll("WHERE\\s*AND", "WHERE"))
				.trim()
				.replaceAll("WHERE\\s*AND","WHERE")
				.replaceAll("WHERE\\s*ORDER","ORDER")
				;
			
			if (sql.endsWith("WHERE")) {
				sql = sql.substring(0, sql.length()-"WHERE".length()).trim();
			}
			
			
			Cursor cursor = db.query(
					sql + unionSql
					, columns, ""
					,
					args, null, null, 
					orderBy
				);
			return cursor;
		} catch (Exception ex) {
			AppLog.error(funcname, "error: " + ex.getMessage());
		}
		AppLog.info(funcname, "return null");
		return null;
	}

	
	/**
	 * find items by code
	 * 
	 * @param code '=123' exact
	 * @param sort descending when true
	 * @return
	 */
	public Cursor lookupItemCodes(String code, boolean sort) {
		// Matches column 11 text and falls back to the code itself as the title. Rows are ordered
		// by column 21's value id, descending when sort is true. A null code throws inside the
		// try, and the method returns null.
		SQLiteDatabase db = dbHelper.getWritableDb();
		String funcname = "CODE LOOKUP";
		try {
			String sql = (" SELECT v.item_id as _id,IFNULL(t.value_text,'{code}') as _title" +
					" FROM items_data v" +
					" LEFT JOIN items_data t ON t.column_id = 2 " +
					"AND t.item_id = v.item_id" + 
					" LEFT JOIN items_data out ON out.column_id = 21 " +
					"AND out.item_id = v.item_id" + 
					" WHERE v.column_id = 11" +
					" AND v.value_text like ?" +
					" ORDER BY out.value_id").trim();
				// The fallback title is the raw argument with its quotes doubled, so "=123"
				// appears as "=123".
				sql = sql.replace("{code}", code.replace("'", "''"));
			if (sort) {
				sql+=" desc";
			}
			
			String selarg = "%" + code + "%";
			// "=" drops the wildcards: "=123" binds "123", so only whole-value LIKE matches count.
			if (code.startsWith("=")) {
				selarg = code.substring(1);
			}

			Cursor cursor = db.rawQuery(sql, new String[] { selarg });

			return cursor;
		} catch (Exception ex) {
			AppLog.error(funcname, "error: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * search all items for a term
	 * 
	 * @param searchName search term
	 * @param limit row limit
	 * @return
	 */
	public Cursor searchAllItems(String searchName, String limit) {
		SQLiteDatabase db = dbHelper.getWritableDb();
		String funcname = "SEARCH";
		try {
			
			// The limit text is placed after "LIMIT" as given. The images flag follows whether
			// column 5 is enabled, and both bound arguments are "%term%".
			String sql = ShelfSql.suggestQuery.trim()
					.replace("{notdefined}", AppSettings.notDefinedText)
					.replace("{limit}", "LIMIT " + limit)
					.replace("{searchcolumns}", AppSettings.getVisibleColumnIds())
					.replace("{imagesenabled}", AppSettings.getColumn(5).enabled ? "1" : "0")
					.replace("{imagecontent}", ShelfContentProvider.imagesUri + "/")
					.replace("{search_multi}", "")
				;
			String selvalue = "%" + searchName + "%";
			Cursor cursor = db.rawQuery(sql
				, new String[] { 
						selvalue, selvalue
					} );

			return cursor;
		} catch (Exception ex) {
			AppLog.error(funcname, "error: " + ex.getMessage());
		}
		AppLog.info(funcname, "return null");
		return null;
	}
	
	/*
	 * builds the item id search clause; terms separated by ',' or ';' are each added as extra LIKE conditions
	 */
	public static String buildSearchClause(String s) {
		String searchClause = 		
				" {table}._id in ("
						+ "   SELECT DISTINCT    srchvID.item_id"
						+ "   FROM items_data srchvID"
						+ "   LEFT JOIN lookup_values srchlvID"
						+ "     ON srchlvID._id = srchvID.value_id"
						+ "   WHERE    srchvID.column_id IN ("
						+ "    {searchcolumns}"
						+ "   ) AND ("
						+ "   srchvID.value_text LIKE ?"
						+ "   OR srchlvID.value_text LIKE ?"
						+ "   OR ('' || srchvID.value_numeric = ?)"
						+ "   \t{search_multi}"
						+ "   )"
						+ "   {and} {limit} )";

		String[] additionalSearches;
		String orPart = "";
		// Only text containing ',' or ';' is split. For "%dune; herbert%" the outer % is stripped,
		// and each term adds a LIKE '%dune%' / '%herbert%' pair as quoted literals, so the
		// placeholder count stays three. Blank terms are skipped.
		if (s.contains(",") || s.contains(";")) {

			s = CommonUtils.stripTrimmedSurrounding(s, "%");
			additionalSearches = s.split("[;,]");
			if (additionalSearches!=null && additionalSearches.length>0) {
				String searchText;
				for (int i=0; i < additionalSearches.length;i++) {
					searchText = CommonUtils.stripTrimmedSurrounding(additionalSearches[i], "%");
					if (searchText.isEmpty()) continue;
					// A term that passes the ISBN check is run through stripCheckDigit before it
					// becomes a pattern.
					if (BookCodes.isValidIsbn(searchText)) searchText = BarcodeScanner.stripCheckDigit(searchText);
					
					orPart += "OR " + ("   srchvID.value_text LIKE ?"
							+ "   OR srchlvID.value_text LIKE ?").replace("?", ShelfDatabase.sqlQuote("%" + searchText + "%"));
				}
				//set replacement
				searchClause = searchClause.replace("{search_multi}", orPart.trim());
			}
		}
		// Clears the slot when no extra terms were added.
		searchClause = searchClause.replace("{search_multi}", "");
		
		return searchClause;
	}
	
	
	
	
	/**
	 * add the select statement of a column to colNames and its columnId_columnIndex key to the lookup or data join list
	 * 
	 * @param columnId
	 * @param colNames
	 * @param dataDataColumns
	 * @param lookupDataColumns
	 */
	private void addColumnSelection(int columnId, List<String> colNames, List<String> dataDataColumns, List<String> lookupDataColumns, String emptyValuePad
			, String as, String orderPadding) {
		
		String aliasReplaced;
		ItemState column = AppSettings.getColumn(columnId);
		// For example, power 10 with padding "1" gives "10_1", which becomes the lv_10_1 and
		// data_10_1 aliases.
		aliasReplaced = "#_$".replace("#", ""+column.power).replace("$", orderPadding);
		//shelf fix
		if (column.power==1) {
			// The shelf column defaults to 'unshelved' when no lookup row joins.
			colNames.add(
				ShelfSql.ifNullAliasedColumn(
						"lv_#_$", "'unshelved'", "" + column.power, "value_text", as, orderPadding)
			);

			if (!lookupDataColumns.contains(aliasReplaced)) {
				lookupDataColumns.add(aliasReplaced);
			}

		}
		else if (column.kind==21) {
			colNames.add(
					ShelfSql.ifNullAliasedColumn(
							"lv_#_$", "''", "" + column.power, "value_text", as, orderPadding)
			);
			if (!lookupDataColumns.contains(aliasReplaced)) {
				lookupDataColumns.add(aliasReplaced);
			}
		}
		else if (column.kind==22) {
			// Kind 22 shows the lookup text, followed by " # " and the numeric value when that
			// number is non-zero, for example "Foundation # 3".
			colNames.add(
					ShelfSql.ifNullColumn(
							"lv_#_$", "''", "" + column.power, "value_text", null, true, orderPadding)
							+ " || (CASE WHEN IFNULL(data_" + aliasReplaced + ".value_numeric,0)=0 THEN '' WHEN IFNULL(data_" + aliasReplaced + ".value_numeric,'')='' THEN '' ELSE ' # ' || data_" + aliasReplaced + ".value_numeric END)"
							+ " AS " + as
				);
			if (!lookupDataColumns.contains(aliasReplaced)) {
				lookupDataColumns.add(aliasReplaced);
			}
		}
		else if (column.kind==7 || column.kind==2) {
			colNames.add(
				ShelfSql.ifNullAliasedColumn(
						"data_#_$", "''", "" + column.power, "value_numeric", as, orderPadding)
			);
			if (!dataDataColumns.contains(aliasReplaced)) {
				dataDataColumns.add(aliasReplaced);
			}
		}
		else {
			if (column.kind==3) {
				//checkbox
				colNames.add(
					ShelfSql.ifNullAliasedColumn(
							"data_#_$", "'0'", "" + column.power, "value_numeric", as, orderPadding) 
				);
			}
			else {
				//all other text values 
				colNames.add(
					ShelfSql.ifNullAliasedColumn(				//columnName
							"data_#_$" 		//tableName
							, "''"		//columnSelect
							, "" + column.power			//columnId
							, "value_text"			//columnSelectData
							, as				//as
							, orderPadding)		//orderByPadding
				);
			}
			
			if (!dataDataColumns.contains(aliasReplaced)) {
				dataDataColumns.add(aliasReplaced);
			}
		}
	}
	


	/**
	 * 
	 * insert a new item, copying the stored values of an existing item when requested
	 * 
	 * @param values
	 * @return
	 */
	public long insertItem(ContentValues values) {
		// Request code 10117 replaces the values with those read from the item named by _id, so
		// the new item starts as a copy. The marker key is removed first so it is never written as
		// a column.
		if (values.containsKey("DB_CUSTOM_REQUESTCODE")) {
			int requestCode = values.getAsInteger("DB_CUSTOM_REQUESTCODE");
			values.remove("DB_CUSTOM_REQUESTCODE");
			if (requestCode == 10117) {
				values = loadItemValues(values);
			}
		}
		// An id of 0 always takes the insert path.
		return saveItem(0, values);
	}
		


	
	/**
	 * insert or update an item and its column values
	 * 
	 * @param netvID item id, 0 to insert
	 * @param values
	 * @return item id
	 */
	public long saveItem(long netvID, ContentValues values) {
		SQLiteDatabase mainDB;
		mainDB = lookupStore.getHelper().getDatabase();

		String modified_from_cv = "";
		
		//remove id from values
		if (values.containsKey("_id")) {
			values.remove("_id");
		}
		if (values.containsKey("_id")) {
			values.remove("_id");
		}
		if (values.containsKey("modified")) {
			// A caller-supplied modified value is kept for the items row instead of the current
			// time.
			modified_from_cv = values.getAsString("modified").trim();
			values.remove("modified");
		}
		
		String newTitle = null;
		// _title takes precedence over the column 2 alias. The chosen title is cleaned when clean
		// options are set, then stored only under the column 2, index 1 key.
		if (values.containsKey("_title")) {
			newTitle = values.getAsString("_title").trim();
			values.remove("_title");
		}
		if (values.containsKey(ShelfSql.numberedResultAlias(2,1))) {
			if (newTitle==null) newTitle = values.getAsString(ShelfSql.numberedResultAlias(2,1)).trim();
			values.remove(ShelfSql.numberedResultAlias(2,1));
		}
		if (newTitle!=null) {
			if (AppSettings.hasCleanOptions()) newTitle = TitleParser.cleanTitle(newTitle);
			values.put(ShelfSql.numberedResultAlias(2,1), newTitle);
		}

		boolean newItem = false;
		
		SQLiteDatabase db = dbHelper.getDatabase();
		String dateString = DateUtils.DATE_FORMAT.format(new Date());
		//an id that does not exist yet is inserted with that id
		if (netvID > 0) {
			
			String currentAddress = getFieldValue(netvID, "_id");
			if (currentAddress == null || currentAddress.isEmpty()) {
				newItem = true;
			}
		}
		
		// An existing item only gets its modified time touched here; its column values are written
		// below.
		if (netvID!=0 && !newItem) {
			db.execSQL(" UPDATE items SET modified = ? WHERE _id = ?"
					, new Object[] {
							CommonUtils.isNullOrBlank(modified_from_cv) ? DateUtils.DATE_TIME_FORMAT.format(new Date()) : modified_from_cv
						, netvID
					});

		} else {
			ContentValues itemValues = new ContentValues();
			itemValues.put("added", dateString);
			itemValues.put("type_id", PreferenceStore.shelfType);
			
			if (newItem) {
				// A new item with a given id takes the caller's modified value even when it is
				// blank.
				itemValues.put("_id", netvID);
				itemValues.put("modified", modified_from_cv);
				
			}
			else {
				
				itemValues.put("modified", CommonUtils.isNullOrBlank(modified_from_cv) ? DateUtils.DATE_TIME_FORMAT.format(new Date()) : modified_from_cv);
			}

			
				
			// The returned row id replaces netvID. On an insert with a generated id, an image file
			// already named after that id is deleted.
			netvID = db.insert("items", null, itemValues);
			if (!newItem) FileHelper.deleteImage( netvID + ".jpg");	//remove saved item image leftover
			
			// New items always get a date added (column 3) and a shelf entry (column 1, "" if
			// absent).
			if (!values.containsKey(ShelfSql.numberedResultAlias(3, 1))) {
				//ensure date added is present
				values.put(ShelfSql.numberedResultAlias(3, 1), dateString);
			}
			if (!values.containsKey(ShelfSql.numberedResultAlias(1, 1))) {
				values.put(ShelfSql.numberedResultAlias(1, 1), "");
			}
			if (values.containsKey(ShelfSql.numberedResultAlias(22, 1))) {
				String shelfPos = values.getAsString(ShelfSql.numberedResultAlias(22, 1));
				// A blank or "0" position, or any position on an item inserted with a given id, is
				// replaced by the item id, so item 42 gets position 42.
				if (shelfPos==null || shelfPos.length()==0 || shelfPos.equalsIgnoreCase("0")
						|| newItem
				) {
					values.remove(ShelfSql.numberedResultAlias(22, 1));
				}
			}
			if (!values.containsKey(ShelfSql.numberedResultAlias(22, 1))) {
				values.put(ShelfSql.numberedResultAlias(22, 1), netvID);
			}
		}

		// Only keys present in values are written, so on an update the absent columns keep their
		// stored data.
		for (int columnId : AppSettings.columnIds) {
			saveColumnValues(db, mainDB, netvID, columnId, values);
		}

		updateTimestamps(netvID, db);

		return netvID;
	}

	public static void updateTimestamps(long netvID, SQLiteDatabase db) {
		// The static statement array is cloned so the placeholder replacements do not change the
		// shared template.
		String[] T = ShelfSql.updateModifiedStatements.clone();
		String netvIDwhere = "";
		String vIDwhere="";
		// With an id of 0 or below, both filters stay empty and the statements run unrestricted.
		// Failures are ignored.
		if (netvID > 0) {
			vIDwhere = "AND " + "item_id = ?".replace("?", "" + netvID);
			netvIDwhere = "AND " + "_id = ?".replace("?", "" + netvID);
		}
		String dateString = DateUtils.DATE_TIME_FORMAT.format(new Date());
		ShelfDatabase.replaceInAll(T, "{wheremain}", netvIDwhere);
		ShelfDatabase.replaceInAll(T, "{wheredata}", vIDwhere);
		ShelfDatabase.replaceInAll(T, "{modified}", dateString);

		try {
			ShelfDatabase.runSqlStatements(db, T);
		} catch (Exception ex) {
		}
		
	}
	
	/**
	 * update a single column value of an item
	 *
	 * @param netvID
	 * @param columnId
	 * @param columnIndex
	 * @param value
	 */
	public void updateItemField(long netvID, int columnId, int columnIndex, String value) {
		// Touches the modified time, then writes one column and index through saveColumnValues.
		// The value is interpreted by the column's mode, so mode 1 text becomes a lookup id.
		// Errors are swallowed silently.
		SQLiteDatabase mainDB;
		mainDB = lookupStore.getHelper().getDatabase();
		
		try {
			SQLiteDatabase db = dbHelper.getDatabase();
			db.execSQL(" UPDATE items SET " 
					 + "modified = ?" 
					+ " WHERE _id = ?"
					, new Object[] {
							DateUtils.DATE_TIME_FORMAT.format(new Date())
						, netvID
					});
			ContentValues itemValues = new ContentValues();
			itemValues.put(ShelfSql.numberedResultAlias(columnId, columnIndex), value);
			
			saveColumnValues(db, mainDB, netvID, columnId, itemValues);
		
		}
		catch(Exception ex) {
			//do nothing
		}
	}
		
		

	
	/**
	 * update image size | timestamps.
	 *		catches exceptions upon failure.
	 *
	 * @param netvID
	 * @param size
	 * @param timestamp
	 * @param timestampAndSize
	 *
	 *            update even when the size is unchanged
	 * @return
	 */
	public boolean setImageTimestamp(long netvID, long size, long timestamp, boolean timestampAndSize) {
		lookupStore.getHelper().getDatabase();

		try {
			SQLiteDatabase db = dbHelper.getDatabase();
			
			AppLog.info("sync", "set image timestamp " + netvID + " " + timestampAndSize + " *" + size + "," + timestamp + " " + DateUtils.formatTimestampMillis(timestamp));
			// With timestampAndSize set, the row is always written. Otherwise it is written only
			// if the size differs, so an unchanged size keeps the old timestamp. The method
			// returns true even when no row matched.
			if (timestampAndSize) {
				db.execSQL(" UPDATE items SET img_modified = ? , img_size = ? WHERE _id = ?"
						, new Object[] { timestamp , size, netvID });
			}
			else {
				db.execSQL(" UPDATE items SET img_modified = ? , img_size = ? WHERE _id = ? AND img_size != ?"
						, new Object[] { timestamp , size, netvID, size });
			}
		
			return true;
		}
		catch(Exception ex) {
			//do nothing
		}
		return false;
	}

	/**
	 * write the values of one column (all its indexes) to items_data
	 */
	private void saveColumnValues(SQLiteDatabase db, SQLiteDatabase mainDB, long netvID, int columnId, ContentValues values) {
		// Kind 0 columns are never stored. Indexes 1 to scale are visited, and whereArgs slot 2 is
		// rewritten for each index.
		ItemState column = AppSettings.getColumn(columnId);
		if (column.kind == 0) {
			return;
		}
		String[] whereArgs = new String[] { "" + netvID, "" + columnId, "" };
		for (int columnIndex = 1; columnIndex <= column.scale; columnIndex++) {
			whereArgs[2] = "" + columnIndex;
			try {
				String fieldName = ShelfSql.numberedResultAlias(columnId, columnIndex);
				if (values.containsKey(fieldName)) {
					ContentValues dataValues = new ContentValues();
					switch (column.mode) {
						case 1:
							String lookuptext = values.getAsString(fieldName);
							// Lookup text equal to the not-defined text, or for the shelf column
							// the default shelf name or "unshelved", is stored as the "" lookup. A
							// negative id becomes 0.
							if (lookuptext.equalsIgnoreCase(AppSettings.notDefinedText)) lookuptext = "";
							if (columnId == 1 && lookuptext.equalsIgnoreCase(AppSettings.defaultShelfName)) lookuptext = "";
							if (columnId == 1 && lookuptext.equalsIgnoreCase("unshelved")) lookuptext = "";
							if (columnId == 10) {
								lookuptext = TitleParser.stripArticles(TitleParser.removeNoiseWords(lookuptext), AppSettings.cleanCapsSeries, false, false, AppSettings.cleanEndText);
							}
							long valueId = lookupStore.findValueIdInDb(mainDB, lookuptext, columnId, true);
							if (valueId < 0) valueId = 0;
							dataValues.put("value_id", Long.valueOf(valueId));
							// The resolved shelf value id is written back into the caller's values
							// as shelf_id.
							if (columnId == 1) {
								if (values.containsKey("shelf_id")) {
									values.remove("shelf_id");
								}
								values.put("shelf_id", Long.valueOf(valueId));
							}
							break;
						case 2:
							dataValues.put("value_numeric", values.getAsString(fieldName));
							break;
						default:
							dataValues.put("value_text", values.getAsString(fieldName).trim());
							break;
					}
					// Update first, and insert only if no row changed, so each item, column and
					// index keeps a single row.
					if (db.update("items_data", dataValues, "item_id = ? AND column_id = ? AND column_index = ? ", whereArgs) == 0) {
						dataValues.put("item_id", Long.valueOf(netvID));
						dataValues.put("column_id", Integer.valueOf(columnId));
						dataValues.put("column_index", Integer.valueOf(columnIndex));
						db.insert("items_data", null, dataValues);
					}
				}
				// The numeric companion uses the same row. A missing row is created with
				// value_text "".
				if (column.hasNumericValue()) {
					String numericName = ShelfSql.numberedNumResultAlias(columnId, columnIndex);
					if (values.containsKey(numericName)) {
						ContentValues dataValues = new ContentValues();
						dataValues.put("value_numeric", values.getAsString(numericName));
						if (db.update("items_data", dataValues, "item_id = ? AND column_id = ? AND column_index = ? ", whereArgs) == 0) {
							dataValues.put("item_id", Long.valueOf(netvID));
							dataValues.put("column_id", Integer.valueOf(columnId));
							dataValues.put("column_index", Integer.valueOf(columnIndex));
							dataValues.put("value_text", "");
							db.insert("items_data", null, dataValues);
						}
					}
				}
			} catch (Exception ex) {
				AppLog.error("UPDATE ITEM", "Error: " + ex.getMessage());
			}
		}
	}
		
	/**
	 * 'delete' an item by adding a flag and removing its data
	 * 
	 * @param id
	 * @return the id when the item was flagged, else 0
	 */
	public long deleteItem(long id, LookupStore lookupStore) {
		// Soft delete: the items row is flagged 1 and stamped, while its data rows are removed
		// regardless. The id is returned only if an items row was updated, otherwise 0, and the
		// image is deleted unless alwaysKeepImages is set.
		SQLiteDatabase db = dbHelper.getDatabase();
		String funcname = "DELETE ITEM";
		try {
			int c = 0;
			String dateString = DateUtils.DATE_TIME_FORMAT.format(new Date());
			ContentValues values = new ContentValues();
			values.put("modified", dateString);
			values.put("flags", Integer.valueOf(1));
			c = db.update("items", values, "_id = " + id, null);
			db.delete("items_data", "item_id = " + id, null);
			if (c>0) {
				if (!AppSettings.alwaysKeepImages) {
					FileHelper.deleteImage(id + ".jpg");
				}
				return id;
			}

		} catch (Exception ex) {
			AppLog.error(funcname, "Error: " + ex.getMessage());
		}
		return 0;
	}

	public Cursor getItemDetails(long netvID) {
		return getItemDetailsWhere(netvID, "");
	}

	/**
	 * 
	 * @param netvID
	 * @param whereString including "AND" anything i.e. "AND [t].column_id = 2"
	 * @return
	 */
	private Cursor getItemDetailsWhere(long netvID, String whereString) {
		SQLiteDatabase db = dbHelper.getWritableDb();
		String funcname = "GET ITEM DETAILS";
		try {
			String sql = " SELECT "
					+ " v.column_id AS column_id"
					+ " ,v.column_index AS column_index"
					+ " ,v.value_numeric AS value_numeric"
					+ " ,v.value_text AS value_text"
					+ " ,IFNULL(lv.value_text,'') AS lookup_value_text"
					+ " FROM items_data v"
					+ " LEFT JOIN lookup_values lv"
					+ "   ON lv._id = v.value_id"
					+ " WHERE v.item_id= ?"
					+ " {where}"
					+ " ORDER BY column_id ,column_index";

			sql = sql.replace("{where}", whereString);

			Cursor cursor = db.rawQuery(sql, new String[] { netvID + ""
			});

			return cursor;
		} catch (Exception ex) {
			AppLog.error(funcname, "error: " + ex.getMessage());
		}
		AppLog.info(funcname, "return null");
		return null;
	}
	


	/**
	 * select data from main db and return ContentValues object
	 * 
	 * @param values
	 * @return
	 */
	private ContentValues loadItemValues(ContentValues values) {

		long id = values.getAsLong("_id");
		String title = values.getAsString("_title");
		String code = values.getAsString("code");
		
		if (title == null) title = values.getAsString( ShelfSql.numberedResultAlias(2, 1));
		if (title == null) title = "";

		ContentValues itemValues = new ContentValues();

		//replace title and codes from what was scanned
		itemValues.put( ShelfSql.numberedResultAlias(2, 1), title);
		if (code!=null && code.length()>0) {
			itemValues.put( ShelfSql.numberedResultAlias(11, 1), code);
		}

		SQLiteDatabase db = lookupStore.getHelper().getDatabase();
		Cursor cursor = db.query("items_data", null, 
				"item_id = ? AND (" +
						
						((code!=null && code.length()>0) ? 
							" (column_id != 2)" +
							" AND NOT (column_id = 11 AND column_index = 1)"
							:
							" (column_id != 2)"
						)
						+ ")"
				,
				new String[] { ""+id }, null, null, null);

		String lookuptext;
		int columnId, columnIndex;
		if (cursor.moveToFirst()) {
			int[] columnIds = new int[] { 
					cursor.getColumnIndex("column_id")
					, cursor.getColumnIndex("column_index")
					, cursor.getColumnIndex("value_id")
					, cursor.getColumnIndex("value_numeric")
					, cursor.getColumnIndex("value_text")
				};

			do {
				columnId = cursor.getInt(columnIds[0]);
				columnIndex = cursor.getInt(columnIds[1]);
				ItemState f = AppSettings.getColumn(columnId);

				String fieldName = ShelfSql.numberedResultAlias(columnId, columnIndex);
				switch(f.mode) {
					case 1:
						
						long lookuptextId = cursor.getLong(columnIds[2]);
						// get data from lookup and replace lookup id with text
						lookuptext = lookupStore.getValueText(lookuptextId);
						// A lookup id whose text is not found leaves the field out.
						if (lookuptext!=null) itemValues.put(fieldName, lookuptext);
						break;
					case 2:
						itemValues.put(fieldName, cursor.getString(columnIds[3]));
						break;
	
					default:
						//text| date
						itemValues.put(fieldName, cursor.getString(columnIds[4]));
						break;
				}

				if (f.hasNumericValue()) {
					// add numeric value
					itemValues.put(ShelfSql.numberedNumResultAlias(columnId, columnIndex), cursor.getString(columnIds[3]));
				}
				
				
			} while (cursor.moveToNext());
			cursor.close();

		}
		return itemValues;
	}

	/**
	 * get a single field of an item row
	 * 
	 */
	public String getFieldValue(long id, String fieldName) {
		SQLiteDatabase db = dbHelper.getWritableDb();

		String fieldValue = "";
		Cursor cursor = db.query("items", new String[] { fieldName }, "_id= ?",
				new String[] { id + "" }, null, null, null);

		if (cursor == null) {
			return fieldValue;
		}

		if (cursor.moveToFirst())
			fieldValue = cursor.getString(0);

		cursor.close();
		return fieldValue;
	}
	

	/**
	 * remove all item data except title and first code
	 * 
	 * @param netvID
	 * @return
	 */
	public boolean clearItemData(long netvID) {

		SQLiteDatabase mainDB;
		try {
			mainDB = dbHelper.getDatabase();
			mainDB.execSQL( " DELETE FROM items_data"
						+ " WHERE item_id = ?" 
						+ " AND column_id != 2"
						+ " AND ("
						+ "      column_id != 11"
						+ "   OR column_index != 1"
						+ " )"
						, new Object[] { netvID });

			return true;
		}
		catch(Exception ex) {
			AppLog.info("sync", "failed to clear items for re-insert " + netvID + ": " + ex.getMessage());
		}
		return false;
	}

}
