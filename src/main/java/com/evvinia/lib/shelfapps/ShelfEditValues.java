/*
 * Shows the values stored for one column, each with its title and count_all, and lets the user
 * add, rename, merge, delete or search a value. The column comes from the "column_id" extra, and
 * every provider URI is built as the intent's data URI plus columnId, plus the value id for a
 * single row. Each dialog carries an ActionRequest with an action code and callbackHandler, and
 * its result comes back through handleCallback, which sends it to addValue, updateValue or
 * deleteValue. Writes rely on loadValues having filled in the intent's data URI when it was
 * missing.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

public class ShelfEditValues extends ShelfBaseActivity implements AdapterView.OnItemClickListener {

	protected ShelfEditValues self = this;
	
	//SETTINGS
	private String fieldName;
	/**
	 * Column whose values are listed and edited; read from the "column_id" extra in onCreate (0
	 * when absent) and appended to every content URI.
	 */
	private int columnId;
	
	private void showAddValueDialog() {
		// On confirm the typed text returns as result.value under action 10110, which
		// handleCallback passes to addValue.
		UiHelper.showInputDialog(this, 3, false, 
				ResourceText.getString(this, StringResourceIds.dlg_new_value_title), 
				ResourceText.getString(this, StringResourceIds.dlg_new_value_msg), 
				new ActionRequest(0,  10110, "", callbackHandler));
	}
	
	private void showEmptyMessage(){
		ResourceText.setViewTextById(this, android.R.id.empty, StringResourceIds.no_values, 0);
		// The same no_values text goes to both the platform empty-view id and the layout's own
		// list_empty id.
		ResourceText.setViewTextById(this, ViewIds.list_empty, StringResourceIds.no_values, 0);
	}
	
	//////////////////////////
	// Item edit handlers
	//////////////////////////
	
	private void mergeValue(String title, long valueId) {
		// Merging is a rename onto an existing title: the chosen value returns under action 10146
		// and handleCallback calls updateValue with it.
		String dlgTitle = ResourceText.getString(this, StringResourceIds.dlg_merge_value_title) + ": " +  title;
		final ActionRequest dlgActionValue = new ActionRequest(valueId, 10146, title, callbackHandler);
		dialog = ShelfUiHelper.showValueSelectDialog(this, dlgTitle, columnId, title, false, dlgActionValue, callbackHandler);
	}
	
	private void showRenameDialog(String title, long id){
		// Returns action 10111 with the old title as text and the typed replacement as value.
		UiHelper.showInputDialog(this, 3, false, 
				ResourceText.getString(this, StringResourceIds.dlg_rename_value_title) + ": " + title, 
				ResourceText.getString(this, StringResourceIds.dlg_rename_value_msg), 
				new ActionRequest(id, 10111, title, callbackHandler));
	}
	
	@SuppressWarnings("unused")
	private Boolean applyIntent(Intent intent){
		Boolean updated = false;
		
		return updated;
	}
	
	protected void loadValues(){
		try{
			Intent intent = this.getIntent();
			// addValue, updateValue and deleteValue all build their URIs from
			// getIntent().getData(), so the default must be set before any of them runs.
			if(intent.getData() == null)
				intent.setData(ShelfContentProvider.valueUri);
			
            AppLog.verbose("INIT VALUES", "get cursor " + columnId);
			// Queries valueUri with columnId appended, e.g. column 5 gives valueUri/5; the cursor
			// must supply _title and count_all, and CursorAdapter also needs an _id column.
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(ShelfContentProvider.valueUri, columnId), null, null, null, null);
			
			SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this, 
					LayoutIds.value_listitem, 
					c, 
					new String[] { "_title", "count_all" }, 
					new int[] { ViewIds.field_title, ViewIds.field_count });
			
			setListAdapter(listAdapter);
			
			// Plain taps are turned into long clicks in onItemClick, so both open the context menu
			// registered below.
			listView.setOnItemClickListener(this);
			
            registerForContextMenu(listView);
            applyIntent(getIntent());
            AppLog.verbose("EDIT VALUES", "Ready");
			
		}catch(Exception ex){
	    	// Any failure while loading is logged and shown as a toast; the activity stays open.
	    	AppLog.error("INIT VALUES", ex.getMessage());
            UiHelper.showToast(this, ex.getMessage());
		}
	}
	
	@Override 
	protected boolean handleCallback(ActionRequest result){
		switch(result.action){
			case 10110:
				addValue(result.value);
				break;
			case 10111:
				updateValue(result.id, result.text, result.value);
				break;
			case 10112:
				// Only selection 1 counts as confirmation; any other answer leaves the value in
				// place.
				if(result.selection == 1)
					deleteValue(result.id, result.text);
				break;
			case 10146:
				// A negative selection means nothing was picked, and a blank pick is also ignored.
				if(result.selection >= 0){
					AppLog.verbose("edit values", "merge into " + result.value);
					if(!CommonUtils.isNullOrBlank(result.value))
						updateValue(result.id, result.text, result.value);
				}
				break;

			default:
				// Codes not handled here go to the base activity.
				return super.handleCallback(result);
		}
		return true;
	}

	@SuppressWarnings("unused")
	public void add_value_clicked(View v){
		// Same action as the add item in the options menu.
		showAddValueDialog();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		Cursor c;
		try{
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// A cursor adapter's getItem returns the cursor positioned on that row, so the
			// getString calls below read the clicked row's title.
			c = (Cursor) getListAdapter().getItem(info.position);
			if(c == null)
				return false;
		}catch(Exception ex){
			// A missing cursor or a menuInfo of another type leaves the item unconsumed.
			return false;
		}
		
		int itemId = item.getItemId();
	    if(itemId == ViewIds.menu_value_rename){
	    	// info.id is the row's _id from the adapter and serves as the value id in the URIs.
	    	showRenameDialog(c.getString(c.getColumnIndex("_title")), info.id);
	        return true;
	    }else if(itemId == ViewIds.menu_value_merge){
	    	mergeValue(c.getString(c.getColumnIndex("_title")), info.id);
	        return true;
	    }else if(itemId == ViewIds.menu_value_delete){
	    	confirmDelete(c.getString(c.getColumnIndex("_title")), info.id);
	        return true;
	    }else if(itemId == ViewIds.menu_value_search){
	    	searchValue(c.getString(c.getColumnIndex("_title")), info.id);
	    	return true;
	    }
	    return super.onContextItemSelected(item);
	}
	
	
	/////////////////////////////////
	//Activity lifecycle & restore
	/////////////////////////////////

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
        columnId = intent.getIntExtra("column_id", 0);
        ItemState def = AppSettings.getColumn(columnId);
        fieldName = def.label;
        // An empty column label falls back to the "field not set" string for the title.
        if(fieldName.length() == 0) fieldName = ResourceText.getString(this, StringResourceIds.pref_field_not_set);
        // The result starts as RESULT_CANCELED with the launching intent attached.
        setResult(RESULT_CANCELED, intent);
        // "{0}" in the title template is replaced by the field name.
        setTitle(ResourceText.getString(this, StringResourceIds.app_name_editfields).replace("{0}", fieldName));

        setContentView(LayoutIds.list_values);
        // Runs after setContentView because the empty views must exist to receive the text.
        showEmptyMessage();        
        
        loadValues();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onNewIntent(Intent intent){
    	// Replacing the intent makes later getIntent() calls, including the URI builders, see the
    	// new one.
    	setIntent(intent);
    	applyIntent(intent);
    }

    @Override
    public Object onSaveInstanceData() { 
		return null; 
    }
    
	///////////////////////
	// list events
	///////////////////////

    @Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    // Only the list view gets this menu.
	    if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info;
			Cursor c;
			try{
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				c = (Cursor) getListAdapter().getItem(info.position);
				if(c == null)
					return;
			}catch(Exception ex2){
				return;
			}
			// Header reads as the menu_value text, ": " and the row's title.
			menu.setHeaderTitle(ResourceText.getString(this, StringResourceIds.menu_value) + ": " + c.getString(c.getColumnIndex("_title")));
			getMenuInflater().inflate(MenuIds.menu_value_context, menu);
			ShelfUiHelper.localizeMenu(this, menu);
	    }
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(MenuIds.menu_simple_add, menu);
		ShelfUiHelper.localizeMenu(this, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if(item.getItemId() == ViewIds.menu_simple_add){
	    	showAddValueDialog();
			return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		ShelfUiHelper.localizeMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Tapping a row opens the same context menu as a long press.
		UiHelper.performLongClick(v);
	}
	
    ////////////////////////
    //data operations
    ////////////////////////
    
    private void addValue(String value){
		if(value == null)
			return;
		value = value.trim();
		// Null or blank input is dropped; "  Red " is inserted as "Red".
		if(value.length() == 0) return;
		
		ContentValues cv = new ContentValues();
		cv.put("_title", value);
		Uri uri = getIntent().getData();
		// New values are inserted under data URI plus columnId.
		uri = ContentUris.withAppendedId(uri, columnId);
		getContentResolver().insert(uri, cv);
		
		UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.dlg_new_value_done) + " " + value);
    }
    
	private void searchValue(String value, long id){
		ShelfUiHelper.startPopupSearch(this, value);
	}
	
	private void confirmDelete(String title, long id) {
		// A confirmed answer returns action 10112 with the value id and title.
		UiHelper.showOkCancelDialog(this, 
				ResourceText.getString(this, StringResourceIds.dlg_delete_value_title) + ": " + title, 
				ResourceText.getString(this, StringResourceIds.dlg_delete_value_msg), 
				new ActionRequest(id, 10112, title, callbackHandler));
	}

    private void deleteValue(long id, String title){
		// A null title or id 0 aborts without touching the provider.
		if(title == null || id == 0) return;
		
		Uri uri = getIntent().getData();
		uri = ContentUris.withAppendedId(uri, columnId);
		uri = ContentUris.withAppendedId(uri, id);
		
		// Success means exactly one row deleted; zero or several rows show the failure toast.
		if(getContentResolver().delete(uri, null, null) == 1)
			UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.dlg_delete_value_done) + " " + title);
		else
			UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.dlg_delete_value_failed) + " " + title);
    }

    private void updateValue(long id, String title, String newTitle){
    	if(newTitle == null)
    		return;
    	newTitle = newTitle.trim();
    	if(newTitle.length() == 0) return;
		// Null, blank or unchanged titles are skipped; only the new title is trimmed, so renaming
		// "Red" to " Red " does nothing.
		if(title.equals(newTitle)) return;
		
		ContentValues cv = new ContentValues();
		cv.put("_title", newTitle);
		Uri uri = getIntent().getData();
		uri = ContentUris.withAppendedId(uri, columnId);
		uri = ContentUris.withAppendedId(uri, id);
		// Updates the single row at data URI/columnId/id.
		getContentResolver().update(uri, cv, null, null);
		
		UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.dlg_rename_value_done) + " " + title);
    }
}
