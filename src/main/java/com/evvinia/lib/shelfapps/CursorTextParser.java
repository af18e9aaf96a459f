/*
 * Turns an import file into the SearchState model: field nodes in items, column nodes in
 * selectedItems and rows in a MatrixCursor. reset prepares target for a new read, onRecord takes
 * split records in the delimited modes, onLine takes raw lines in the other modes, and finish
 * completes the cursor. In the first pass, rows wait in rows until finish, because only then is
 * the column count known and the cursor can be built. In the second pass the columns stored in
 * target are reused, and rows go straight to putRow, which works with
 * ShelfImporter.flushPendingRow.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import com.evvinia.lib.utility.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a text import file into target: items holds one node per file field (title, sortOrder =
 * column id or 0, position = kind, depth = value count, hidden = has a number), selectedItems one
 * node per file column (title, depth = value index, hidden = number column, parent = its field),
 * and cursor one column per selectedItems entry. pageIndex is the column count, lastIndex the row
 * count. With shownCount 2 the columns from the first pass are kept and each row is imported as
 * soon as the next one is read.
 * Modes: tabMode or commaMode, a header line then rows; keyValueMode, "key: value" lines where a
 * key seen again starts the next item; useTitles, items that start with a "*" line, the lines of
 * an item named by defaultNames and lines in skipNames left out (filterMode); else one value per
 * line, the first line being the header only when it names a known field.
 * read() returns null on success, else the error text.
 */
public class CursorTextParser extends DelimitedReader
{
	/**
	 * Must be set before reading, since reset already reads target.shownCount.
	 */
	public SearchState target;
	/**
	 * When on, defaultNames must be set: reset makes one column per name, and onLine keeps at most
	 * defaultNames.length lines per item.
	 */
	public boolean useTitles = false;
	public boolean keyValueMode = false;
	public boolean filterMode = false;
	/**
	 * Compared ignoring case with whole trimmed lines, and only while filterMode is on.
	 */
	public String[] skipNames = null;
	public String[] defaultNames = null;

	/**
	 * Set once the first record or line has been taken, so that only the first one can be a
	 * header.
	 */
	private boolean headerRead;
	/**
	 * The column index of the last line stored for the open "*" item; 0 is its title line.
	 */
	private int recordLine;
	/**
	 * Maps column index to value for the item being collected; null while no item is open.
	 */
	private HashMap<Integer, String> record;
	/**
	 * Holds first-pass rows until finish, when the cursor can be built with every column.
	 */
	private ArrayList<String[]> rows = new ArrayList<String[]>();

	@Override
	protected void reset()
	{
		super.reset();
		rows.clear();
		record = null;
		headerRead = false;
		// The second pass keeps the first pass's columns and counts, and only starts a fresh
		// cursor on their titles.
		if (target.shownCount == 2)
		{
			target.cursor = new MatrixCursor(columnNames(target));
			return;
		}
		target.items.clear();
		target.selectedItems.clear();
		target.pageIndex = 0;
		target.lastIndex = 0;
		// Record index 0 is then the first default name's column, which gets the text after "*".
		if (useTitles)
			for (String name : defaultNames)
				addColumn(target, name);
	}

	@Override
	protected void onRecord(String[] parts) throws Exception
	{
		// Every record after the first is a row; a short row is padded later by putRow.
		if (headerRead)
		{
			addRow(parts);
			return;
		}
		headerRead = true;
		// In the second pass the header is skipped and values map to the stored columns by
		// position.
		if (target.shownCount != 2)
			for (String part : parts)
				addColumn(target, part);
	}

