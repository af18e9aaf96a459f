/*
 * Lets the user tick locales and drag them into order, saving each change to preferences at once.
 * The order and selection live in static LocaleSettings, whose order list is also given to the
 * drag list view. saveLocales updates the selected index, stores the joined selection through
 * ShelfPreferences and redraws the rows. Across restarts only a clone of the order list is kept.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;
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

import java.util.ArrayList;

/** Locale selection and ordering dialog */ 
public class LocalesSelect extends ShelfBaseActivity implements DragListener
{
	protected LocaleAdapter dragAdapter;
	protected DragNDropListView<Integer> dragListView = null; 

	/** Front end viewing of locale dialog */ 
	@SuppressWarnings("unchecked")
	private void initView() {
		setContentView(LayoutIds.list_dragable);

		TextView heading = (TextView)findViewById(ViewIds.heading);
		heading.setText(ResourceText.getString(this, StringResourceIds.dlg_locales_help_msg));

		dragAdapter = new LocaleAdapter(this, LayoutIds.simple_dragable_item);
		// The adapter's change callback is posted to the UI thread because saveLocales redraws the
		// list view.
		dragAdapter.onChangeListener = new Runnable() { 
			public void run() {
				runOnUiThread(new Runnable() {
					public void run()	{
						saveLocales(); 						
					}
				});
			}
		};

		dragListView = (DragNDropListView<Integer>) getListView();
		dragListView.setDragListener(this);
		// The list view is given the shared LocaleSettings.order list as its drag values.
		dragListView.setDragValues(LocaleSettings.order);
		dragListView.hideDraggedItem = true;
		dragListView.dragHandleId = ViewIds.field_drag;

		dragListView.setAdapter(dragAdapter);

		/* Restore previous state */
		RestartState state = getRestartState();
		// A restart keeps the dragged order; otherwise the selection is loaded from the stored
		// locales list.
		if(state != null) {	//use the data previously saved in state
			restoreState(state);
		}
		else {
			//load from preferences
			LocaleSettings.selectLocales(AppSettings.localesList);
		}
	}

	@Override
	public void onStartDrag(View view) { }
	@Override
	public void onItemMovedInList(int from, int to, ListView listView) { }
	@Override
	public void onStopDrag(View view) { }

	@Override
	public void onItemMoved(int from, int to) { 
		saveLocales(); 
	}

	private void saveLocales() { 
		LocaleSettings.updateSelectedIndex();
		ShelfPreferences.setLocalesList(this, LocaleSettings.joinSelected());
		dragListView.invalidateViews();
	}
  
  /** Load the locale order from saved state */
  protected void restoreState(RestartState state) {
  	if(state == null) { return; }
  	// Replaces the shared order with the list cloned in onSaveInstanceData.
  	LocaleSettings.setOrder((ArrayList) state.data);
  }
  
  @Override
  public Object onSaveInstanceData() {
  	try	{
  		RestartState state = new RestartState();
  		state.data = LocaleSettings.order.clone();
  		return state;
  	}
  	catch(Exception err)	{
  		AppLog.error("InstanceData", err.getMessage()); 
  	}
  	return null;
  }

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		initView(); 
	}

	@Override
	protected void onDestroy() { super.onDestroy(); }

	@Override
	protected void onPause() { super.onPause(); }

	@Override
	protected void onResume() { 
		super.onResume(); 
	}

	@Override
	protected void onListItemSelected(AbsListView list, View row, int groupPosition, long id) {
		// The row's checkbox is toggled through the adapter, and the result is saved even when
		// there is no adapter.
		CompoundButton checkbox = (CompoundButton) row.findViewById(ViewIds.field_selected);
		if(dragAdapter != null) {
			dragAdapter.toggleSelection(groupPosition, checkbox, true); 
		}
		saveLocales();
	}

}
