/*
 * Runs a background image lookup for the code or title given in the intent and shows the returned
 * image URIs in a grid so the user can pick one. Lookup messages reach handleCallback: partial
 * results go through collectResults, and the finish message also hides the progress dialog and
 * closes the screen when nothing was found. Results are kept in imageUris and rebuilt into a
 * MatrixCursor whose rows this class binds itself as ViewBinder, loading thumbnails through the
 * shared static ImageLoader and labelling each cell with its temp file's size. Choosing a cell
 * from its context menu returns that URI with RESULT_OK. Across restarts the lookup flags and URI
 * list travel as RestartState extras.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.drawer.RestartState;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Select Image : shows the images found by a lookup in a grid to select one */
public class ImageSelect extends ShelfBaseActivity implements SimpleCursorAdapter.ViewBinder {

	//images	
	protected static ImageLoader imageLoader = new ImageLoader(3, null);
	protected GridView gridView = null;
	protected SimpleCursorAdapter adapter = null;

	//intent data
	protected String lookupCode = "";
	protected String title = "";
	protected String searchText = "";
	protected boolean inLookupList = false; 
	protected boolean lookupFinished = false;
	protected AlertDialog searchDialog = null;

	/**
	 * Lookup results in cursor order; the URI at index i becomes row _id i+1, and that _id is also
	 * the number in the row's temp_<id>.jpg file name.
	 */
	protected List<String> imageUris = new ArrayList<String>();
	/**
	 * CursorAdapter needs the _id column; rows are rebuilt by refreshCursor.
	 */
	protected MatrixCursor uriCursor = new MatrixCursor(new String[]{"uri", "_id"});

	/**
	 * Maps row _id to the size label last bound for that row, so thumbnail messages keyed by
	 * requestId can update it.
	 */
	private HashMap<Long, TextView> thumbnailViews = new HashMap<Long, TextView>();

	/* ------------------------------------------------------- */
	/* INITIALIZATION */
	/* ------------------------------------------------------- */
	
	protected Boolean shouldStartLookup(Intent intent) { 
		// A true result makes initContent treat the start as not a first run, which skips
		// allowLookup.
		return false;
	}

	/** called by activity start */
	protected Boolean allowLookup(Boolean defaultAllow) { 
		// initContent ignores the returned value.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The loader is static and shared, so each instance points its callbacks at its own
		// handler; onResume repeats this.
		imageLoader.setHandler(callbackHandler);
		super.onCreate(savedInstanceState);

		//set result as cancelled for when activity close from error
		setResult(Activity.RESULT_CANCELED, getIntent());
		
		// These flags change the static loader, so they remain set for any later user of it.
		imageLoader.centerCrop = false;
		imageLoader.showPlaceholder = true;
		imageLoader.alwaysLoad = true;
		imageLoader.useTempFiles = true;
		imageLoader.ordered = true;

		imageLoader.minWidth = UiHelper.dpToPx(this, 200);
		// Example: if dpToPx returns 400, the minimum size becomes 400 x 800 px.
		imageLoader.minHeight = imageLoader.minWidth * 2;

		//init layout from intent extras and view
		initLayout();

		// readIntentExtras has already turned null extras into empty strings; closeActivity only
		// posts finish, so the return keeps initContent from running.
		if((lookupCode == null || lookupCode.length() == 0)
				&& (title == null || title.length() == 0))
		{  
			//cancel if no code or title - only need single input
			closeActivity();
			return;
		}

		initContent();
	}

	/**
	 * Extras are read first so the fields are set before content starts; registering the grid
	 * makes long presses open onCreateContextMenu.
	 */
	protected void initLayout()	{ 
		readIntentExtras();

		setContentView(LayoutIds.image_select_grid);
		setTitle(ResourceText.getString(this, StringResourceIds.app_name_select_image));
		
		gridView = (GridView)findViewById(ViewIds.image_select_gridview);
		registerForContextMenu(gridView);
	}
	
	protected SimpleCursorAdapter createAdapter()	{
		// Both mappings use "uri", but setViewValue handles both views, so the label shows the
		// image size rather than the URI. The cursor starts null and refreshCursor supplies it.
		return new SimpleCursorAdapter(this, 
				LayoutIds.image_select, 
				null, 
				new String[] { "uri", "uri" }, 
				new int[] {ViewIds.image_to_select, ViewIds.image_text});
	}

