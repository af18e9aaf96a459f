/*
 * Holds one process-wide list of locale options, built from two parallel string arrays, plus an
 * order list that maps display positions to item indexes. selectLocales rebuilds that order from a
 * comma-separated key string, moving the selected keys to the front; joinSelected turns the
 * selection back into such a string. selectedIndex tracks the position of a selected "*" entry,
 * which LocaleAdapter uses to disable later rows.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

import com.evvinia.lib.utility.ResourceText;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class LocaleSettings
{

	/**
	 * -1 when no selected item has the key "*".
	 */
	public static int selectedIndex = -1;

	public static ArrayList<Integer> order = new ArrayList<Integer>();
	public static ArrayList<SortOption> items = new ArrayList<SortOption>();
	private static String[] localeValues = null;
	private static String[] localeNames = null;

	public static void load(Context context)
	{
		if (localeValues == null)
		{
			localeValues = ResourceText.getStringArray(context, ResourceIds.array_locale_values);
			localeNames = ResourceText.getStringArray(context, ResourceIds.array_locales);
		}
		// Items are built only once; later calls keep the existing order and selections.
		if (order.size() > 0 && items.size() > 0) return;
		order.clear();
		items.clear();
		for (int i = 0; i < localeValues.length; i++)
		{
			SortOption defaultCol = new SortOption();
			defaultCol.sortKey = localeValues[i];
			defaultCol.label = localeNames[i];
			items.add(defaultCol);
			order.add(i);
		}
	}

	public static int getCount()
	{
		return items.size();
	}

	public static SortOption getItem(int position)
	{
		if (position >= 0 && position < getCount())
		{
			// Positions go through order, so display position 0 may hold any item.
			int itemIx = order.get(position);
			return items.get(itemIx);
		}
		return null;
	}

	/**
	 * Joins the selected keys in display order with commas and stops after "*"; for example,
	 * selected fr, *, en yields "fr,*".
	 */
	public static String joinSelected()
	{
		int cnt = getCount();
		String sep = "";
		String result = "";
		for (int i = 0; i < cnt; i++)
		{
			SortOption item = getItem(i);

			if (item.selected)
			{
				if (result.length() != 0)
					sep = ",";
				result += sep + item.sortKey;
				if (item.sortKey.equalsIgnoreCase("*"))
					break;
			}
		}
		return result;
	}

	public static void setOrder(ArrayList<Integer> value)
	{
		// A list of a different length is ignored.
		if (value != null && value.size() == order.size())
		{
			order.clear();
			order.addAll(value);
			updateSelectedIndex();
		}
	}

	/**
	 * Resets order to identity and clears every selection, then moves each found key to the next
	 * front position. With keys [*, en, fr] and "fr,en", order goes [0,1,2], then [2,0,1], then
	 * [2,1,0], with fr and en selected. Null or empty input selects "*". Unknown keys are skipped,
	 * and so are repeats of a key already placed, because the search starts after the placed keys.
	 */
	public static void selectLocales(String localesStr)
	{
		for (int i = 0; i < order.size(); i++)
		{
			order.set(i, i);
			items.get(i).selected = false;
		}
		int count = getCount();
		int itemIx;
		int startIx = 0;
		if (localesStr == null || localesStr.length() == 0)
			localesStr = "*";
		String[] keys = localesStr.split(Pattern.quote(","));

		for (String key : keys)
		{
			itemIx = -1;
			for (int i = startIx; i < count; i++)
			{
				if (getItem(i).sortKey.equalsIgnoreCase(key))
				{
					itemIx = i;
					break;
				}
			}
			if (itemIx < 0)
				continue;
			if (itemIx != startIx)
			{// move item to the next selected position
				itemIx = order.remove(itemIx);
				order.add(startIx, itemIx);
			}
			getItem(startIx).selected = true;
			startIx++;
		}
		updateSelectedIndex();
	}

	public static void updateSelectedIndex()
	{
		selectedIndex = -1;
		for (int i = 0; i < getCount(); i++)
		{
			SortOption item = getItem(i);
			if (item.selected && item.sortKey.equals("*"))
			{
				selectedIndex = i;
				break;
			}
		}
	}

}
