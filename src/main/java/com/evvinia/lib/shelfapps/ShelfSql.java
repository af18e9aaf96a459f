/*
 * Holds the SQLite schema, migration, seed, cleanup and query text for a catalogue of items, all
 * as static strings or string arrays. Each item is a row in items, and each attribute is a row in
 * items_data keyed by item_id, column_id and column_index, holding a lookup_values reference in
 * value_id, a number in value_numeric or text in value_text. Arrays are batches whose statements
 * run in the listed order, and several of them only work in that order. Brace tokens such as
 * {modified}, {id}, {where} and {having} are substituted by callers before execution, while ?
 * marks bound parameters. The fragment builders expand join and IFNULL text, and the large query
 * constants are built from them once, when the class loads.
 */
package com.evvinia.lib.shelfapps;

/**
 * Every member is static, so callers use the SQL without creating an instance.
 */
public class ShelfSql {
   /**
    * Already includes modified, flags and the img_ columns, so the ADD COLUMN arrays below are
    * only for databases created without them; SQLite rejects adding a column that already exists.
    * IF NOT EXISTS makes a rerun do nothing.
    */
   public static final String[] createItemsTable = new String[]{
      "CREATE TABLE IF NOT EXISTS items (_id INTEGER PRIMARY KEY " +
      ",added TEXT COLLATE NOCASE DEFAULT '' " +
      ",type_id INTEGER DEFAULT 0 " +
      ",modified TEXT COLLATE NOCASE DEFAULT '' " +
      ",flags INTEGER DEFAULT 0 " +
      ",img_modified INTEGER DEFAULT 0 " +
      ",img_size INTEGER DEFAULT 0);"
      };
   /**
    * Run only when items lacks the modified column; on a table built by createItemsTable the ALTER
    * fails as a duplicate column.
    */
   public static final String[] addItemsModifiedColumn = new String[]{
      "ALTER TABLE items ADD COLUMN modified TEXT COLLATE NOCASE DEFAULT '';"
      };
   /**
    * Both columns are added by separate statements because an SQLite ALTER TABLE adds a single
    * column.
    */
   public static final String[] addItemsImageColumns = new String[]{
		   "ALTER TABLE items ADD COLUMN img_modified INTEGER DEFAULT 0;"
		   ,"ALTER TABLE items ADD COLUMN img_size INTEGER DEFAULT 0;"
	      };
   /**
    * column_index defaults to 1, the position that the index-1 joins below read, and value_id
    * defaults to 0, the value every query treats as "no lookup reference".
    */
   public static final String[] createItemsDataTable = new String[]{
      "CREATE TABLE IF NOT EXISTS items_data (_id INTEGER PRIMARY KEY " +
      ",item_id INTEGER DEFAULT 0 " +
      ",column_id INTEGER DEFAULT 0 " +
      ",column_index INTEGER DEFAULT 1 " +
      ",value_id INTEGER DEFAULT 0 " +
      ",value_numeric INTEGER DEFAULT 0 " +
      ",value_text TEXT COLLATE NOCASE DEFAULT '');"
      };
   /**
    * column_id ties each value to one attribute column, so the same text can exist once per
    * column; NOCASE makes equality and DISTINCT on value_text ignore ASCII case.
    */
   public static final String[] createLookupValuesTable = new String[]{
      "CREATE TABLE IF NOT EXISTS lookup_values (_id INTEGER PRIMARY KEY " +
      ",column_id INTEGER DEFAULT 0 " +
      ",value_text TEXT COLLATE NOCASE DEFAULT '');"
      };
   /**
    * Zero-length batch for a step that has nothing to run.
    */
   public static final String[] emptyStatements = new String[0];
   /**
    * Each INSERT lets SQLite assign _id, and lookup_values has no uniqueness constraint, so
    * running a seed array twice stores every value twice. The column ids follow the inline labels:
    * 13 media type, 14 certificate, 12 genre.
    */
   public static final String[] seedMovieLookups = new String[]{
      //media type (13)
      "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'DVD');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Blu-Ray');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Video');"
      //certificate (14)
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'U');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'PG');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'12');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'12A');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'15');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'18');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'G');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'PG-13');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'R');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (14,'NC-17');"
      //genre (12)
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Action/Adventure');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Adult');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Animated');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Childrens');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Classic');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Comedy');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Crime/Mystery');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Documentary');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Drama');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Family');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Horror');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Music/Musicial');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Romance');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'RomCom');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sci-Fi/Fantasy');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sport');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Thriller');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'TV');"
      };
   /**
    * Same pattern as the other seeds, using only the media type (13) and genre (12) columns.
    */
   public static final String[] seedBookLookups = new String[]{
      //media type (13)
      "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Paperback');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Hardback');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'eBook');"
      //genre (12)
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Action/Adventure');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Celebrity/Biography');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Childrens');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Humour');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Fiction');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Horror');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Non-Fiction');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Reference');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Romance');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sci-Fi');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Fantasy');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Dark Fantasy');"
      };
   /**
    * Adds publisher (16) values in addition to media type and genre.
    */
   public static final String[] seedComicLookups = new String[]{
      //publisher (16)
      "INSERT INTO lookup_values(column_id,value_text) VALUES (16,'DC');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (16,'Marvel');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (16,'Idw');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (16,'Image');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (16,'Dark Horse');"
      //media type (13)
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Comic');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Paperback');"
      //genre (12)
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Superhero');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Horror');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sci-Fi');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Fantasy');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Action/Adventure');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Humour');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Childrens');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Romance');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Crime');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'War');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Western');"
      };
   /**
    * Seeds media type (13) and genre (12) values with the same INSERT form.
    */
   public static final String[] seedGameLookups = new String[]{
      //media type (13)
      "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Console');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'PC');"
      //genre (12)
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Action');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'RPG');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Puzzle');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Shooter');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Simulation');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sport');"
      ,"INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Childrens');"
      };
    /**
     * Adds two more media type values on top of whichever seed already ran, so it assumes column
     * 13 exists in lookup_values and adds no other column.
     */
    public static final String[] seedMediaTypeLookups = new String[]{
        //additional media types (13)
        "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'CD');"
        ,"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Game');"
        };
   /**
    * Converts column 18 from stored text to lookup references, and the three steps must run in
    * this order. First every distinct text becomes a lookup row. Then each data row takes the _id
    * of its matching text, compared with NOCASE. Last the text is blanked. Example: rows 'Loft',
    * 'loft' and 'Den' give two lookup rows, because NOCASE DISTINCT merges the first two, and both
    * Loft rows point at the same id. Blanking before the UPDATE would leave nothing to match.
    */
   public static final String[] migrateShelfValues = new String[]{
      "INSERT INTO lookup_values(column_id,value_text) SELECT DISTINCT 18 ,value_text FROM items_data WHERE column_id = 18"
      ,"UPDATE items_data SET value_id = " +
      " ( SELECT _id FROM lookup_values lk WHERE lk.column_id = 18 AND lk.value_text = items_data.value_text ) " +
      "WHERE column_id = 18"
      ,"UPDATE items_data SET value_text = ''  WHERE column_id = 18"
   };
   /**
    * Rebuilds the three tables by create, copy and rename. new_items has only _id, added and
    * type_id, and INSERT ... SELECT * needs equal column counts, so this fits an items table that
    * has exactly those three columns. The originals survive as old_ tables. dropOldTables then
    * discards them, or restoreOldTables puts them back.
    */
   public static final String[] createReplacementTables = new String[]{
      //New Tables
      "CREATE TABLE new_items (_id INTEGER PRIMARY KEY " +
      ",added TEXT COLLATE NOCASE DEFAULT '' " +
      ",type_id INTEGER DEFAULT 0);"
	      ,"CREATE TABLE new_items_data (_id INTEGER PRIMARY KEY " +
      ",item_id INTEGER DEFAULT 0 " +
      ",column_id INTEGER DEFAULT 0 " +
	      ",column_index INTEGER DEFAULT 1 " +
      ",value_id INTEGER DEFAULT 0 " +
      ",value_numeric INTEGER DEFAULT 0 " +
      ",value_text TEXT COLLATE NOCASE DEFAULT '');"
      ,"CREATE TABLE new_lookup_values (_id INTEGER PRIMARY KEY " +
      ",column_id INTEGER DEFAULT 0 " +
	      ",value_text TEXT COLLATE NOCASE DEFAULT '');"
      // COPY vALUES
      ,"INSERT INTO new_items SELECT * FROM items;"
      ,"INSERT INTO new_items_data SELECT * FROM items_data;"
      ,"INSERT INTO new_lookup_values SELECT * FROM lookup_values;"
      // Rename Tables
      ,"ALTER TABLE items RENAME TO old_items;"
      ,"ALTER TABLE new_items RENAME TO items;"
      ,"ALTER TABLE items_data RENAME TO old_items_data;"
      ,"ALTER TABLE new_items_data RENAME TO items_data;"
      ,"ALTER TABLE lookup_values RENAME TO old_lookup_values;"
      ,"ALTER TABLE new_lookup_values RENAME TO lookup_values;"
	   };
    /**
     * Discards the old_ copies once the replacement tables are in place; data and lookups go
     * before items.
     */
    public static final String[] dropOldTables = new String[]{
       "DROP TABLE old_lookup_values;"
       ,"DROP TABLE old_items_data;"
       ,"DROP TABLE old_items;"
	    };
    /**
     * Moves the old_ tables back and drops the new_ ones. The renames need the names items,
     * items_data and lookup_values to be free, because SQLite refuses to rename onto an existing
     * table. This therefore matches a state where the originals were renamed away but the new_
     * tables were not yet renamed in.
     */
    public static final String[] restoreOldTables = new String[]{
       //Rename Tables
       "ALTER TABLE old_items RENAME TO items;"
       ,"ALTER TABLE old_items_data RENAME TO items_data;"
       ,"ALTER TABLE old_lookup_values RENAME TO lookup_values;"
       //Drop New Tables
       ,"DROP TABLE new_lookup_values;"
       ,"DROP TABLE new_items_data;"
       ,"DROP TABLE new_items;"
       };
   /**
    * For each unflagged item that has a column-2 row but no column-22 row, the INSERT adds a
    * column-22 row at index 1 whose value_numeric is the item's own _id. Example: item 42 with a
    * title and no column 22 gets (42, 22, 1, 42). The UPDATE then fills value_numeric with item_id
    * on existing column-22 rows where it is NULL.
    */
   public static final String[] backfillItemIdValues = new String[]{
      //Pad items_data table with INSERT statements containing new ID
      //Ensure ID values are set in items_data 
      // where record exists in items_data
      " INSERT INTO items_data (item_id,column_id,column_index,value_numeric) " +
      "SELECT DISTINCT _id,22,1,_id " +
      "FROM items i WHERE i.flags = 0 " +
      "AND NOT EXISTS (" +
      "   SELECT 1 FROM items_data d" +
      "   WHERE d.item_id= i._id" +
      "   AND d.column_id = 22 " +
      ")"
      //existing entry
      +" AND EXISTS (" +
      "   SELECT 1 FROM items_data d2" +
      "   WHERE d2.item_id= i._id" +
      "   AND d2.column_id = 2 " +
      ")"
      ,"UPDATE items_data SET value_numeric = item_id WHERE column_id = 22 AND IFNULL(value_numeric,'-1') = '-1'"
      };
   /**
    * Covering indexes for the access paths used below. The (item_id, column_id, column_index)
    * prefixes serve the leftJoinItemsData joins, and (column_id, value_text) serves lookup
    * matching by text. IF NOT EXISTS lets this batch be rerun.
    */
   public static final String[] createIndexes = new String[]{
      "CREATE INDEX IF NOT EXISTS idx_items_main ON items(_id);"
      ,"CREATE INDEX IF NOT EXISTS idx_items_data_column ON items_data(column_id,column_index,value_id,value_numeric,value_text);"
         ,"CREATE INDEX IF NOT EXISTS idx_items_data_text ON items_data(item_id,column_id,column_index,value_text);"
         ,"CREATE INDEX IF NOT EXISTS idx_items_data_id ON items_data(item_id,column_id,column_index,value_id,value_numeric);"
      ,"CREATE INDEX IF NOT EXISTS idx_lookup_main ON lookup_values(column_id,value_text,_id);"
      ,"CREATE INDEX IF NOT EXISTS idx_lookup_inv ON lookup_values(column_id,_id,value_text);"
      };
   /**
    * Drops the same six names created by createIndexes; IF EXISTS lets it run even when some were
    * never created.
    */
   public static final String[] dropIndexes = new String[]{
      "DROP INDEX IF EXISTS idx_items_main;"
      ,"DROP INDEX IF EXISTS idx_items_data_column;"
      ,"DROP INDEX IF EXISTS idx_items_data_id;"
      ,"DROP INDEX IF EXISTS idx_items_data_text;"
      ,"DROP INDEX IF EXISTS idx_lookup_main;"
      ,"DROP INDEX IF EXISTS idx_lookup_inv;"
	   };
   /**
    * Extra index led by item_id that ends at value_id, paired with dropValueIndex below.
    */
   public static final String[] createValueIndex = new String[]{
      //where items_data is indexed on item_id first
      "CREATE INDEX IF NOT EXISTS idx_items_data_value ON items_data(item_id,column_id,column_index,value_id);"
   };
   /**
    * Removes only the index from createValueIndex.
    */
   public static final String[] dropValueIndex = new String[]{
      "DROP INDEX IF EXISTS idx_items_data_value;"
   };
   /**
    * Needs the modified column to exist, so it cannot run before addItemsModifiedColumn on an
    * older table.
    */
   public static final String[] createModifiedIndex = new String[]{
         "CREATE INDEX IF NOT EXISTS idx_items_modified ON items(_id,modified);"
      };
   /**
    * Counterpart of createModifiedIndex.
    */
   public static final String[] dropModifiedIndex = new String[]{
      "DROP INDEX IF EXISTS idx_items_modified;"
   };
   /**
    * Needed before any statement here that reads items.flags, since nearly every query filters on
    * flags = 0.
    */
   public static final String[] addItemsFlagsColumn = new String[]{
      "ALTER TABLE items ADD COLUMN flags INTEGER DEFAULT 0;"
      };
   /**
    * Rows with a NULL flag fail every flags = 0 filter and would vanish from counts and searches,
    * so NULL is normalised to 0.
    */
   public static final String[] initFlagsDefault = new String[]{
   "UPDATE items  SET flags = 0 WHERE flags IS NULL;",
   };
   /**
    * Two indexes on flags, one of them extended with _id, paired with dropFlagsIndexes.
    */
   public static final String[] createFlagsIndexes = new String[]{
      "CREATE INDEX IF NOT EXISTS idx_items_id_flags ON items(flags,_id);"
      ,"CREATE INDEX IF NOT EXISTS idx_items_flags ON items(flags);"
   };
   /**
    * Drops the two indexes from createFlagsIndexes.
    */
   public static final String[] dropFlagsIndexes = new String[]{
      "DROP INDEX IF EXISTS idx_items_id_flags;"
      ,"DROP INDEX IF EXISTS idx_items_flags;"	
   };
   /**
    * Data rows go first so none are left pointing at an item id that is being removed; ids of zero
    * or below are the targets.
    */
   public static final String[] deleteOrphanRows = new String[]{
      "DELETE FROM items_data WHERE item_id <= 0;"
      ,"DELETE FROM items WHERE _id <= 0;"
   };
   /**
    * Sets flags to 1 on unflagged items that have no column-2 (title) row and stamps {modified} on
    * them. Flagged items then drop out of every flags = 0 filter in the counts, searches and
    * cleanups. Example: an item holding only a shelf row becomes flags 1.
    */
   public static final String[] markUnlinkedItemsFlagged = new String[]{
      "UPDATE items SET flags = 1 , modified = '{modified}' " +
      "WHERE flags = 0 " +
      "AND _id IN (" +
      "   SELECT i._id FROM items i" +
      "   WHERE NOT EXISTS (" +
      "      SELECT 1 FROM items_data d" +
      "      WHERE d.item_id= i._id" +
      "      AND d.column_id = 2 " +
      "   ) " +
      ");"
   };
   /**
    * Removing a table also removes its indexes, so the index arrays need no separate drop here.
    */
   public static final String[] dropAllTables = new String[]{
	   "DROP TABLE IF EXISTS items;",
	   "DROP TABLE IF EXISTS items_data;",
	   "DROP TABLE IF EXISTS lookup_values;"
	   };

   /**
    * SQLite refuses VACUUM inside an open transaction, so this batch has to run on its own.
    */
   public static final String[] vacuumStatements = new String[]{
	   "VACUUM;"
	   };
   
   /**
    * Turns the numeric index into text and reuses resultAlias; (3, 2) gives "result_3_2".
    */
   public static String numberedResultAlias(int columnId, int colIndex){ return resultAlias(columnId, colIndex+""); }
   /**
    * Numeric-value variant; (3, 2) gives "result_num_3_2".
    */
   public static String numberedNumResultAlias(int columnId, int colIndex){ return numResultAlias(columnId,colIndex+""); }
   public static String resultAlias(int columnId, String colIndex){
      // The absolute value makes -3 and 3 produce the same alias. Math.abs(Integer.MIN_VALUE)
      // stays negative in Java, so that one input keeps its minus sign.
      return "result_#_".replace("#", Math.abs(columnId)+"") + colIndex;
   }
   public static String numResultAlias(int columnId, String colIndex){
      // Same construction as resultAlias with a "num" segment; (-4, "1") gives "result_num_4_1".
      return "result_num_#_".replace("#", Math.abs(columnId) + "") + colIndex;
   }

   // --- SQL Fragment Builders ---

   public static String leftJoinLookupValues(String alias, String join_alias, String items_alias, String column_id, String column_index){
	   // Builds the items_data join with join_alias through leftJoinItemsData, then appends a
	   // lookup_values join on that row's value_id. Both aliases have # and $ replaced by column
	   // id and index in the same way, so the lookup join's reference to the data alias matches
	   // the alias emitted for the data join. Example: ("lv_shelf", "data_shelf", "v", "1", "0")
	   // joins data_shelf to v's column-1 rows, then lookup_values lv_shelf ON lv_shelf._id =
	   // data_shelf.value_id.
	   return leftJoinItemsData(
	   		join_alias, items_alias, column_id, column_index)
	   		+ (" LEFT JOIN lookup_values {alias} "
	   		+ "  ON {alias}._id = {data_alias}.value_id ")
	   		.replace("{alias}", alias.replace("#", column_id+"").replace("$", column_index+""))
	   		.replace("{data_alias}", join_alias.replace("#", column_id+"").replace("$", column_index+""))
	   		.replace("{items_alias}",items_alias)
	   		.replace("{column_id}",column_id)
	   		.replace("{index}",column_index)
	   		;	   
   }
   
   /**
    * Returns a LEFT JOIN of items_data rows for one column of the item under items_alias; all
    * arguments are pasted into SQL verbatim, so column_id and column_index must be SQL numeric
    * text.
    */
   public static String leftJoinItemsData(String alias, String items_alias, String column_id, String column_index){
	   // An empty index joins every row of the column. "0" joins the index-1 row plus any row
	   // holding a lookup id. Any other value joins exactly that index. The first two forms can
	   // match several rows per item and so repeat the item in results. Example: ("lv_owned",
	   // "src", "7", "1") gives LEFT JOIN items_data lv_owned ON lv_owned.item_id = src._id AND
	   // lv_owned.column_id = 7 AND lv_owned.column_index = 1.
	   return ( column_index != null
			   && column_index.length() > 0 ?
		      	(column_index.equalsIgnoreCase("0") ?
		      		//Index 0: first index or any row holding a lookup value
		      		" LEFT JOIN items_data {alias} "
		      		+ "  ON {alias}.item_id = {items_alias}._id "
		      		+ "  AND {alias}.column_id = {column_id} "
		      		+ "   AND ({alias}.column_index = 1"
		      		+ "   OR {alias}.value_id > 0 ) "
		      		:
		      		//Get specified index
		      		" LEFT JOIN items_data {alias} "
		      		+ "  ON {alias}.item_id = {items_alias}._id "
		      		+ "  AND {alias}.column_id = {column_id} "
		      		+ "   AND {alias}.column_index = {index} "
			      	)
		      	: 
		      	 //Omitted index: any index of that column for the item
		      	 " LEFT JOIN items_data {alias} "
		      	+ "  ON {alias}.item_id = {items_alias}._id "
		      	+ "  AND {alias}.column_id = {column_id} "
		      	)
		      	.replace("{alias}", alias.replace("#", column_id+"").replace("$", column_index+""))
		      	.replace("{items_alias}",items_alias)
		      	.replace("{column_id}",column_id)
		      	.replace("{index}",column_index)
		      	;	   
   }
   
   /**
    * Variant that always appends AS displayColName; with a null name the alias becomes result_
    * plus the column id.
    */
   public static String ifNullAliasedColumn(String ifnullAlias, String nullValue, String columnId, String field, String displayColName, String index){
      return ifNullColumn (ifnullAlias, nullValue, columnId, field, displayColName,false, index);
   }
   
   /**
    * Emits IFNULL(alias.field, nullValue), with a result alias unless omitResultAlias is set.
    * nullValue is pasted verbatim, so text defaults must carry their own quotes, as in "''" or
    * "'unshelved'". Example: ("lv_title", "''", "2", "value_text", "_title", "1") gives
    * IFNULL(lv_title.value_text,'') AS _title. The null-name default has no index suffix and keeps
    * the sign of columnId, unlike resultAlias.
    */
   public static String ifNullColumn(String ifnullAlias, String nullValue, String columnId, String field, String displayColName, boolean omitResultAlias, String index){
      return (( omitResultAlias ?
                  "IFNULL({alias}.{field},{null_value})"
                  :
                  "IFNULL({alias}.{field},{null_value}) AS {displayname}"
                  ))
        .replace("{alias}", ifnullAlias.replace("#", columnId+"").replace("$", index+""))
        .replace("{null_value}",nullValue)
        .replace("{column_id}",columnId)
        .replace("{field}",field)
        .replace("{displayname}", (displayColName == null ? "result_#_" : displayColName).replace("#", columnId+""))
        ;
   }

   /**
    * One row per top-level shelf with counts over unflagged items. An item joins v when its shelf
    * id equals v._id (0 means unshelved) or its shelf text starts with v's text plus '/', so an
    * item on "Lounge/Top" counts toward "Lounge". NOT LIKE '%/%' then keeps only top-level rows.
    * Owned and wanted require value 1, and loaned is any non-zero value_id. The UNION adds
    * zero-count rows for shelves nothing references directly or through a child. Its 'unshelved'
    * row appears only when {hideunshelved} becomes 1. LIKE treats % and _ inside shelf names as
    * wildcards.
    */
   public static final String shelfSummaryQuery 
   = " SELECT "
   + " IFNULL(v._id,0) "
   + " AS _id "
   + ",IFNULL(v.value_text,'unshelved') "
   + "AS shelf "
   + ",COUNT(src._id) "
   + "AS count_all "
   + ",SUM(CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 "
   + "THEN 1 ELSE 0 END) AS count_owned "
   + ",SUM(CASE WHEN IFNULL(lv_wanted.value_numeric,0) = 1 "
   + "THEN 1 ELSE 0 END) AS count_wanted "
   + ",SUM(CASE WHEN IFNULL(src._id,0) = 0 "
   + "THEN 0 "
   + "WHEN IFNULL(lv_viewed.value_numeric,0) = 1 "
   + "THEN 0 ELSE 1 END) AS count_not_viewed "
   + ",SUM(CASE WHEN IFNULL(lv_loaned.value_id,0) = 0 "
   + "THEN 0 ELSE 1 END) AS count_loaned "
   + ",SUM(CASE WHEN IFNULL(src._id,0) = 0 "
   + "THEN 0 "
   + "WHEN IFNULL(lv_viewed.value_numeric,0) = 1 "
   + "THEN 0 ELSE "
   + " (CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 "
   + "THEN 1 ELSE 0 END) "
   + "END) AS count_owned_not_viewed "
   + ", v.sortorder AS sortorder"

   + " FROM items src"
   + " LEFT JOIN items_data i"
   + " ON src._id = i.item_id "
   + "  AND i.column_id = 1 "   //  shelf text
   + "   AND i.value_id != 0"
   + " LEFT JOIN lookup_values lkAct " // temp shelf text
   + "  ON lkAct.column_id = 1 "   //  shelf text
   + "  AND IFNULL(i.value_id,0) = lkAct._id"
   + " LEFT JOIN ("
   + "   SELECT _id"
   + "   , value_text"
   + "   , 0 AS sortorder "
   + "   FROM lookup_values lk"
   + "   WHERE lk.column_id = 1"
   + "   UNION ALL "
   + "   SELECT 0 AS _id"
   + "   , 'unshelved' AS value_text"
   + "   , 1 AS sortorder"
   + ") v "
   + "  ON IFNULL(i.value_id,0) = v._id "
   + "     OR IFNULL(lkAct.value_text,'') LIKE v.value_text || '/%' "

   + leftJoinItemsData("lv_owned", "src", "7", "1") //  owned
   + leftJoinItemsData("lv_wanted", "src", "9", "1") // wanted
   + leftJoinItemsData("lv_viewed", "src", "8", "1") // viewed
   + leftJoinItemsData("lv_loaned", "src", "21", "1") // loaned

   + " WHERE v.value_text NOT LIKE '%/%'"
   + " AND src.flags = 0"
   + " GROUP BY v._id, v.value_text "
   + "{having}"
   + " UNION ALL"
   + " SELECT "
   + " IFNULL(lk2._id,0) "
   + " AS _id "
   + ",IFNULL(lk2.value_text,'unshelved') "
   + "AS shelf "
   + ",0 AS count_all "
   + ",0 AS count_owned "
   + ",0 AS count_wanted "
   + ",0 AS count_not_viewed "
   + ",0 AS count_loaned "
   + ",0 AS count_owned_not_viewed "
   + ",0 AS sortorder "

   + "   FROM ("
   + " SELECT "
   + "            lkE._id"
   + "            ,lkE.value_text"
   + "           FROM lookup_values lkE"
   + "   \t      WHERE lke.column_id = 1"
   + "           AND lkE.value_text NOT LIKE '%/%'"
   + "           UNION ALL"
   + "           SELECT 0, 'unshelved'"
   + "           WHERE 1 = {hideunshelved}"
   + "   ) lk2"

   + "   WHERE  NOT EXISTS ("
   + " \t\tSELECT 1 FROM items_data i2"
   + "         INNER JOIN lookup_values lkAct2"
   + "         ON lkAct2.column_id = 1"
   + "         AND i2.value_id = lkAct2._id"
   + "   \t\tWHERE i2.column_id = 1"
   + "   \t\tAND ("
   + "            lkAct2.value_text like lk2.value_text || '/%'"
   + "            OR"
   + "            lkAct2._id = lk2._id"
   + "         )"
   + "   )"
   + "  \t\tAND NOT EXISTS ("
   + " \t\tSELECT 1 FROM items_data i2 WHERE i2.value_id = lk2._id"
   + "   \t\tAND i2.column_id = 1"
   + "         )"


   + " ORDER BY sortorder ,shelf ";

   /**
    * Lists the direct children of shelf {shelf} with counts. For parent "Lounge", "Lounge/Top"
    * qualifies but "Lounge/Top/Left" does not, although items on the deeper shelf still count
    * toward "Lounge/Top" through the prefix join. Counts come back under aliases such as code,
    * contributor, image, color, rating and sequence. {emptycolumns1} and {emptycolumns2} pad both
    * halves identically so the UNION column counts match. The single ? supplies the text of the
    * id-0 row, and _id is always -1. The second half adds zero rows for unreferenced children.
    */
   public static final String shelfChildrenQuery 
   = " SELECT "
   + " -1 "
   +" AS _id "
   + ",IFNULL(v._id,0) "
   + " AS shelf_id "
   + ",IFNULL(v.value_text,'unshelved') "
   + "AS shelf "
   + ",IFNULL(v.value_text,'unshelved') "
   + "AS _title "
   + ",COUNT(src._id) "
   + "AS code "
   + ",'' "
   + "AS series "

   + ",SUM(CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 "
   + "THEN 1 ELSE 0 END) AS contributor"

	+ "{emptycolumns1}"

   + " ,SUM(CASE WHEN IFNULL(lv_wanted.value_numeric,0) = 1 "
   + "THEN 1 ELSE 0 END) AS image "
   + ",SUM(CASE WHEN IFNULL(src._id,0) = 0 "
   + "THEN 0 "
   + "WHEN IFNULL(lv_viewed.value_numeric,0) = 1 "
   + "THEN 0 ELSE 1 END) AS color "
   + ",SUM(CASE WHEN IFNULL(lv_loaned.value_id,0) = 0 "
   + "THEN 0 ELSE 1 END) AS loaned "
   + ",SUM(CASE WHEN IFNULL(src._id,0) = 0 "
   + "THEN 0 "
   + "WHEN IFNULL(lv_viewed.value_numeric,0) = 1 "
   + "THEN 0 ELSE "
   + " (CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 "
   + "THEN 1 ELSE 0 END) "
   + "END) AS rating "
   + ", v.sortorder AS sequence"

	+ "{emptycolumns2}"

   + " FROM items src"
   + " LEFT JOIN items_data i"
   + " ON src._id = i.item_id "
   + "  AND i.column_id = 1 "   //  shelf text
   + "   AND i.value_id != 0"
   + " LEFT JOIN lookup_values lkAct " // temp shelf text
   + "  ON lkAct.column_id = 1 "   //  shelf text
   + "  AND IFNULL(i.value_id,0) = lkAct._id"
   + " LEFT JOIN ("
   + "   SELECT _id"
   + "   , value_text"
   + "   , -2 AS sortorder "
   + "   FROM lookup_values lk"
   + "   WHERE lk.column_id = 1"
   + "   UNION ALL "
   + "   SELECT 0 AS _id"
   + "   , ? AS value_text"
   + "   , -1 AS sortorder "
   + ") v "
   + "  ON IFNULL(i.value_id,0) = v._id "
   + "     OR IFNULL(lkAct.value_text,'') LIKE v.value_text || '/%' "

   + leftJoinItemsData("lv_owned", "src", "7", "1") //  owned
   + leftJoinItemsData("lv_wanted", "src", "9", "1") // wanted
   + leftJoinItemsData("lv_viewed", "src", "8", "1") // viewed
   + leftJoinItemsData("lv_loaned", "src", "21", "1") // loaned

   + " WHERE "
   + "(v._id IN (SELECT lks._id "
   + " FROM lookup_values lks "
   + "WHERE lks.column_id = 1 "
   + "AND lks.value_text LIKE "
   + " ("
   + "   SELECT lkc.value_text "
   + "   FROM lookup_values lkc"
   + "   WHERE lkc._id = {shelf} "
   + ") "
   + "|| '/%' "
   + "AND lks.value_text NOT LIKE "
   + " ("
   + "   SELECT lkc.value_text "
   + "   FROM lookup_values lkc"
   + "   WHERE lkc._id = {shelf} "
   + ") "
   + "|| '/%/%' "
   + ")) "
   + "AND src.flags = 0 "
   + "GROUP BY v._id, v.value_text "
   + "{having}"


   + " UNION ALL"
   + " SELECT "
   + " -1 "
	+" AS _id "
   + ",IFNULL(lk2._id,0) "
   + " AS shelf_id "
   + ",IFNULL(lk2.value_text,'unshelved') "
   + "AS shelf "
   + ",IFNULL(lk2.value_text,'unshelved') "
   + "AS _title "
   + ",0 AS code "
   + ",'' AS series "
   + ",0 AS contributor"

	+ "{emptycolumns1}"
	
   + " ,0 AS image "
   + ",0 AS color "
   + ",0 AS loaned "
   + ",0 AS rating "
   + ",-1 AS sequence"

	+ "{emptycolumns2}"

   + "    FROM lookup_values lk2"
   + "   WHERE lk2.column_id = 1"
   + "   AND (lk2._id IN (SELECT lks._id "
   + " FROM lookup_values lks "
   + "WHERE lks.column_id = 1 "
   + "AND lks.value_text LIKE "
   + " ("
   + "   SELECT lkc.value_text "
   + "   FROM lookup_values lkc"
   + "   WHERE lkc._id = {shelf} "
   + ") "
   + "|| '/%' "
   + "AND lks.value_text NOT LIKE "
   + " ("
   + "   SELECT lkc.value_text "
   + "   FROM lookup_values lkc"
   + "   WHERE lkc._id = {shelf} "
   + ") "
   + "|| '/%/%' "
   + "))"
   + "   AND NOT EXISTS ("
   + " \t\tSELECT 1 FROM items_data i2"
   + "         INNER JOIN lookup_values lkAct2"
   + "         ON lkAct2.column_id = 1"
   + "         AND i2.value_id = lkAct2._id"
   + "   \t\tWHERE i2.column_id = 1"
   + "   \t\tAND ("
   + "            lkAct2.value_text like lk2.value_text || '/%'"
   + "            OR"
   + "            lkAct2._id = lk2._id"
   + "         )"
   + "   ) ";

   /**
    * Returns one totals row for unflagged items. Because " AND src.flags = 0" follows {where}
    * directly, the substituted {where} must open a WHERE clause, and any join it relies on goes in
    * {join}. count_owned_viewed counts items whose owned and viewed values are both non-zero.
    * Example: owned 1 and viewed 0 adds to count_owned only.
    */
   public static final String itemCountsQuery 
   = " SELECT "
   + "COUNT(src._id) "
   + "AS count_all "
   + ",SUM(CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 "
   + "THEN 1 ELSE 0 END) AS count_owned "
   + ",SUM(CASE WHEN IFNULL(lv_wanted.value_numeric,0) = 1 "
   + "THEN 1 ELSE 0 END) AS count_wanted "
   + ",SUM(CASE WHEN IFNULL(lv_viewed.value_numeric,0) = 1 "
   + "THEN 1 ELSE 0 END) AS count_viewed "
   + ",SUM(CASE WHEN IFNULL(lv_loaned.value_id,0) = 0 "
   + "THEN 0 ELSE 1 END) AS count_loaned "
   + ",SUM(CASE WHEN IFNULL(src._id,0) = 0 "
   + "THEN 0 "
   + "WHEN IFNULL(lv_owned.value_numeric,0) = 0 "
   + "THEN 0 "
   + "ELSE "
   + " (CASE WHEN IFNULL(lv_viewed.value_numeric,0) = 0 "
   + "THEN 0 ELSE 1 END) "
   + "END) AS count_owned_viewed"

   + " FROM items src"
   + leftJoinItemsData("lv_owned", "src", "7", "1") //  owned
   + leftJoinItemsData("lv_wanted", "src", "9", "1") // wanted
   + leftJoinItemsData("lv_viewed", "src", "8", "1") // viewed
   + leftJoinItemsData("lv_loaned", "src", "21", "1") // loaned

   + " {join} {where} "
   + "AND src.flags = 0 "
   ;

   // Matches the lookup value text containing the search value
   public static final String searchContainsClause 
   = (" {table}._id in ("
   + "   SELECT DISTINCT"
   + "    srchvFI._id"
   + "   FROM items srchvFI"
   + "   LEFT JOIN items_data srchvF"
   + "   ON srchvF.item_id = srchvFI._id"
   + "   AND srchvF.column_id = {searchcolumns}"
   + "   LEFT JOIN items_data srchvS"
   + "   ON srchvS.item_id = srchvFI._id"
   + "   AND srchvS.column_id = 1"
   + "   AND srchvS.column_index = 1"
   + "   {join}"
   + "   WHERE {clause}"
   + "   AND srchvFI.flags = 0"
   + "   {and} {limit} )")
      .replace("{join}", "   LEFT JOIN lookup_values srchvL "
         + "  ON srchvL._id = srchvF.value_id")
         .replace("{clause}", "IFNULL(srchvL.value_text,'') LIKE '%{value}%'")
         ;
   // Matches the stored text containing the search value
   public static final String searchTextLikeClause 
   = (" {table}._id in ("
   + "   SELECT DISTINCT"
   + "    srchvFI._id"
   + "   FROM items srchvFI"
   + "   LEFT JOIN items_data srchvF"
   + "   ON srchvF.item_id = srchvFI._id"
   + "   AND srchvF.column_id = {searchcolumns}"
   + "   LEFT JOIN items_data srchvS"
   + "   ON srchvS.item_id = srchvFI._id"
   + "   AND srchvS.column_id = 1"
   + "   AND srchvS.column_index = 1"
   + "   {join}"
   + "   WHERE {clause}"
   + "   AND srchvFI.flags = 0"
   + "   {and} {limit} )")
      .replace("{clause}", "IFNULL(srchvF.value_text,'') LIKE '%{value}%'")
      ;
   // Matches the stored text exactly
   public static final String searchTextEqualsClause 
   = (" {table}._id in ("
   + "   SELECT DISTINCT"
   + "    srchvFI._id"
   + "   FROM items srchvFI"
   + "   LEFT JOIN items_data srchvF"
   + "   ON srchvF.item_id = srchvFI._id"
   + "   AND srchvF.column_id = {searchcolumns}"
   + "   LEFT JOIN items_data srchvS"
   + "   ON srchvS.item_id = srchvFI._id"
   + "   AND srchvS.column_id = 1"
   + "   AND srchvS.column_index = 1"
   + "   {join}"
   + "   WHERE {clause}"
   + "   AND srchvFI.flags = 0"
   + "   {and} {limit} )")
      .replace("{clause}", "IFNULL(srchvF.value_text,'') = '{value}'")
      ;
   // Matches the stored numeric value exactly
   public static final String searchNumericEqualsClause 
   = (" {table}._id in ("
   + "   SELECT DISTINCT"
   + "    srchvFI._id"
   + "   FROM items srchvFI"
   + "   LEFT JOIN items_data srchvF"
   + "   ON srchvF.item_id = srchvFI._id"
   + "   AND srchvF.column_id = {searchcolumns}"
   + "   LEFT JOIN items_data srchvS"
   + "   ON srchvS.item_id = srchvFI._id"
   + "   AND srchvS.column_id = 1"
   + "   AND srchvS.column_index = 1"
   + "   {join}"
   + "   WHERE {clause}"
   + "   AND srchvFI.flags = 0"
   + "   {and} {limit} )")
      .replace("{clause}", "IFNULL(srchvF.value_numeric,0) = {value}")
      ;
   // Matches the lookup id exactly
   public static final String searchIdEqualsClause 
   = (" {table}._id in ("
   + "   SELECT DISTINCT"
   + "    srchvFI._id"
   + "   FROM items srchvFI"
   + "   LEFT JOIN items_data srchvF"
   + "   ON srchvF.item_id = srchvFI._id"
   + "   AND srchvF.column_id = {searchcolumns}"
   + "   LEFT JOIN items_data srchvS"
   + "   ON srchvS.item_id = srchvFI._id"
   + "   AND srchvS.column_id = 1"
   + "   AND srchvS.column_index = 1"
   + "   {join}"
   + "   WHERE {clause}"
   + "   AND srchvFI.flags = 0"
   + "   {and} {limit} )")
      .replace("{clause}", "IFNULL(srchvF.value_id,0) = {value}")
      ;
   // Matches any set lookup id
   public static final String searchHasValueClause 
   = (" {table}._id in ("
   + "   SELECT DISTINCT"
   + "    srchvFI._id"
   + "   FROM items srchvFI"
   + "   LEFT JOIN items_data srchvF"
   + "   ON srchvF.item_id = srchvFI._id"
   + "   AND srchvF.column_id = {searchcolumns}"
   + "   LEFT JOIN items_data srchvS"
   + "   ON srchvS.item_id = srchvFI._id"
   + "   AND srchvS.column_id = 1"
   + "   AND srchvS.column_index = 1"
   + "   {join}"
   + "   WHERE {clause}"
   + "   AND srchvFI.flags = 0"
   + "   {and} {limit} )")
      .replace("{clause}", "IFNULL(srchvF.value_id,0) != 0")
      ;
   // Matches a missing lookup id
   public static final String searchIsEmptyClause 
   = (" {table}._id in ("
   + "   SELECT DISTINCT"
   + "    srchvFI._id"
   + "   FROM items srchvFI"
   + "   LEFT JOIN items_data srchvF"
   + "   ON srchvF.item_id = srchvFI._id"
   + "   AND srchvF.column_id = {searchcolumns}"
   + "   LEFT JOIN items_data srchvS"
   + "   ON srchvS.item_id = srchvFI._id"
   + "   AND srchvS.column_id = 1"
   + "   AND srchvS.column_index = 1"
   + "   {join}"
   + "   WHERE {clause}"
   + "   AND srchvFI.flags = 0"
   + "   {and} {limit} )")
      .replace("{clause}", "IFNULL(srchvF.value_id,0) = 0")
      ;

   /**
    * Suggestion rows: suggest_text_1 is the index-1 title or the {notdefined} text. suggest_text_2
    * is the shelf text, plus " - series" when a series row has text, plus " # n" when its number
    * is non-zero. Example: shelf Lounge, series Saga, number 3 gives "Lounge - Saga # 3", and
    * without a series row it gives "Lounge". The icon is {imagecontent} plus the id only when an
    * image row exists and {imagesenabled} is not 0. The three ? values bind in order: stored text,
    * lookup text, number. The index-0 shelf join can repeat an item.
    */
   public static final String suggestQuery 
   = " SELECT DISTINCT  v._id AS _id,"
   + ifNullAliasedColumn("lv_title", "'{notdefined}'","2","value_text","suggest_text_1","1" )
   + "," + ifNullColumn(
   "lv_shelf", "'unshelved'","1","value_text",null, true, "0")
   + " || "
   + "(CASE "
   + "WHEN data_series._id IS NULL THEN '' "
   + " WHEN data_series._id = 0 THEN '' "
   + " WHEN IFNULL(lv_series.value_text,'') = '' THEN '' "
   + " ELSE ' - ' END ) || "
   + ifNullColumn(
   "lv_series", "''","10","value_text",null, true,"1")
   + " || (CASE WHEN IFNULL(data_series.value_numeric,0)=0 "
   + "THEN '' "
   + "WHEN IFNULL(data_series.value_numeric,'')='' THEN '' "
   + "ELSE ' # ' || data_series.value_numeric "
   + "END) "
   + "AS suggest_text_2"

   +" ,v._id AS suggest_intent_data"
   + " ,(CASE WHEN lv_image._id IS NULL THEN NULL"
   + "  WHEN {imagesenabled} = 0 THEN NULL"
   + "  ELSE '{imagecontent}' || v._id "
   + "END ) AS suggest_icon_1"

   + " FROM items v"
   + leftJoinItemsData("lv_title", "v", "2", "1") //  value_text 
   + leftJoinLookupValues(
   "lv_shelf", "data_shelf", "v", "1","0") //  shelf text
   + leftJoinLookupValues(
   "lv_series", "data_series", "v", "10","1") //	value_text
   + leftJoinItemsData("lv_image", "v", "5","1") //  image

   + " WHERE "
   + (" {table}._id in ("
   + "   SELECT DISTINCT"
   + "    srchvID.item_id"
   + "   FROM items_data srchvID"
   + "   LEFT JOIN lookup_values srchlvID"
   + "     ON srchlvID._id = srchvID.value_id"
   + "   WHERE"
   + "    srchvID.column_id IN ("
   + "    {searchcolumns}"
   + "   ) AND ("
   + "   srchvID.value_text LIKE ?"
   + "   OR srchlvID.value_text LIKE ?"
   + "   OR ('' || srchvID.value_numeric = ?)"
   + "   \t{search_multi}"
   + "   )"
   + "   {and} {limit} )")
      .replace("{table}", "v").replace("{and}", "")

   + "ORDER BY suggest_text_1 ,suggest_text_2";




   /**
    * One row per item in _id order, flagged items included, since there is no flags filter. Code,
    * image and title come from stored text; shelf and series come from lookup text through
    * value_id. Every join is index 1, so an item appears once as long as each column has at most
    * one index-1 row. Missing values become ''; an item titled "Dune" with no shelf row gets shelf
    * ''.
    */
   public static final String itemListQuery 
   = " SELECT  "
   + "v._id AS _id "
   + ",v.modified AS modified "
   + "," + ifNullAliasedColumn("lv_code", "''", "11", "value_text", "code","1") + " "
   + "," + ifNullAliasedColumn("lv_image", "''", "5", "value_text", "image","1") + " "
   + "," + ifNullAliasedColumn("lv_title", "''", "2", "value_text", "_title","1") + " " //  title
   + "," + ifNullAliasedColumn("lv_series", "''", "10", "value_text", "series","1") + " " //  series
   + "," + ifNullAliasedColumn("lv_shelf", "''", "1", "value_text", "shelf","1") //  shelf
   + " ,v.flags AS flags"
   + " ,v.img_modified AS img_modified"
   + " ,v.img_size AS img_size"
   + " FROM items v"
   + leftJoinItemsData("lv_code", "v", "11", "1") //  code 
   + leftJoinItemsData("lv_title", "v", "2", "1") //  value_text 
   + leftJoinItemsData("lv_image", "v", "5", "1") //  image
   + leftJoinLookupValues("lv_shelf", "data_shelf", "v", "1","1") //  shelf text
   + leftJoinLookupValues("lv_series", "data_series", "v", "10","1") //	value_text

   + " ORDER BY v._id";
   
   /**
    * Inserts an index-1 image row of 'camera' for item {id} when none exists; selecting from items
    * means nothing is inserted for an unknown id. The UPDATE then overwrites an existing row only
    * when it is '' or 'deleted', leaving any other stored value untouched. Example: 'deleted'
    * becomes 'camera'.
    */
   public static final String[] cameraTypeStatements = new String[]{
      //Insert camera imageType if not exists
      " INSERT INTO items_data (item_id,column_id,column_index,value_text) " +
      		"SELECT DISTINCT i._id,5,1, 'camera' " +
      		"FROM items i WHERE i._id = {id} " +
      		"AND NOT EXISTS (" +
      		"   SELECT 1 FROM items_data d" +
      		"   WHERE d.item_id= i._id" +
      		"   AND d.column_id = 5" +
      		"   AND d.column_index = 1 " +
      		")"
      ,"UPDATE items_data SET value_text = 'camera' "
      + " WHERE item_id = {id} "
      + "  AND column_id = 5 "
      + "  AND column_index = 1 "
      + "  AND"
      + " ( value_text = '' "
      + "   OR value_text = 'deleted' "
      + "   ) "
   };
   /**
    * Only a non-empty value other than 'deleted' changes. A missing row or '' is left alone, so it
    * stays eligible for cameraTypeStatements, which can turn 'deleted' back into 'camera'.
    */
   public static final String[] deletedTypeStatements = new String[]{
      //Mark an existing image type as deleted
      "UPDATE items_data SET value_text = 'deleted' "
      + " WHERE item_id = {id} "
      + "  AND column_id = 5 "
      + "  AND column_index = 1 "
      + "  AND  value_text != ''  "
      + "  AND value_text != 'deleted' "
   };
   /**
    * The order matters. The first two UPDATEs stamp {modified} on unflagged items lacking a shelf
    * row or holding a value_id with no lookup row under the same column_id. Only then does the
    * INSERT add empty index-1 shelf rows and the DELETE remove the dangling references; reversing
    * them would leave nothing to stamp. The last DELETE drops rows with no number, no text and no
    * lookup id, except in columns 1, 2, 3, 7, 8 and 9. Rows whose value_text is NULL are kept,
    * because = '' is not true for NULL. {wheremain} and {wheredata} follow existing conditions, so
    * they must be empty or begin with AND.
    */
   public static final String[] updateModifiedStatements = new String[]{
      //Mark items without a shelf entry as modified
      " UPDATE items SET modified = '{modified}' "
      + "WHERE _id IN ( "
      + "SELECT DISTINCT i._id "
      + "FROM items i WHERE i.flags = 0 "
      + "AND NOT EXISTS ("
      + "   SELECT 1 FROM items_data d"
      + "   WHERE d.item_id= i._id"
      + "   AND d.column_id = 1 "
      + ") "
      + "{wheremain}"
      + ")"
      //Check invalid lookup ids
      ," UPDATE items SET modified = '{modified}' "
      + "WHERE flags = 0 "
      + "AND _id IN ( "
      + " SELECT DISTINCT d.item_id "
      + " FROM items_data d "
      + " LEFT JOIN lookup_values lk "
      + " ON lk._id = d.value_id "
      + " AND lk.column_id = d.column_id "
      + " WHERE d.value_id != 0 "
      + " AND lk._id IS NULL"
      + ") "
      + "{wheremain}"
      //Insert an empty shelf entry where missing
      ," INSERT INTO items_data (item_id,column_id,column_index) " +
      		"SELECT DISTINCT i._id,1,1 " +
      		"FROM items i WHERE i.flags = 0 " +
      		"AND NOT EXISTS (" +
      		"   SELECT 1 FROM items_data d" +
      		"   WHERE d.item_id= i._id" +
      		"   AND d.column_id = 1 " +
      		") "
      + "{wheremain}"
      // Remove Invalid lookup ids
      ," DELETE FROM items_data "
      + "WHERE _id in ( "
      + " SELECT d._id "
      + " FROM items_data d "
      + " LEFT JOIN lookup_values lk "
      + " ON lk._id = d.value_id "
      + " AND lk.column_id = d.column_id "
      + " WHERE d.value_id != 0 "
      + " AND lk._id IS NULL"
      + ") "
      + "{wheredata}"
      //Delete Empty Rows
      ," DELETE FROM items_data "
      + "  WHERE (IFNULL(value_numeric,'') = '' OR '' || value_numeric = '0') "
      + "  AND value_text = '' "
      + "  AND value_id = 0 "
      + "  AND column_id != 2 "
      + "  AND column_id != 1 "
      + "  AND column_id != 3 "
      + "  AND column_id != 9 "
      + "  AND column_id != 7 "
      + "  AND column_id != 8 "
      + "{wheredata}"
   };
   /**
    * Keeps only the index-1 title, then deletes every title of an item whose index-1 code is
    * non-empty. Run before insertTitles, which recreates those titles from the code. Example: code
    * "X1" with title "Old" loses "Old" and later gets title "X1".
    */
   public static final String[] removeDerivedTitles = new String[]{
      //Remove extra titles (2) and titles of items with a non-empty code (11)
      " DELETE FROM items_data WHERE column_id = 2 AND column_index != 1"
      ," DELETE FROM items_data WHERE column_id = 2 AND EXISTS ("
      +"\t\tSELECT 1 "
      +"\tFROM items_data c "
      +"\tWHERE c.item_id = items_data.item_id "
      +"\tAND c.column_id = 11 "
      +"\tAND c.column_index = 1 "
      +"\tAND c.value_text != '' "
      +")"
      };
   /**
    * Copies the index-1 code text into an index-1 title where an item has no title, then gives "No
    * Title" to unflagged items that still lack one. Running the second statement first would
    * pre-empt the copy. A code row with empty text yields an empty title, which also stops the "No
    * Title" insert.
    */
   public static final String[] insertTitles = new String[]{
      //Add Title for items where no existing title found
      " INSERT INTO items_data (item_id,column_id,column_index,value_text) " +
      		"SELECT DISTINCT i.item_id,2,1, i.value_text " +
      		"FROM items_data i WHERE i.column_id = 11 " +
      		"AND i.column_index = 1 " +
      		"AND NOT EXISTS (" +
      		"   SELECT 1 FROM items_data d" +
      		"   WHERE d.item_id= i.item_id" +
      		"   AND d.column_id = 2 " +
      		")"
      ,	" INSERT INTO items_data (item_id,column_id,column_index,value_text)"
      + " SELECT DISTINCT _id,2,1,'No Title' FROM items i WHERE i.flags = 0 "
      + "AND NOT EXISTS ("
      + "   SELECT 1 FROM items_data d"
      + "   WHERE d.item_id= i._id"
      + "   AND d.column_id = 2 "
      + ")"
   };
   /**
    * Removes non-shelf lookup values that no items_data row references, seeded values included.
    * Shelf values (column 1) are kept even when unused, which is how shelfSummaryQuery can list
    * empty shelves.
    */
   public static final String[] deleteUnusedLookups = new String[]{
      //Delete Lookup Values that are no longer in items_data
      " DELETE FROM lookup_values WHERE column_id != 1 AND _id NOT IN ("
      +"   SELECT DISTINCT i.value_id"
      +"   FROM items_data i"
      +"   WHERE i.value_id != 0 "
      +")"
   };
   /**
    * Trims column {id} to its first {index} positions. The UPDATE must come first, because once
    * the DELETE runs the subquery finds no rows to stamp. Example: id 12 and index 2 stamp and
    * then delete every genre row at index 3 or higher; index 0 removes all of them.
    */
   public static final String[] deleteExtraColumnValues = new String[]{
      //DELETE EXTRA PROP VALUES
      " UPDATE items SET modified = '{modified}' "
      + "WHERE _id IN ( "
      + "SELECT DISTINCT item_id "
      + "FROM items_data "
      + "WHERE column_id = {id} "
      + "AND column_index > {index}"
      + ")"
      ," DELETE FROM items_data " +
      		"WHERE column_id = {id} " +
      		"AND column_index > {index}"
   };
}
