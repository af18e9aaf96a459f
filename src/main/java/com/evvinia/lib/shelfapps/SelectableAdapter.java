/*
 * Abstract ArrayAdapter that draws each SortOption as a checkbox plus a title and flips the item's
 * selected flag when the box is clicked. Subclasses supply items through getItem and getCount, and
 * can disable rows or bind extra views through the isDisabled and onBindView hooks.
 * onChangeListener runs after every toggle.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvinia.lib.utility.CommonUtils;

import java.util.ArrayList;

public abstract class SelectableAdapter extends ArrayAdapter<SortOption>
{

	public ArrayList<SortOption> items = new ArrayList<SortOption>();
	public boolean limitSelection = false;
	public Runnable onChangeListener = null;
	protected int layoutResId = 0;

	public SelectableAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		this.layoutResId = textViewResourceId;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		boolean fresh = false;
		if (v == null)
		{// first load

			v = LayoutInflater.from(this.getContext())
					.inflate(layoutResId, parent, false);
			fresh = true;
		}
		// The row and the checkbox carry their position as a tag. The click listener is attached
		// only to fresh views, so on a recycled view it must read the current position from the
		// tag.
		v.setTag(position);
		SortOption item = getItem(position);

		// A null item is drawn as an empty SortOption.
		if (item == null) item = new SortOption();
		CompoundButton sortBox = (CompoundButton) v
				.findViewById(ViewIds.field_selected);
		sortBox.setChecked(item.selected);
		sortBox.setTag(position);
		sortBox.setVisibility(item.enabled ? View.VISIBLE : View.GONE);

		TextView sortTitle = (TextView) v.findViewById(ViewIds.field_title);
		sortTitle.setText(item.label);
		boolean disabled = isDisabled(position);
		// Under limitSelection, an unselected row keeps its checkbox enabled but greys out its
		// title; a disabled row outside limitSelection has both the box and the title disabled.
		if ((limitSelection && !item.selected) || disabled)
		{
			sortBox.setEnabled(limitSelection);
			sortTitle.setEnabled(false);
		} else
		{
			sortBox.setEnabled(true);
			sortTitle.setEnabled(true);
		}
		if (fresh)
		{
			sortBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onItemClick(v);
				}
			});
		}
		onBindView(v, position, fresh, item);
		return v;
	}

	protected boolean isDisabled(int position)
	{
		return false;
	}

	protected void onBindView(View v, int position, boolean fresh,
			SortOption item)
	{
		// base class is no-op
	}

	private void onItemClick(View v)
	{
		int position = CommonUtils.parseIntOrDefault(v.getTag().toString(), -1);
		// Passes false for checkOnly because the click has already changed the button's own
		// checked state, so only the item flag needs flipping.
		toggleSelection(position, (CompoundButton) v, false);
	}

	@Override
	public SortOption getItem(int ix)
	{
		return items.get(ix);
	}

	/**
	 * Out-of-range positions are ignored. When checkOnly is set and a button is given, the button
	 * is set to match the new flag.
	 */
	public void toggleSelection(int position, CompoundButton sortBox,
			boolean checkOnly)
	{
		if (position >= 0 && position < getCount())
		{
			SortOption item = getItem(position);
			item.selected = !item.selected;
			if (checkOnly && sortBox != null)
			{
				sortBox.setChecked(item.selected);
				sortBox.invalidate();
			}
			if (onChangeListener != null) onChangeListener.run();
		}
	}
}
