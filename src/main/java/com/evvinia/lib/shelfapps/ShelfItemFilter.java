/*
 * Lists shelf items that match one column condition, on top of the ShelfItems list. The filter is
 * a column id, a value and an item text, taken once from the "search_type", "search_value" and
 * "search_text" extras and carried across restarts in RestartState extras. showLookupAction turns
 * the filter into a subtitle and notifies the list, and queryItems encodes the filter as a "?F"
 * selection with the shelf id and value as arguments for the content provider to interpret.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import app.drawer.RestartState;

import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.ResourceText;

public class ShelfItemFilter extends ShelfItems {

	/**
	 * Column id used as the filter; 0 means none set yet, a negative id picks the "no" subtitle
	 * and -2147483647 means all items.
	 */
	private int filterType = 0;
	private String filterItem = "";
	private String filterValue = "";

	private void showLookupAction() {
		String subtitle = "";
		
		// -2147483647 selects all items
		if(filterType == -2147483647) {
			subtitle = ResourceText.getString(this, StringResourceIds.txt_info_all_items);
			// All-items mode also forces shelfId to -1.
			shelfId = -1L;
		}else if(filterType != 0) {
			ItemState state = AppSettings.getColumn(filterType);
	        
			// Field template when the column's kind is not 3 and a value is set, otherwise "no"
			// for negative ids and "yes" for the rest; e.g. type 4, kind 1, value "Red" uses the
			// field template with {value} = "Red".
			subtitle = (((state.kind != 3) && (filterValue.length() != 0)) ? 
								ResourceText.getString(this, StringResourceIds.app_title_filter_items_field) 
								: (filterType < 0) ?
									ResourceText.getString(this, StringResourceIds.app_title_filter_items_no)
									: ResourceText.getString(this, StringResourceIds.app_title_filter_items_yes) );
			subtitle = subtitle.replace("{field}", state.label).replace("{value}", this.filterValue);
		}
		
		// A non-empty subtitle gets a " - " prefix.
		if(subtitle.length() > 0) subtitle = " - " + subtitle;
		this.subtitle = subtitle;
		
		// Runs after the subtitle and possibly shelfId have changed.
		this.notifyCursorChanged();
	}

	@Override 
	protected Cursor queryItems(){
    	Cursor c;
    	AppLog.verbose("INIT FILTER ITEMS", "get cursor");
        {
			//get column id
			String selection = "?F" + filterType;
			//get shelf id
			String[] selectionArgs = new String[]{"" + shelfId};
			//get value name
			if(filterType == -2147483647)
				selectionArgs = new String[]{};
			else if(filterValue.length() > 0 || filterType < 0)
				selectionArgs = new String[]{"" + shelfId, filterValue };
			
			c = getContentResolver().query(ShelfContentProvider.itemUri,
		                           null, 
		                           selection, 
		                           selectionArgs,
		                           null);
        }
        return c;
	}
	
	@Override 
	protected void restoreInstanceData(RestartState state){
		super.restoreInstanceData(state);
		// The casts expect the keys written by onSaveInstanceData; unboxing needs filterType to be
		// present.
		this.filterType = (Integer)state.extras.get("filterType");
		this.filterItem = (String)state.extras.get("filterItem");
		this.filterValue = (String)state.extras.get("filterValue");
		showLookupAction();
	}

	@Override
	protected Boolean handleIntent(Intent intent) { 
		
		// Extras are read only while no filter is set, so a later intent keeps the current filter.
		if(this.filterType == 0) {
			String param = intent.getStringExtra("search_type");
			if(param != null && param.length() > 0)
				this.filterType = Integer.parseInt(param);
			
			param = intent.getStringExtra("search_value");
			if(param != null && param.length() > 0) {
				this.filterValue = param;
				
				// search_text is read only when search_value is present.
				param = intent.getStringExtra("search_text");
				if(param != null && param.length() > 0)
					this.filterItem = param;
			}
		}
		showLookupAction();
		
		return false; 
	}

	/////////////////////////////////
	//Activity lifecycle & restore
	/////////////////////////////////

	@Override
    public Object onSaveInstanceData() {
		RestartState state = (RestartState) super.onSaveInstanceData();
		// A null state from the base class is replaced so the filter fields can still be stored.
		if(state == null)
			state = new RestartState();
		
		state.extras.put("filterType", this.filterType);
		state.extras.put("filterItem", this.filterItem);
		state.extras.put("filterValue", this.filterValue);

		return state; 
    }
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so they are in place while the base onCreate runs.
		shelfType = 1;
		screenId = "screen-filtered";
		super.onCreate(savedInstanceState);
		
		premium = true;
		
		// A shelf id of -2 is mapped to -1.
		if(this.shelfId == -2L)
			this.shelfId = -1L;
		
    }

	////////////////////
	//Menu handling
	////////////////////


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == ViewIds.menu_home_favourites_set){
			// The first argument picks the slot, 0 for favourites and 1 to 3 for the quick lists;
			// the boolean is true only for the random variants.
			AppSettings.setFavourite(this, 0, 2, this.shelfId, this.shelfName, this.filterType, false, this.filterValue);
			return true;
		}else if(item.getItemId() == ViewIds.menu_home_quicklist_set){
			AppSettings.setFavourite(this, 1, 2, this.shelfId, this.shelfName, this.filterType, false, this.filterValue);
			return true;
		}else if(item.getItemId() == ViewIds.menu_home_quicklist_2_set){
			AppSettings.setFavourite(this, 2, 2, this.shelfId, this.shelfName, this.filterType, false, this.filterValue);
			return true;
		}else if(item.getItemId() == ViewIds.menu_home_quicklist_3_set){
			AppSettings.setFavourite(this, 3, 2, this.shelfId, this.shelfName, this.filterType, false, this.filterValue);
			return true;
		}else if(item.getItemId() == ViewIds.menu_home_quicklist_set_random){
			AppSettings.setFavourite(this, 1, 2, this.shelfId, this.shelfName, this.filterType, true, this.filterValue);
			return true;
		}else if(item.getItemId() == ViewIds.menu_home_quicklist_2_set_random){
			AppSettings.setFavourite(this, 2, 2, this.shelfId, this.shelfName, this.filterType, true, this.filterValue);
			return true;
		}else if(item.getItemId() == ViewIds.menu_home_quicklist_3_set_random){
			AppSettings.setFavourite(this, 3, 2, this.shelfId, this.shelfName, this.filterType, true, this.filterValue);
			return true;
		}
    	
       return super.onOptionsItemSelected(item);
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		
		MenuItem item = menu.findItem(ViewIds.menu_shelf_filter);
		// The filter item is hidden on this already-filtered screen.
		if(item != null) item.setVisible(false);
		
		return result;
	}
}
