/*
 * Lets the user reorder and select sort columns for one shelf in a drag-and-drop list. setupViews
 * builds the adapter and takes the shelf id and sort clause either from restart state or from the
 * intent plus AppSettings, then applies that clause to the adapter. Every change goes through
 * saveSortAndRefresh, which reads adapter.getSortOrder and writes it with
 * AppSettings.setShelfSort. That includes a move, a toggle, the adapter's change listener and the
 * save menu item. Restart state holds the sort string in data and the shelf id in version.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.drawer.RestartState;

import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.widget.dragdroplistview.DragListener;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

@SuppressWarnings("rawtypes")
public class SortColumnsSelect extends ShelfBaseActivity 
	implements DragListener
{
	protected @SuppressWarnings("rawtypes") SortOrderAdapter adapter;
	/**
	 * Stays -1 when the intent carries no shelf_id.
	 */
	private long shelfId = -1L;
	private String sortSpec = "";

	protected @SuppressWarnings({"unchecked"}) DragNDropListView<SortOption> listView = null;

	private void setupViews()
	{
		setContentView(LayoutIds.list_dragable);
		TextView lb = (TextView)findViewById(ViewIds.heading);
		lb.setText(ResourceText.getString(this, StringResourceIds.dlg_custom_sort_msg));

		adapter = new SortOrderAdapter(this, LayoutIds.sort_dragable_item);
		adapter.limitSelection = true;
		// The listener's work is wrapped in runOnUiThread because saveSortAndRefresh invalidates
		// the list's views, and that work belongs on the UI thread whatever thread fires it.
		adapter.onChangeListener = new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						saveSortAndRefresh(true);
					}
				});
			}};
		listView = ((DragNDropListView)getListView());
		listView.setDragListener(this);
		// The list view's drag values are given as the adapter's items.
		listView.setDragValues(adapter.items);
		listView.hideDraggedItem = true;
		listView.dragHandleId = ViewIds.field_drag;
		listView.setAdapter(adapter);

		// Restart state, when present, takes priority over the intent and the stored settings.
		RestartState inst = this.getRestartState();
		if (inst != null) {
			restoreInstanceData(inst);
		}
		else {
			shelfId = this.getIntent().getLongExtra("shelf_id", -1L);
			int sort = AppSettings.getShelfSortType(shelfId);
			String custom = AppSettings.getShelfSortCustom(shelfId);
			// The stored sort type and custom string are combined into one clause, which the
			// adapter then parses.
			sortSpec = AppSettings.buildSortClause(sort, custom);
		}

		adapter.applySortOrder(sortSpec);
		// Saving straight after applying means the setting is written as soon as the screen opens,
		// even if the user changes nothing.
		saveSortAndRefresh(true);
	}

	private void saveSortAndRefresh(boolean invalidate)
	{
		if (adapter != null) {
			sortSpec = adapter.getSortOrder();
			// The spec is saved as soon as it is read, so the stored sort always follows the
			// adapter.
			AppSettings.setShelfSort(this, -97, shelfId, sortSpec);
		}
		if (invalidate) listView.invalidateViews();
	}

	@Override
	public void onItemMoved(int from, int to)
	{
		saveSortAndRefresh(false);
	}
	@Override
	public Object onSaveInstanceData()
	{
		try {
			RestartState instance = new RestartState();
			// The current spec is taken from the adapter, not from sortSpec, so it reflects edits
			// not yet saved.
			instance.data = (Object)adapter.getSortOrder();
			instance.version = shelfId;
			return instance;
		}
		catch (Exception e) {
			AppLog.error("InstanceData", e.getMessage());
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// After saving, control falls through to the base class, which handles the help and
		// connect items.
		if(id==ViewIds.menu_shelf_edit_save) {
			saveSortAndRefresh(false);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onItemMovedInList(int position, int top, ListView parent) {
	}
	@Override
	public void onStartDrag(View itemView) {
	}
	@Override
	public void onStopDrag(View itemView)   {
	}

	@Override
	protected void onListItemSelected(AbsListView l, View v, int position, long id) {
		CompoundButton selected = (CompoundButton)v.findViewById(ViewIds.field_selected);
		if (adapter != null) {
			// The selection is toggled first and then saved, so the stored spec includes the new
			// selection.
			adapter.toggleSelection(position, selected, true);
		}
		saveSortAndRefresh(false);
	}
	protected void restoreInstanceData(RestartState inst)
	{
		if (inst == null) return;
		shelfId =  (int) inst.version;
		sortSpec = (String)inst.data;
	}
}