	/**
	 * Posts finish to the UI thread and swallows errors, so any thread may call it; the caller
	 * receives whatever result was set last.
	 */
	private void closeActivity()	{ 
		try
		{
			runOnUiThread(new Runnable() {
				public void run()	{
					try
					{
						activity.finish(); 
					}
					catch(Exception err)	{ 
					} 
				} 
			});
		}
		catch(Exception e)	{ } 
	}

	protected void readIntentExtras()	{ 
		Intent intent = getIntent();
		
		lookupCode = intent.getStringExtra("code"); 
		title = intent.getStringExtra("_title"); 
		searchText = intent.getStringExtra("search_text"); 
		
		if(lookupCode == null) { lookupCode = ""; } 
		if(title == null) { title = ""; } 
		if(searchText == null) { searchText = ""; } 
	}

	/**
	 * On a restart restoreState runs before the adapter exists, so its refreshCursor does nothing
	 * and the grid is filled by refreshCursor in onResume.
	 */
	protected void initContent() {
		// The cache lock taken here is released in onPause.
		imageLoader.lockCache();
		boolean firstRun = true;
		
		try	{ 
			Intent intent = getIntent();

			RestartState state = null;
			//check for state
			state = getRestartState();
			if(state != null) {
				firstRun = false;
				restoreState(state);
			}

			// allowLookup is reached only when there is no restart state and shouldStartLookup
			// returned false.
			if(firstRun) {
				firstRun = !shouldStartLookup(intent);
			}
				
			if(firstRun) {
				allowLookup(firstRun);
			}
			
			// initiate and load content
			AppLog.verbose("SELECT IMAGE ITEMS", "bind view");
			adapter = createAdapter();
			adapter.setViewBinder(this);
			gridView.setAdapter(adapter);
			
		  //set heading if required
			View headingView = findViewById(ViewIds.grid_heading);
			if(headingView != null)
			{
				headingView.setVisibility(searchText.length() == 0 ? View.GONE : View.VISIBLE);
				((TextView) headingView).setText(searchText);
			}

			AppLog.verbose("select", "create=" + inLookupList + " / " + lookupFinished); 
			// After a restart with the dialog open, only the dialog is shown again, because
			// onDestroy leaves the lookup running unless finishing; a finished lookup just shows
			// the restored URIs.
			if(inLookupList) { 
				showSearchDialog();
			}
			else if(!lookupFinished) { 
				startSearch();
			}
		}
		catch(Exception err)
		{ 
			AppLog.error("INIT SELECT IMAGES", err.getMessage()); 
			UiHelper.showToast((Context)this, err.getMessage()); 
		}
		AppLog.warn("SELECT IMAGES ITEMS", "ready");
	}

	@Override
	public Object onSaveInstanceData()	{ 
		try
		{
			AppLog.warn("SELECT IMAGE", "SAVE DATA"); 
			
			RestartState state = new RestartState();
			state.extras.put("inLookupList", inLookupList);
			state.extras.put("lookupFinished", lookupFinished);
			state.extras.put("code", lookupCode);
			state.extras.put("title", title);
			state.extras.put("heading", searchText);
			state.extras.put("count", imageUris.size());
			for(int i = 0; i < imageUris.size(); i++) { 
				 state.extras.put(("uri_" + i), imageUris.get(i));
			}

			return state;
		}
		catch(Exception err)
		{
			AppLog.error("select image", "save data error: " + err.getMessage());
		}
		return null;
	}

	/**
	 * Expects every key onSaveInstanceData writes; a missing flag or count fails on unboxing.
	 */
	protected void restoreState(RestartState state) {
		AppLog.warn("SELECT IMAGE", "LOAD DATA"); 
		
		inLookupList = (Boolean) state.extras.get("inLookupList");
		lookupFinished = (Boolean) state.extras.get("lookupFinished");
		lookupCode = (String) state.extras.get("code");
		title = (String) state.extras.get("title");
		searchText = (String) state.extras.get("heading");
		
		int count = (Integer) state.extras.get("count");
		imageUris.clear(); 
		for(int i = 0; i < count; i++) {
			imageUris.add((String) state.extras.get(("uri_" + i)));
		}
		
		refreshCursor();
	}

