/*
 * Manages per-column text values in lookup_values and the items_data rows that point at them,
 * through a ShelfDatabase helper that close releases. Column 1 is handled as a slash-separated
 * path hierarchy. Adding a value first creates its missing ancestors, renaming a value also
 * renames the values beneath it, and moving items off a value can delete its descendants. Whenever
 * the item links for a value change, the affected rows in items get a fresh modified timestamp.
 * The static helpers each open a store on a new helper, make one call and close it.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.DateUtils;

import java.util.Date;

public class LookupStore
{
  /**
   * Set by a constructor and cleared by close; every query method dereferences it, so no method
   * may run after close.
   */
  private ShelfDatabase helper = null;

  /**
   * The static form takes the id before the column, while reassignValue takes the column first.
   */
  public static void reassignValueIn(Context context, long id, int column)
  {
    LookupStore s = new LookupStore(context);

    s.reassignValue(column, id);
    s.close();
  }

  public void close()
  {
    if (helper != null)
    {
      helper.closeIfNotMain();
      // Nulling the helper makes a second close do nothing.
      helper = null;
    }
  }

  public ShelfDatabase getHelper()
  {
    return helper;
  }

  public Cursor queryValues(int columnId)
  {
    // Returns _id and _title for every value of the column, sorted by text; renameSubValues and
    // createSubValuesForAll scan this cursor.
    return helper.getWritableDb().rawQuery((" SELECT v._id AS _id ,v.value_text AS _title"
                                            + " FROM lookup_values v"
                                            + " WHERE v.column_id = ? "
                                            + " ORDER BY v.value_text").trim() //
                                           , new String[] { "" + columnId });
  }

  public Cursor queryValueCounts(int columnId)
  {
    // The first SELECT counts the items_data rows for each value of the column, and the LEFT JOIN
    // keeps values that have a count of zero. The second adds one row with _id 0, titled
    // AppSettings.notDefinedText, that counts the rows of the column whose value_id is 0; its
    // sort_seq of 1 places it after all real values. The four parameters fill the placeholders in
    // order: column, column, that title, column.
    return helper.getWritableDb().rawQuery((" SELECT 0 AS sort_seq, v._id AS _id ,v.value_text AS _title ,COUNT(i._id) AS count_all"
                                            + " FROM lookup_values v"
                                            + " LEFT JOIN items_data i ON v._id = i.value_id"
                                            + "   AND i.column_id= ?"
                                            + " WHERE v.column_id = ? " //
                                            + " GROUP BY v._id, v.value_text" //
                                            + " UNION ALL" //
                                            + " SELECT 1 AS sort_seq, v._id AS _id ,v.value_text AS _title ,COUNT(i._id) AS count_all" //
                                            + " FROM ( SELECT 0 AS _id ,? AS value_text) v"
                                            + " LEFT JOIN items_data i ON v._id = i.value_id"
                                            + "   AND i.column_id= ?" //
                                            + " GROUP BY v._id, v.value_text" //
                                            + " ORDER BY sort_seq,_title ").trim() //
                                           , new String[] { "" + columnId
                                                            , "" + columnId
                                                            , AppSettings.notDefinedText
                                                            , "" + columnId });
  }

  public LookupStore(Context c, ShelfDatabase hlp)
  {
    // Shares the given helper instead of opening one; close still calls closeIfNotMain on it.
    helper = hlp;
  }

  public LookupStore(Context c)
  {
    helper = new ShelfDatabase(c);
  }

  public static String lookupText(Context c, long lookupId)
  {
    LookupStore s = new LookupStore(c);
    String text = s.getValueText(lookupId);

    s.close();

    return text;
  }

  private void createParentValues(int columnId, String valueText)
  {
    // Only column 1 has a hierarchy. For a cleaned path "a/b/c" the loop checks "a" and then "a/b"
    // and inserts whichever is missing, never the last segment.
    if (columnId != 1)
    {
      return;
    }

    String[] lines = (columnId == 1 ? TitleParser.cleanPath(valueText) : valueText).split("[\\/]");
    String parent = "";

    for (int i = 0; i < lines.length - 1; i++)
    {
      String path = parent + lines[i];

      if (findValueId(path, columnId, false) == 0)
      {
        getOrInsertValue(columnId, path);
      }
      parent = path + "/";
    }
  }

  public long getOrInsertValue(int columnId, String lookupText)
  {
    SQLiteDatabase db = helper.getDatabase();
    String cleanText;

    if (columnId == 1)
    {
      cleanText = TitleParser.cleanPath(lookupText);
    }
    else
    {
      cleanText = lookupText;
    }

    // This match ignores case, so "Books" returns the id stored for "books" and no second row is
    // inserted.
    long lookupId = findValueIdByColumn(db, columnId, cleanText);

    if (lookupId > 0)
    {
      return lookupId;
    }

    ContentValues cols = new ContentValues();

    cols.put("column_id", columnId);
    cols.put("value_text", cleanText);

    // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
    return db.insert("lookup_values", null, cols);
  }

  public static long findValueIdIn(Context c, String lookupText, int columnId, boolean createIfMissing)
  {
    LookupStore store = new LookupStore(c);
    long id = store.findValueId(lookupText, columnId, createIfMissing);

    store.close();

    return id;
  }

  public String getValueText(long lookupId)
  {
    SQLiteDatabase db = helper.getWritableDb();
    Cursor cursor;

    cursor = db.query("lookup_values", //
                      new String[] { "value_text" }, //
                      "_id= ?", //
                      new String[] { "" + lookupId }, //
                      null, null, null);

    // Gives null when the query returns no cursor, and an empty string when no row has that id.
    if (cursor == null)
    {
      return null;
    }

    String text = "";

    if (cursor.moveToFirst())
    {
      text = cursor.getString(0);
    }

    cursor.close();

    return text;
  }

  private void renameSubValues(int columnId, long lookupId, String newValue, boolean checkForExistence)
  {
    if (columnId != 1)
    {
      return;
    }

    String newText;
    String oldText;

    if (columnId == 1)
    {
      newText = TitleParser.cleanPath(newValue);
    }
    else
    {
      newText = newValue;
    }

    // Children are found by the parent's current stored text, so this must run before the parent
    // itself is renamed; updateValue keeps that order.
    oldText = getValueText(lookupId);

    if (oldText.length() == 0)
    {
      return;
    }
    // The trailing slash keeps "books" from matching a sibling such as "bookshelf". Prefix
    // matching ignores case, and the remainder keeps its own case: with old text "Books" and new
    // text "Novels", "books/SciFi" becomes "Novels/SciFi".
    oldText = oldText.toLowerCase() + "/";

    Cursor cursor = queryValues(columnId);

    try
    {
      int titleIndex = cursor.getColumnIndex("_title");
      int idIndex = cursor.getColumnIndex("_id");

      while (cursor.moveToNext())
      {
        String title = cursor.getString(titleIndex);

        if (title.toLowerCase().startsWith(oldText))
        {
          // Each child rename goes through renameValue, so a child whose new path already exists
          // is merged into that value.
          renameValue(columnId, cursor.getLong(idIndex), newText + "/" //
                                                         + title.substring(oldText.length()) //
                      , checkForExistence);
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }

  public long renameValue(int columnId, long lookupId, String newValue, boolean checkForExistence)
  {
    // Negative ids are rejected; id 0, the not-defined entry, is accepted only for column 1.
    if (lookupId < 0)
    {
      return -1;
    }
    if ((lookupId == 0) && (columnId != 1))
    {
      return -1;
    }

    SQLiteDatabase db = helper.getDatabase();
    long existingId;
    String cleanValue;

    if (columnId == 1)
    {
      cleanValue = TitleParser.cleanPath(newValue);
    }
    else
    {
      cleanValue = newValue;
    }

    // When lookupId is 0 or less, a missing value is created along with its parents, so renaming
    // the not-defined entry of column 1 produces a real value.
    existingId = findValueIdInDb(db, cleanValue, columnId, lookupId <= 0);
    if (existingId > 0)
    {
      // If another value already holds the new text, this value's items move to it, this row is
      // deleted unless it has descendants in use, and the existing id is used from here on.
      if (existingId != lookupId)
      {
        moveItems(db, columnId, lookupId, existingId, true);
        lookupId = existingId;
      }
      // Without checkForExistence a matched value is returned as it is; with it, the update below
      // still writes the new text to the matched row.
      if (!checkForExistence)
      {
        return lookupId;
      }
    }

    // Empty text makes findValueIdInDb return 0, so for column 1 the items move to value 0 and the
    // old value is dropped. Other columns are left unchanged. Either way the result is 0.
    if ((cleanValue == null) || (cleanValue.length() == 0))
    {
      if (columnId == 1)
      {
        moveItems(db, columnId, lookupId, existingId, true);
      }

      return 0;
    }

    ContentValues cols = new ContentValues();

    if (lookupId != 0)
    {
      db.execSQL(" UPDATE items SET modified = ?"
                 + " WHERE _id IN ("
                 + "   SELECT DISTINCT i.item_id"
                 + "   FROM items_data i"
                 + "   WHERE i.column_id = ?"
                 + "   AND i.value_id = ?"
                 + "   AND (column_index = 1 OR ? != 0)"
                 + " )", //
                 new Object[] { DateUtils.DATE_TIME_FORMAT.format(new Date())
                                , columnId
                                , lookupId
                                , lookupId });
    }

    cols.put("value_text", cleanValue);
    // The result is the number of rows updated, not an id.
    return db.update("lookup_values", cols, "_id = ?", new String[] { "" + lookupId });
  }

  public long findValueId(String lookupText, int columnId, boolean createIfMissing)
  {
    return findValueIdInDb(helper.getDatabase(), lookupText, columnId, createIfMissing);
  }

  public long findValueIdInDb(SQLiteDatabase db, String lookupText, int columnId, boolean createIfMissing)
  {
    String cleanText = lookupText.trim();

    if (columnId == 1)
    {
      cleanText = TitleParser.cleanPath(cleanText);
    }

    // Column 0 and empty text both give 0, which callers treat as not found.
    if ((columnId == 0) || cleanText.length() == 0)
    {
      return 0;
    }

    String where = "column_id = ?";

    where += " AND value_text = ? ";

    // Unlike findValueIdByColumn, this comparison has no COLLATE NOCASE.
    long lookupId = queryId(db, where, new String[] { "" + columnId, cleanText });

    // Only a 0 result triggers creation; -1 from a missing cursor is returned as it is.
    if (lookupId == 0 && createIfMissing)
    {
      lookupId = addValueWithParents(columnId, cleanText);
    }

    return lookupId;
  }

  private boolean hasChildValues(SQLiteDatabase db, int columnId, String lookupText)
  {
    if (columnId != 1)
    {
      return false;
    }

    String cleanText;

    if (columnId == 1)
    {
      cleanText = TitleParser.cleanPath(lookupText);
    }
    else
    {
      cleanText = lookupText;
    }

    // The pattern text + "/%" matches descendants, and EXISTS keeps only those referenced by at
    // least one items_data row, so the result is true when any descendant is in use.
    String where = "column_id = " + columnId //
                   + " AND value_text LIKE ?" //
                   + "\tAND EXISTS ("
                   + "   SELECT 1 FROM items_data i2"
                   + "   WHERE i2.value_id = lookup_values._id"
                   + " )";

    return (queryId(db, where, new String[] { cleanText + "/%" }) != 0);
  }

  private long findValueIdByColumn(SQLiteDatabase db, int columnId, String cleanText)
  {
    return queryId(db, "column_id = ? AND value_text = ? COLLATE NOCASE".trim(), new String[] { "" + columnId, cleanText });
  }

  public void createSubValuesForAll(int columnId)
  {
    Cursor cursor = null;

    cursor = queryValues(columnId);
    try
    {
      // The cursor is closed in every case, including when parent creation throws.
      int titleIndex = cursor.getColumnIndex("_title");

      while (cursor.moveToNext())
      {
        String title = cursor.getString(titleIndex);

        if (title.contains("/"))
        {
          AppLog.verbose("UPDATE", "create sub values for " + title);
          createParentValues(columnId, title);
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }

  private long queryId(SQLiteDatabase db, String where, String[] params)
  {
    // Returns the first matching id, 0 when nothing matches and -1 when no cursor is returned.
    Cursor cursor = db.query("lookup_values", //
                             new String[] { "_id" }, //
                             where, //
                             params, //
                             null, null, null);

    if (cursor == null)
    {
      return -1;
    }

    long id = 0;

    if (cursor.moveToFirst())
    {
      id = cursor.getLong(0);
    }

    cursor.close();

    return id;
  }

  public int deleteColumnValues(int columnId)
  {
    SQLiteDatabase db = helper.getDatabase();
    int cntLookup, cntData;

    if (columnId != 0)
    {
      // Items are stamped before their links are deleted, because the subquery needs the
      // items_data rows.
      db.execSQL(" UPDATE items SET modified = ?"
                 + " WHERE _id IN ("
                 + "   SELECT DISTINCT i.item_id"
                 + "   FROM items_data i"
                 + "   WHERE i.column_id = ? )", //
                 new Object[] { DateUtils.DATE_TIME_FORMAT.format(new Date())
                                , columnId });
    }
    cntLookup = db.delete("lookup_values", "column_id = ?", new String[] { "" + columnId });
    cntData = 0;
    // For column 2 the items_data rows are not deleted directly; the two ShelfSql statement sets
    // run instead and count as 1.
    if (columnId == 2)
    {
      ShelfDatabase.runSqlStatements(db, ShelfSql.removeDerivedTitles);
      ShelfDatabase.runSqlStatements(db, ShelfSql.insertTitles);
      cntData = 1;
    }
    else
    {
      cntData = db.delete("items_data", "column_id = ?", new String[] { "" + columnId });
    }

    return cntLookup + cntData;
  }

  public long reassignValue(int columnId, long lookupId)
  {
    // Moves every item of the value to 0 and deletes the value.
    return reassignValueTo(columnId, lookupId, 0);
  }

  public long addValueWithParents(int columnId, String lookupText)
  {
    createParentValues(columnId, lookupText);

    return getOrInsertValue(columnId, lookupText);
  }

  public long reassignValueTo(int columnId, long oldId, long newId)
  {
    if (oldId < 0)
    {
      return -1;
    }
    if ((oldId == 0) && (columnId != 1))
    {
      return -1;
    }

    SQLiteDatabase db = helper.getDatabase();

    // Negative targets become 0, so reassignValueTo(3, 12, -5) moves the items of value 12 to 0.
    if (newId < 0)
    {
      newId = 0;
    }

    moveItems(db, columnId, oldId, newId, true);

    return newId;
  }

  public long updateValue(int columnId, long lookupId, String value, boolean checkForExistence)
  {
    // Children are renamed while the parent still has its old text, then missing ancestors of the
    // new path are created, then the value itself is renamed or merged.
    renameSubValues(columnId, lookupId, value, checkForExistence);

    createParentValues(columnId, value);

    return renameValue(columnId, lookupId, value, checkForExistence);
  }

  private int moveItems(SQLiteDatabase db, int columnId, long sourceId, long targetId, boolean deleteSourceValue)
  {
    // Moving a value onto itself changes nothing and deletes nothing.
    if (sourceId == targetId)
    {
      return 0;
    }

    // Read before any row changes, since the source row may be deleted below.
    String valueToReassign = getValueText(sourceId);
    boolean hasChildren = hasChildValues(db, columnId, valueToReassign);

    ContentValues cols = new ContentValues();
    int cnt = 0;

    if (sourceId != 0)
    {
      db.execSQL(" UPDATE items SET modified = ?"
                 + " WHERE _id IN ("
                 + "   SELECT DISTINCT i.item_id"
                 + "   FROM items_data i"
                 + "   WHERE i.column_id = ?"
                 + "   AND i.value_id = ?"
                 + "   AND (column_index = 1 OR ? != 0)"
                 + " )", //
                 new Object[] { DateUtils.DATE_TIME_FORMAT.format(new Date())
                                , columnId
                                , sourceId
                                , sourceId });
    }

    // When sourceId is 0, only rows with column_index 1 move; for a real id, rows at every index
    // move.
    String where = "value_id = " + sourceId //
                   + " AND column_id = " + columnId //
                   + " AND (column_index = 1 OR " + sourceId + " != 0)";

    cols.clear();
    cols.put("value_id", targetId);
    cnt += db.update("items_data", cols, where, null);
    // The source value is kept if any of its descendants is still used by an item; otherwise, for
    // column 1, all its descendants are deleted along with it.
    if (deleteSourceValue && !hasChildren)
    {
      if (columnId == 1)
      {
        cnt += db.delete("lookup_values", "column_id = ? AND value_text LIKE ?", //
                         new String[] { "" + columnId, valueToReassign + "/%" });
      }
      cnt += db.delete("lookup_values", "_id = ?", new String[] { "" + sourceId });
    }

    return cnt;
  }

  // returns 1 on success, else 0
  public int isEnabled()
  {
    // Runs the ShelfSql.deleteUnusedLookups statements on the helper's database; 1 follows a true
    // result from runSqlStatements.
    if (ShelfDatabase.runSqlStatements(helper.getDatabase(), ShelfSql.deleteUnusedLookups))
    {
      return 1;
    }

    return 0;
  }

  // returns 1 on success, else 0
  public int applyUpdate(String[] parms)
  {
    if (parms == null || parms.length != 2)
    {
      return 0;
    }

    String now = DateUtils.DATE_TIME_FORMAT.format(new Date());
    SQLiteDatabase db = helper.getDatabase();
    // The placeholders are replaced in a copy, so the shared array keeps them.
    String[] sqls = ShelfSql.deleteExtraColumnValues.clone();

    // {modified} becomes the current time, and parms[0] and parms[1] are placed into the SQL text
    // exactly as given, in place of {id} and {index}.
    ShelfDatabase.replaceInAll(sqls, "{modified}", now);
    ShelfDatabase.replaceInAll(sqls, "{id}", parms[0]);
    ShelfDatabase.replaceInAll(sqls, "{index}", parms[1]);

    if (ShelfDatabase.runSqlStatements(db, sqls))
    {
      return 1;
    }

    return 0;
  }

  public static void rebuildSubValues(Context c)
  {
    LookupStore s = new LookupStore(c);

    // Creates the missing ancestors of every column 1 value, on a helper of its own.
    s.createSubValuesForAll(1);
    s.close();
  }

}
