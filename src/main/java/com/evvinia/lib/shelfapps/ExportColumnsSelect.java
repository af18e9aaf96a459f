/*
 * Shows a draggable list with check boxes, one SortOption per usable column, and saves the choice
 * at every change. The adapter's onChangeListener and onItemMoved both call saveColumns, which
 * builds the id list from adapter.items in their current order. The list view gets the same items
 * list, so a drag reorders what saveColumns reads.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evvinia.lib.utility.ResourceText;
import com.evvinia.widget.dragdroplistview.DragListener;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

/**
 * Picks and orders the columns of the custom export; each change is saved at once to
 * AppSettings.customExportFields (comma separated column ids), kept for the next export.
 */
public class ExportColumnsSelect extends ShelfBaseActivity
	implements DragListener
{
	protected SelectableAdapter adapter;
	protected DragNDropListView<SortOption> listView = null;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.list_dragable);
		((TextView) findViewById(ViewIds.heading)).setText(ResourceText.getString(this, StringResourceIds.dlg_export_custom_heading));

		adapter = new SelectableAdapter(this, LayoutIds.simple_dragable_item) {};
		// saveColumns runs on the UI thread, whatever thread the adapter calls from, because it
		// redraws the list view.
		adapter.onChangeListener = new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						saveColumns();
					}
				});
			}};
		// the saved columns first, in their order, then the other shown columns
		for (String id : AppSettings.customExportFields.split(","))
			addColumn(id.trim(), true);
		// addColumn skips ids already added, so saved columns keep their places and the rest
		// follow unchecked.
		for (int id : AppSettings.columnIds)
			addColumn("" + id, false);

		listView = (DragNDropListView<SortOption>) getListView();
		listView.setDragListener(this);
		listView.setDragValues(adapter.items);
		listView.hideDraggedItem = true;
		listView.dragHandleId = ViewIds.field_drag;
		listView.setAdapter(adapter);
		// The result is always OK.
		setResult(RESULT_OK);
	}

	private void addColumn(String key, boolean selected)
	{
		// A key already listed is ignored.
		for (SortOption item : adapter.items)
			if (item.sortKey.equals(key))
				return;
		ItemState col;
		try
		{
			col = AppSettings.getColumn(Integer.parseInt(key));
		}
		catch (Exception ex)
		{
			// A key that is not a number, such as the empty part of an empty setting, is skipped.
			return;
		}
		// Columns of kind 0, disabled ones and those with power 0 or less are left out.
		if (col.kind == 0 || !col.enabled || col.power <= 0)
			return;
		SortOption item = new SortOption();
		item.sortKey = key;
		item.label = col.label;
		item.selected = selected;
		adapter.items.add(item);
	}

	/** the selected columns in list order */
	protected void saveColumns()
	{
		String ids = "";
		for (SortOption item : adapter.items)
			if (item.selected)
				ids += (ids.length() == 0 ? "" : ",") + item.sortKey;
		AppSettings.setCustomExportFields(this, ids);
		listView.invalidateViews();
	}

	@Override
	protected void onListItemSelected(AbsListView l, View v, int position, long id)
	{
		// Toggles the check box found in the tapped row.
		adapter.toggleSelection(position, (CompoundButton) v.findViewById(ViewIds.field_selected), true);
	}

	@Override
	public void onItemMoved(int from, int to)
	{
		saveColumns();
	}

	@Override
	public void onItemMovedInList(int position, int top, ListView parent) {}

	@Override
	public void onStartDrag(View itemView) {}

	@Override
	public void onStopDrag(View itemView) {}
}