	/**
	 * Rebuilds the cursor from imageUris with _id values starting at 1, e.g. [a, b] gives rows (a,
	 * 1) and (b, 2). The swap is posted to the UI thread, where changeCursor also closes the
	 * previous cursor.
	 */
	protected void refreshCursor() {
		if(adapter == null) { return; } // no adapter yet
		
		clearCursor();
		
		uriCursor = new MatrixCursor(new String[]{"uri", "_id"});
		int i = 0; 
		for(String uri : imageUris)	{ 
			i++;
			uriCursor.addRow(new Object[]{uri, i}); 
		}

		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				adapter.changeCursor(uriCursor);
			}
		});
	}

	/**
	 * The adapter is detached on the UI thread, while uriCursor is closed at once on the calling
	 * thread.
	 */
	protected void clearCursor() {
		if(adapter == null) { return; }
		
		Cursor cursor = adapter.getCursor();
		if(cursor != null)	{ 
			activity.runOnUiThread(new Runnable() {
				public void run()	{ 
					adapter.changeCursor(null); 
				} 
			});
		}
		if(uriCursor != null) {
			uriCursor.close();
			uriCursor = null; 
		}
	}

	/* ------------------------------------------------------- */
	/* CONTEXT MENU */
	/* ------------------------------------------------------- */

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Cursor cursor;
		AdapterView.AdapterContextMenuInfo info;
		
		try	{ 
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			cursor = (Cursor) adapter.getItem(info.position);
		}
		catch (Exception e)	{ return false; }

		// Null when the adapter has no cursor or the position is out of range.
		if(cursor == null)	{ return false; }
		
		int uriIndex = cursor.getColumnIndex("uri");
		int idIndex = cursor.getColumnIndex("_id");

		final int itemId = item.getItemId();
		if(itemId == ViewIds.menu_image_select)
		{
			// The URI is returned even if the copy fails; the user only sees a toast.
			try  //save current to disk
			{
				FileHelper.copyImageFile(tempFileName(cursor.getInt(idIndex)), "temp.jpg");
			}
			catch (Exception err)
			{
				UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.error_sd_card) + ": " + err.getMessage());
			}
			//return to calling activity
			Intent intent = new Intent();
			intent.putExtra("image", cursor.getString(uriIndex));
			setResult(RESULT_OK, intent);
			closeActivity();
			return true;
		}
		else if(itemId == ViewIds.menu_image_view)
		{
			viewImage(cursor.getInt(idIndex));
			return true;
		}
		else if(itemId == ViewIds.menu_image_reload)
		{
			try
			{
				// Converts the adapter position to a child index, e.g. position 12 with first
				// visible 8 gives child 4; off-screen cells have no view to reload.
				int visiblePosition = info.position-gridView.getFirstVisiblePosition();
				if(visiblePosition >= 0 && visiblePosition < gridView.getChildCount() )	//if visible, force reload
				{
					View view = gridView.getChildAt(visiblePosition);
					// Called with true where setViewValue passes false for the same argument.
					imageLoader.loadImageFromTag(this,
							(ImageView)view.findViewById(ViewIds.image_to_select),
							cursor.getString(uriIndex), true, false);
				}
			}
			catch(Exception err) {
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View row,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (row.getId() == ViewIds.image_select_gridview)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The header shows the 1-based position.
			menu.setHeaderTitle("# " + (info.position +1)); 
			
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(MenuIds.menu_image_select_context, menu);
			
			ShelfUiHelper.setOptionalIconsVisible(this, menu);
		}
	}

	public void viewImage(int _id)	{ 
		// The result for request code 10264 arrives in onActivityResult, which rebuilds the
		// cursor.
		ShelfUiHelper.pickImageView(this, 10264, tempFileName(_id), "temp_view.jpg");
	}

	/**
	 * Turns a plain click into a long click so the context menu opens.
	 */
	public void item_clicked(View target)	{  //intercept the click and invoke long-click
		UiHelper.performLongClick(target);
	}

	@Override
	protected void onPause() {
		// Balances lockCache in initContent. The cursor is cleared and the dialog dropped, so
		// onResume and showSearchDialog rebuild them.
		imageLoader.unlockCache();
		super.onPause();

		clearCursor();
		
		if(searchDialog != null) { 
			try	{
				searchDialog.dismiss();
				searchDialog = null; 
			}
			catch(Exception err) { 
			}
		}
	}

	@Override
	protected void onResume() { 
		super.onResume();
		
		imageLoader.setHandler(callbackHandler);
		refreshCursor();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() { 
		super.onRestart(); 
	}

	@Override
	protected void onDestroy() { 
		// The search is stopped only when the activity is really finishing, so a configuration
		// change keeps the lookup going.
		// Loading was turned off in onPause; the screen shown by now may have turned it on again.
		if (isFinishing()) {
			stopSearch(false, false);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the intent so getIntent returns it; the extras are not read again and the result
		// of shouldStartLookup is ignored.
		setIntent(intent);
		shouldStartLookup(intent);
	}


	/* ------------------------------------------------------- */
	/* LIST UPDATES */
	/* ------------------------------------------------------- */


	@Override
	protected boolean handleCallback(ActionRequest action) { //handle image and search related messages
		// The base class gets first chance; 10130 carries thumbnails, 10151 partial results and
		// 10150 the finish, the code startSearch puts on its request.
		if(super.handleCallback(action)) {
			return true;
		}

		switch (action.action)
		{
		case 10130:
			handleThumbnailMessage(action); 
			break;

	// messages from search 
		case 10151: //collect the updated list
			try	{ 
				AppLog.verbose("select", "list updated msg"); 
				collectResults(action);
			}
			catch(Exception err) { } 
			break;
			
		case 10150: 
			AppLog.verbose("select", "list finish msg");
			lookupFinished = true; 
			handleListFinished(action);
			break;
			
		default:
			return false;
		}
		return true;
	}

	/**
	 * collectResults reads action.cursor, so it runs before the lookup cursor is released; an
	 * empty result closes the screen with a toast.
	 */
	private void handleListFinished(ActionRequest action) { 
		@SuppressWarnings("unused") String code;

		AppLog.verbose("select", "finish lookup");
		
		hideSearchDialog();

		try {
			collectResults(action);
		}
		catch(Exception err) { } 

		BookInfoLookup.releaseLookupCursor(action);

		code = action.text;	//get current selection code

		if(imageUris.size() == 0)
		{
			UiHelper.showToast((Context)this, ResourceText.getString(this, StringResourceIds.dlg_search_images_empty)); 
			closeActivity();
		}
	}

	private void handleThumbnailMessage(ActionRequest action) { 
		// When the loader takes the result, requestId is used as the row _id to find and update
		// its size label.
		if(imageLoader.deliverResult(action)) { //update image size label
			long cursorId = action.requestId;
			TextView imageText = getTextView(cursorId);
			showImageSize(cursorId, imageText); 
		}
	}

	/**
	 * Synchronized because lookup messages and UI code both call it. Results whose sequence no
	 * longer matches BookInfoLookup.lookupSeq are dropped; see stopSearch.
	 */
	private synchronized void collectResults(ActionRequest action) {	//adds image uris from the lookup cursor
		Cursor cursor = (Cursor) action.cursor;
		if(cursor == null) { return; }			
		if(action.requestSeq != BookInfoLookup.lookupSeq) {//throw out old requests
			return;
		}
		
		// Same count counts as nothing new, so only the grid is refreshed.
		if(imageUris.size() == cursor.getCount()) {	//no new values
			runOnUiThread(new Runnable() { 
				public void run()	{ 
					refreshCursor(); 
				} 
			});
			return;
		}

		//get list of images before deleting
		List<String> existingFiles = new ArrayList<String>();
		for(int i = 0; i < imageUris.size(); i++)	{ existingFiles.add(imageUris.get(i)); } 
		int imageCount = 0; 

		int uriColumn = cursor.getColumnIndex("value_text"); 

		boolean found = cursor.moveToFirst();
		imageUris.clear();
		while(found)	{ 
			imageCount += 1;
			
			// For each result position k the file temp_k.jpg is deleted unless that path string
			// appears in the previous URI list.
			String uri = FileHelper.imageDir + "temp_" + imageCount + ".jpg";
			if(!existingFiles.contains(uri)) { //delete image file if not replacing existing
				FileHelper.deleteFile(uri); 
			}
				
			imageUris.add(cursor.getString(uriColumn));
			found = cursor.moveToNext(); 
		}

		// With an empty cursor imageUris is left cleared but the grid is not refreshed.
		if(imageCount == 0) { return; }//no images
		runOnUiThread(new Runnable() { 
			public void run()	{ 
				refreshCursor(); 
			} 
		} ); 
	}

	private void startSearch()	{ 
		final Message message;
		ActionRequest action;
		SearchCriteria criteria;

		// The request carries code 10150 and text "<code>/<title>", e.g. "123/Dune".
		action = new ActionRequest(0L, 10150, lookupCode + "/" + title, callbackHandler);
		message = new Message();

		imageUris.clear(); 
		
		message.obj = action;
		// The handler is looked up when the callback runs, so the message goes to whichever
		// activity is active then, not to this instance.
		action.callback = new Runnable() { 
			public void run() { 
				Handler handler = ShelfBaseActivity.activeHandler; 
				if(handler != null) { 
					handler.dispatchMessage(message); 
				} 
			} 
		};

		showSearchDialog();
		
		criteria = new SearchCriteria(lookupCode, title, false, false, true, action, true, null, false);
		criteria.inverted = true; 
		criteria.sortOrder = new ActivityCallback(this);
		BookInfoLookup.lookupInBackground(criteria);
	}

	private void showSearchDialog() { 
		inLookupList = true;
		UiHelper.setProgressVisible(this, true); //enable the ui progress indicator
		// A single dialog is reused, and show() also sets inLookupList, which onSaveInstanceData records
		// for restarts.
		if(searchDialog == null) {
			searchDialog = new ProgressDialog(this);
		}

		// Cancelling the dialog stops the search and closes the screen if no images have arrived
		// yet.
		searchDialog.setOnCancelListener (
			new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						try	{
							AppLog.verbose("select", "dialog cancelled");
							stopSearch(true, true); 
						}
						catch(Exception err) { } } });
		
		searchDialog.setMessage(ResourceText.getString(this, StringResourceIds.dlg_search_images));
		searchDialog.show();
	}

	/**
	 * The dialog object is kept after dismiss and reused by showSearchDialog.
	 */
	private void hideSearchDialog()	{ 
		inLookupList = false;
		UiHelper.setProgressVisible(this, false); //disable the ui progress indicator
		if(searchDialog != null) {
			try {
				AppLog.verbose("select", "cancel dialog via hide");
				searchDialog.dismiss();
			}
			catch(IllegalArgumentException err) {
			}
		}
	}

	private void stopSearch(boolean fromUser, boolean closeIfEmpty)	{ 
		AppLog.verbose("select", "stop search requested");
		hideSearchDialog(); 
		// Bumping the sequence makes collectResults ignore any later results from the running
		// lookup.
		BookInfoLookup.lookupSeq += 1;

		lookupFinished = true;
		// onDestroy passes false so a finishing screen never tries to close itself again.
		if(!closeIfEmpty)	{ return; }
		if(imageUris != null && imageUris.size() > 0) { return; }
		
		closeActivity(); 
	}

	private TextView getTextView(long cursorId)	{ 
		return thumbnailViews.get(cursorId); 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) { 
		super.onActivityResult(requestCode, resultCode, resultData);
		
		refreshCursor();
	}

	/**
	 * Example: id 3 gives temp_3.jpg, resolved against FileHelper.imageDir in showImageSize.
	 */
	private String tempFileName(long id)	{ 
		return "temp_" + id + ".jpg";
	}

	@Override
	//dynamically set view value and image size label
	public boolean setViewValue(View view, Cursor cursor, int columnIndex)	{ 
		ImageView thumbnail;

		try	{ 
			int id = cursor.getInt(cursor.getColumnIndex("_id")); 
			if(view.getId() == ViewIds.image_to_select) {
				String uri = cursor.getString(columnIndex);
				
				thumbnail = (ImageView)view;
				thumbnail.setTag(id + ""); 

				imageLoader.loadImageFromTag(this, thumbnail, uri, false, false);

				thumbnail.setVisibility(View.VISIBLE);

				return true;
			}
			else if(view.getId() == ViewIds.image_text) {
				thumbnailViews.put((long) id, (TextView)view); 
				showImageSize(id, (TextView)view); 
				return true;
			}
		}
		catch (Exception e)
		{
			AppLog.error("IMAGE UPDATE", "Error in SetViewValue: " + e.getMessage());
		}

		return false; 
	}

	private void showImageSize(long cursorId, TextView imageText) { 
		if(imageText == null) { return; } 
		int[] size = FileHelper.getImageSize(FileHelper.imageDir, tempFileName(cursorId));
		// Shown as width x height, e.g. "640 x 480".
		imageText.setText(size[0] + " x " + size[1]); 
	}
}