	@Override
	protected void onLine(String text) throws Exception
	{
		// Removes byte order marks anywhere in the line, then surrounding blanks.
		String line = text.replace("\uFEFF", "").trim();
		if (keyValueMode)
		{
			int p = line.indexOf(':');
			// A missing colon or an empty key skips the line. For "Author: Smith", p is 6, the key
			// is "Author" and the value is "Smith".
			if (p <= 0)
				return;
			// In the second pass an unknown key gives -1, so its line is dropped.
			int col = findColumn(line.substring(0, p).trim());
			if (col < 0)
				return;
			// A key already in the open record closes it. "Title: A", "Author: B", "Title: C" give
			// the row {A, B}, and C starts the next record.
			if (record != null && record.containsKey(col))
				flushRecord();
			if (record == null)
				record = new HashMap<Integer, String>();
			record.put(col, line.substring(p + 1).trim());
		}
		else if (useTitles)
		{
			if (filterMode && skipNames != null)
				for (String skip : skipNames)
					if (skip.equalsIgnoreCase(line))
						return;
			if (line.startsWith("*"))
			{
				flushRecord();
				record = new HashMap<Integer, String>();
				// recordLine counts the lines after the title. With three defaultNames, an item's
				// 2nd and 3rd lines fill columns 1 and 2, and later lines are dropped, as are
				// lines before the first "*".
				recordLine = 0;
				record.put(0, line.substring(1).trim());
			}
			else if (record != null && ++recordLine < defaultNames.length)
				record.put(recordLine, line);
		}
		else
		{
			if (!headerRead)
			{
				headerRead = true;
				boolean secondPass = target.shownCount == 2;
				// In the first pass the line is a header when it names a known field; in the
				// second, when it equals the first column's title. A header line is not a row.
				if (secondPass ? target.selectedItems.get(0).title.equalsIgnoreCase(line) : findColumnId(line) > 0)
				{
					if (!secondPass)
						addColumn(target, line);
					return;
				}
				// Otherwise the single column takes field 2's label, or "Title" when that is
				// blank, and the line falls through as the first row.
				if (!secondPass)
					addColumn(target, CommonUtils.isNullOrBlank(AppSettings.getColumn(2).label) ? "Title" : AppSettings.getColumn(2).label);
			}
			addRow(new String[] { line });
		}
	}

	@Override
	protected String finish()
	{
		// Errors come back as text instead of being thrown.
		try
		{
			// Closes the last open key-value or "*" item, which no later line will end.
			flushRecord();
			if (target.shownCount == 2)
			{
				// Rows already reached the cursor as they were read, so only the pending one is
				// left.
				ShelfImporter.flushPendingRow(target);
				return null;
			}
			// Earlier rows may hold fewer values than there are columns; putRow pads them with
			// nulls.
			target.cursor = new MatrixCursor(columnNames(target));
			for (String[] row : rows)
				putRow(target, row);
			target.pageIndex = target.selectedItems.size();
			return null;
		}
		catch (Exception ex)
		{
			// Falls back to toString when the exception has no message.
			return ex.getMessage() == null ? ex.toString() : ex.getMessage();
		}
	}

	private void flushRecord() throws Exception
	{
		if (record == null)
			return;
		// Record keys are column indices, so columns the item never named stay null.
		String[] row = new String[target.selectedItems.size()];
		for (Integer col : record.keySet())
			row[col] = record.get(col);
		record = null;
		addRow(row);
	}

	private void addRow(String[] row) throws Exception
	{
		// The second pass writes at once; the first buffers until finish.
		if (target.shownCount == 2)
			putRow(target, row);
		else
			rows.add(row);
	}

	/** the index of the file column with this name; a new one is added in the first pass */
	private int findColumn(String name)
	{
		// Matches ignoring case, and the first match wins.
		for (int i = 0; i < target.selectedItems.size(); i++)
			if (target.selectedItems.get(i).title.equalsIgnoreCase(name))
				return i;
		// The second pass never adds columns.
		if (target.shownCount == 2)
			return -1;
		addColumn(target, name);
		return target.selectedItems.size() - 1;
	}

