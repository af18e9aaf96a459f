/*
 * Builds the same model as CursorTextParser from XML through onElementEnd, which gets each closing
 * element with its parent name and text. Children of field, datum and item collect in values under
 * "parent/child" keys, and each closing field, datum or item turns them into columns or row cells.
 * The fields section must close before items: that is when the column map and cursor appear, and
 * items ended while target.cursor is null add no row. In a second pass reset builds the map from
 * the stored columns, and parse imports the last pending row once parsing succeeds.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import com.evvinia.lib.utility.CommonUtils;

import java.util.HashMap;

import org.xml.sax.InputSource;

/**
 * Reads the XML export (xml/fields/field and xml/items/item/data/datum) into the same model as
 * CursorTextParser. Each field gives one column per value index, a ".#" column when it has a
 * number, and the item id goes to a last "_id_" column. A column node keeps the file's field id
 * in subtitle, so a second pass (shownCount 2) finds the columns of the first one.
 */
public class CursorXmlParser extends XmlParseHandler
{
	private SearchState target;
	/**
	 * Maps "fieldId_index", with "#" added for number columns, or "_id_" to a cursor column.
	 */
	private HashMap<String, Integer> columnIndex = new HashMap<String, Integer>();
	private HashMap<String, String> values = new HashMap<String, String>();
	/**
	 * Cells of the item being read; null between items.
	 */
	private String[] row = null;

	public CursorXmlParser(SearchState state)
	{
		target = state;
		targetElement = "xml";
		// element names are read from qName: the reader is not namespace aware
		namespaceAware = true;
		// the base handler reports elements only while a cursor is set
		cursor = new MatrixCursor(new String[0]);
	}

	@Override
	protected void reset()
	{
		super.reset();
		columnIndex.clear();
		values.clear();
		row = null;
		// The second pass keeps the first pass's columns and maps datums onto them.
		if (target.shownCount == 2)
		{
			startRows();
			return;
		}
		target.items.clear();
		target.selectedItems.clear();
		target.pageIndex = 0;
		target.lastIndex = 0;
		// Stays null until the fields section closes.
		target.cursor = null;
	}

	private void startRows()
	{
		for (int i = 0; i < target.selectedItems.size(); i++)
		{
			ShelfNode column = target.selectedItems.get(i);
			// A column with subtitle "7", depth 2 and hidden set gets the key "7_2#", the same key
			// the datum branch builds.
			columnIndex.put(column.title.equalsIgnoreCase("_id_") ? "_id_" : column.subtitle + "_" + column.depth + (column.hidden ? "#" : ""), i);
		}
		target.cursor = new MatrixCursor(CursorTextParser.columnNames(target));
		target.pageIndex = target.selectedItems.size();
	}

	private void addColumn(ShelfNode field, String title, int index, boolean numeric, String fieldId)
	{
		ShelfNode column = new ShelfNode();
		column.title = title;
		column.depth = index;
		column.hidden = numeric;
		column.parent = field;
		// The file's field id, needed to rebuild the column map in a second pass.
		column.subtitle = fieldId;
		target.selectedItems.add(column);
	}

	@Override
	protected void onElementEnd(String elementName, String parentName, String value) throws Exception
	{
		String name = elementName.toLowerCase();
		String parent = parentName.toLowerCase();
		// For <datum><field>7</field>, "datum/field" holds "7".
		if (parent.equals("field") || parent.equals("datum") || parent.equals("item"))
			values.put(parent + "/" + name, value.trim());

		if (name.equals("field") && parent.equals("fields") && target.shownCount != 2)
		{
			ShelfNode field = new ShelfNode();
			String fieldId = values.get("field/id");
			field.title = values.get("field/name");
			field.sortOrder = CommonUtils.parseIntOrDefault(fieldId, 0);
			// count is at least 1, so every field gets one or more columns.
			field.depth = Math.max(1, CommonUtils.parseIntOrDefault(values.get("field/count"), 1));
			field.position = CommonUtils.parseIntOrDefault(values.get("field/type"), 0);
			field.hidden = "true".equalsIgnoreCase(values.get("field/hasnumber"));
			// Cleared before the check, so a dropped field leaves nothing behind for the next one.
			values.clear();
			if (field.title == null || fieldId == null)
				return;
			target.items.add(field);
			// "Author" with count 2 and a number gives "Author.1", "Author.1.#", "Author.2",
			// "Author.2.#". With count 1 it gives "Author" and "Author.#".
			for (int i = 1; i <= field.depth; i++)
			{
				String title = field.depth > 1 ? field.title + "." + i : field.title;
				addColumn(field, title, i, false, fieldId);
				if (field.hidden)
					addColumn(field, title + ".#", i, true, fieldId);
			}
		}
		else if (name.equals("fields") && target.shownCount != 2)
		{
			// "_id_" is added last, after every field column, and only then is the cursor built.
			ShelfNode field = new ShelfNode();
			field.title = "_id_";
			target.items.add(field);
			addColumn(field, "_id_", 1, false, "");
			startRows();
		}
		else if (name.equals("id") && parent.equals("item"))
		{
			// The row is sized to the column count at the first cell of the item.
			if (row == null)
				row = new String[target.selectedItems.size()];
			Integer col = columnIndex.get("_id_");
			if (col != null)
				row[col] = value.trim();
		}
		else if (name.equals("datum"))
		{
			if (row == null)
				row = new String[target.selectedItems.size()];
			// A datum without an index makes a key such as "7_null", which matches no column, so
			// its value is dropped.
			String key = values.get("datum/field") + "_" + values.get("datum/index");
			Integer col = columnIndex.get(key);
			if (col != null)
				row[col] = values.get("datum/value");
			col = columnIndex.get(key + "#");
			if (col != null)
				row[col] = values.get("datum/number");
			// Cleared so that the next datum starts without this one's values.
			values.clear();
		}
		else if (name.equals("item"))
		{
			// An item with no id and no datum adds nothing; putRow also drops rows without values.
			if (row != null && target.cursor != null)
				CursorTextParser.putRow(target, row);
			row = null;
			values.clear();
		}
	}

	@Override
	public String parse(InputSource is)
	{
		String error = super.parse(is);
		if (error == null && target.shownCount == 2)
		{
			try
			{
				ShelfImporter.flushPendingRow(target);
			}
			catch (Exception ex)
			{
				// The exception's message becomes the error and may be null.
				error = ex.getMessage();
			}
		}
		return error;
	}
}