	/** the id of the shown field with this label, or 0 */
	public static int findColumnId(String label)
	{
		// Columns of kind 0 or without a label never match. A match gives the column's power
		// value, and 0 means no match.
		for (int id : AppSettings.columnIds)
		{
			ItemState col = AppSettings.getColumn(id);
			if (col.kind != 0 && col.label != null && col.label.equalsIgnoreCase(label.trim()))
				return col.power;
		}
		return 0;
	}

	/**
	 * Adds the file column of a header such as "Author", "Author.2", "Author.2.#", "@15" or "_id_",
	 * and its field node when the field is new.
	 */
	public static ShelfNode addColumn(SearchState s, String header)
	{
		// The byte order mark is removed here too, for a header that begins the file.
		String title = header.replace("\uFEFF", "").trim();
		String name = title;
		// Example "Author.2.#": numeric is true, name becomes "Author.2", p is 6, index 2 and name
		// "Author".
		boolean numeric = name.endsWith(".#");
		if (numeric)
			name = name.substring(0, name.length() - 2);
		int index = 1;
		int p = name.lastIndexOf('.');
		// A suffix that is not a positive number stays in the name: "Vol.x" keeps index 1.
		if (p > 0 && CommonUtils.parseIntOrDefault(name.substring(p + 1), 0) > 0)
		{
			index = CommonUtils.parseIntOrDefault(name.substring(p + 1), 0);
			name = name.substring(0, p);
		}
		int columnId = 0;
		// For "@15", columnId is 15, and the name becomes column 15's label unless it is blank, in
		// which case "@15" stays.
		if (name.startsWith("@"))
		{
			columnId = CommonUtils.parseIntOrDefault(name.substring(1), 0);
			if (columnId > 0 && !CommonUtils.isNullOrBlank(AppSettings.getColumn(columnId).label))
				name = AppSettings.getColumn(columnId).label;
		}
		ShelfNode field = null;
		// Fields match by name ignoring case; when several match, the last one is used.
		for (ShelfNode f : s.items)
			if (f.title.equalsIgnoreCase(name))
				field = f;
		if (field == null)
		{
			field = new ShelfNode();
			field.title = name;
			// sortOrder stays 0 unless the header used the "@n" form.
			field.sortOrder = columnId;
			field.depth = 0;
			s.items.add(field);
		}
		// depth grows to the highest value index seen for the field.
		field.depth = Math.max(field.depth, index);
		// A field is marked as having numbers once any of its columns is a ".#" column.
		if (numeric)
			field.hidden = true;
		ShelfNode column = new ShelfNode();
		// The column keeps the full header, such as "Author.2.#", which becomes its cursor column
		// name.
		column.title = title;
		column.depth = index;
		column.hidden = numeric;
		column.parent = field;
		s.selectedItems.add(column);
		return column;
	}

	public static String[] columnNames(SearchState s)
	{
		// Cursor column i is always selectedItems entry i, which putRow relies on.
		String[] names = new String[s.selectedItems.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = s.selectedItems.get(i).title;
		return names;
	}

	/**
	 * Adds one row, cut or padded to the cursor's columns; a row without values is left out. In
	 * the second pass the row read before it is imported first.
	 */
	public static void putRow(SearchState s, String[] values) throws Exception
	{
		// Values beyond the cursor's columns are dropped, and missing ones stay null.
		String[] row = new String[s.cursor.getColumnCount()];
		boolean blank = true;
		for (int i = 0; i < row.length && i < values.length; i++)
		{
			row[i] = values[i];
			// An "_id_" value alone does not count. {"", "17"} with "_id_" as the second column is
			// blank, so the row is dropped.
			if (!CommonUtils.isNullOrBlank(values[i]) && !s.selectedItems.get(i).title.equalsIgnoreCase("_id_"))
				blank = false;
		}
		if (blank)
			return;
		// Only first-pass rows are counted in lastIndex; blank rows never reach this point.
		if (s.shownCount == 2)
			ShelfImporter.flushPendingRow(s);
		else
			s.lastIndex++;
		s.cursor.addRow(row);
	}
}
