/*
 * Activity, built on ShelfItems, that lists stored items matching the text in a search field.
 * Typing restarts a debounce: each change posts a delayed 10162 request tagged with a fresh value
 * of the static searchCounter. handleCallback runs the lookup only if no newer id has been issued
 * since. Enter, the IME search/done/go actions, intents, restored state, scanned barcodes and the
 * value dialogs all end in openNewItemEditor, which hides the keyboard and calls showLookupAction.
 * That method skips when the text equals lastSearchText and otherwise calls refreshItems, while
 * queryItems builds the provider query from the same text.
 */
package com.evvinia.lib.shelfapps;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.drawer.RestartState;
import app.drawer.ThemeManager;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.util.List;

/**
 * 
 * Local item search activity
 * 
 */
public class ShelfItemSearchPopup extends ShelfItems {
	
	// globals
    protected static int searchCounter = 0;
    /**
     * Query last written by createShelf; while it is blank handleIntent processes incoming
     * intents, and once set handleIntent returns false straight away.
     */
    protected String lastQuery = "";
    /**
     * Text of the last lookup actually run; showLookupAction compares against it to skip repeats,
     * and createShelf and search_clicked reset it to "" to force the next lookup.
     */
    protected String lastSearchText = "";
	
    // LOOKUP SECTION -----------------------------------------------------------------------------------------//
    
    // run the search for the current text
	private void showLookupAction() {
    	// The counter is bumped even when the lookup is skipped below, so a 10162 request still
    	// pending from a keystroke no longer matches and cannot start a second lookup.
    	nextSearchId();
    	// get searchtext
    	String searchStr = getSearchText();
    	// if same as last search, then skip
    	if (searchStr.equals(lastSearchText)) {
	    	// Equal text means no requery, so a repeated Enter or a debounce firing on unchanged
	    	// text does nothing; since both start as "", an empty field is skipped too.
	    	return;
	    }
    	lastSearchText = searchStr;
    	AppLog.warn("ITEM SEARCH", "search '" + lastSearchText + "'");
    	refreshItems();
	}	
	
	/**
	 * Returns the current text of the search field.
	 */
	private String getSearchText() {
		// The view is looked up on every call, so this only works once setupContent has set the
		// list_search layout.
		TextView textfield = (TextView) findViewById(ViewIds.search_text);
		return textfield.getText().toString();
	}
	
	/**
	 * Issues ids from 1 to 1001: at 1000 it returns 1001, and the next call sees 1001 > 1000,
	 * resets to 0 and returns 1. The counter is static, so all instances of this activity share
	 * it.
	 */
	private int nextSearchId() {
    	// reset count if too high
    	if (searchCounter > 1000) {
    		searchCounter = 0;
    	}
		return ++searchCounter;
	}

    // ADD MENU -----------------------------------------------------------------------------------------------//

    private void showAddMenu() {
        // Only hides the search field's keyboard; startNewContent and lookup_clicked call it for
        // that alone.
        UiHelper.hideKeyboard(this, ViewIds.search_text);
    }

    private void openNewItemEditor() {
        showAddMenu();
        showLookupAction();
    }

    /**
     * Reached from handleCallback; the counter is bumped here and again in showLookupAction, and
     * any exception thrown by the posted lookup is swallowed.
     */
    private void openShelfLookup() {
		// perform lookup
    	nextSearchId();
        runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	            	showLookupAction();
	            } catch (Exception ex) {
	            }  
	        }
        });
	}

	private void showItemTypeDialog() {
		try {
        	// start delayed search
			int searchID = nextSearchId();
			// The request id is the fresh counter value, which handleCallback compares with
			// searchCounter when the message is delivered.
			ActionRequest r = new ActionRequest(searchID, 10162, "", callbackHandler);
        	Message msg = new Message();
            msg.obj = r;
            AppLog.warn("ITEM SEARCH", "Post + " + searchID);
			// 3000 ms with AppSettings.longSearchDelay, else 1200 ms. Example: three letters typed
			// 500 ms apart post ids n, n+1 and n+2, and only n+2 still equals the counter when it
			// fires.
			long trigDelay = (AppSettings.longSearchDelay ? 3000 : 1200);
        	callbackHandler.sendMessageDelayed(msg, trigDelay);
        	// handled in handleCallback, only the latest request runs
		} catch (Exception ex) {
			AppLog.error("ITEM SEARCH", "autosearch trigger error: " + ex.getMessage());
		}
	}
	
    // ACTIVITY SETUP -----------------------------------------------------------------------------------------//

	/**
	 * Adds lookups for ISBN codes in the search text that are not yet stored
	 */
    @Override
    protected void addMissingItems() {
        // Counts codes that were not found and were handed to ScanHelper; the toast shows this
        // count even when it is 0.
        int missingCount = 0;
    	// split ISBNs on comma and semicolon
    	String[] isbnCodes = CommonUtils.stripTrimmedSurrounding(getSearchText(), "%").split("[;,]");
    	// The text goes through CommonUtils.stripTrimmedSurrounding with "%" and is then split on
    	// either separator, so "a, b;c" gives three entries, each trimmed before the charset
    	// check.
    	for (int i = 0; i < isbnCodes.length; i++) {
    		String isbn = isbnCodes[i].trim();
    		// confirm ISBN format
        	if (BookCodes.isIsbnCharset(isbn)) {
        		// check for item in DB first, if none found, send request to ScanHelper
        		int dataId = ShelfUiHelper.lookupItemId(getContentResolver(), isbn, false, AppSettings.scanDuplicates, shelfName);
        		// A result of 0 or below counts as not stored; AppSettings.scanDuplicates and
        		// shelfName are passed straight through to the lookup.
        		if (dataId <= 0) {
                    missingCount++;
        			ScanHelper.addMultiScanItem(session, activity, imageLoader, scanMode, isbn, shelfName);
        		}
        	}
    	}
        UiHelper.showShortToast(this,missingCount + " " + ResourceText.getString(this, StringResourceIds.msg_added_missing));
    }

    @Override
    protected void setupContent() {
        // The layout must be set before the view lookups below and before getSearchText can work.
        setContentView(LayoutIds.list_search);
        setTitle(ResourceText.getString(this, StringResourceIds.app_name_local_search));
        setEmptyHints();
        // set keyListeners
        TextView textfield = (TextView) findViewById(ViewIds.search_text);
        textfield.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return onSearchKey(v, keyCode, event);
            }
        });
        // Every text change, including setText in createShelf, restarts the debounce through
        // showItemTypeDialog.
        textfield.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // restart the delayed search on each change
            	showItemTypeDialog();
            }
        });
        // action listener
        textfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textfield, int actionId, KeyEvent event) {
                // on search, done or go
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_GO)) {
                    openNewItemEditor();
                    return true;
                }
                // Other action ids are left unhandled so the default editor handling applies.
                return false;
            }
        });
        setDrawerItemVisible(ViewIds.menu_drawer_search, false);
    }

    @Override
	protected Cursor queryItems() {
		AppLog.verbose("INIT ITEMS", "get cursor");
		// The selection string is passed to the provider as built here; its single argument is the
		// trimmed search text wrapped in % wildcards, e.g. "abc" becomes "%abc%".
		String selection = "??" + 0;
		String[] searchStr = new String[] {"%"+getSearchText().trim()+"%"};
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(ShelfContentProvider.itemUri, null, selection, searchStr, null);
		return cursor;
	}

    /**
     * Returns true when the intent was consumed (restored state, a search, a query extra or a
     * view), and false when lastQuery is already set or the intent matches none of these.
     */
    @Override
    protected Boolean handleIntent(Intent intent) {
        // only handle the intent when no query has been set yet
        if (CommonUtils.isNullOrBlank(lastQuery)) {
            // get item code from intent
            String tempItemCode = intent.getStringExtra("code");
            // A non-empty "code" extra is copied into itemCode; an empty or missing one leaves the
            // current value.
            if ((tempItemCode != null) && (tempItemCode.length() > 0)) {
                itemCode = tempItemCode;
            }
            // check for saved instance
            RestartState dData = (RestartState) getLastCustomNonConfigurationInstance();
            // State kept across a configuration change is preferred; ThemeManager's saved state is
            // the fallback, and any error reading it is ignored.
            if (dData == null) {
                try {
                    dData = (RestartState) ThemeManager.getSavedState(this);
                } catch (Exception nex) {
                }
            }
            if (dData != null) {
                // Only state that holds data is restored; otherwise the intent is handled as a new
                // one.
                if (dData.data != null) {
                    restoreInstanceData(dData);
                    // already loaded, so no need
                    return true;
                }
            }
            AppLog.verbose("ITEM SEARCH", intent.getAction() + " vs " + Intent.ACTION_SEARCH);
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                // set searchtext value from search
                String tempQuery = intent.getStringExtra(SearchManager.USER_QUERY);
                // The user-typed query wins over the QUERY extra; an ACTION_SEARCH intent returns
                // true even when both are empty.
                if (tempQuery == null) {
                    tempQuery = intent.getStringExtra(SearchManager.QUERY);
                }
                AppLog.verbose("GBS SEARCH", "" + tempQuery);
                if (tempQuery != null) {
                    if (tempQuery.length() > 0) {
                        createShelf(tempQuery);
                        openNewItemEditor();
                    }
                }
                return true;
            }
            // query passed without search action
            String tempQuery = intent.getStringExtra(SearchManager.QUERY);
            // Any other action with a non-empty QUERY extra is searched here; since this runs
            // before the ACTION_VIEW check, a VIEW intent carrying QUERY is searched and never
            // opened by id.
            if ((tempQuery != null) && (tempQuery.length() > 0)) {
                AppLog.verbose("ITEM SEARCH", "" + tempQuery);
                if (tempQuery != null) {
                    if (tempQuery.length() > 0) {
                        createShelf(tempQuery);
                        openNewItemEditor();
                    }
                }
                return true;
            }
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                // set searchtext from search
                String viewQuery = intent.getStringExtra(SearchManager.USER_QUERY);
                if (viewQuery == null) {
                    viewQuery = intent.getStringExtra(SearchManager.QUERY);
                }
                AppLog.verbose("ITEM SEARCH", "" + viewQuery);
                if (viewQuery != null) {
                    if (viewQuery.length() > 0) {
                        createShelf(viewQuery);
                    }
                }
                // open the item directly if the data holds an id
                try {
                    // parseId reads the last path segment of the data URI; a missing URI or one it
                    // cannot parse throws, is caught, and the code falls through to a plain
                    // search.
                    long id = ContentUris.parseId(intent.getData());
                    if (id != 0) {
                        Uri u = ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);
                        // This activity finishes and hands over to the editor for that item under
                        // request code 10264, so no search results are shown.
                        finish();
                        Intent intent2 = new Intent(Intent.ACTION_EDIT, u);
                        startActivityForResult(intent2, 10264);
                        return true;
                    }
                } catch (Exception e) {
                }
                // fall back on search
                openNewItemEditor();
                return true;
            }
        }
        return false;
    }
    
 // RESTORE DATA -------------------------------------------------------------------------------------------//

	@Override
	public Object onSaveInstanceData() {
		// Extends the parent's saved state, or a new RestartState when the parent returns none,
		// with the current text under "searchText", which restoreInstanceData reads back.
		RestartState saved = (RestartState) super.onSaveInstanceData();
		if (saved == null) { saved = new RestartState(); }
		saved.extras.put("searchText", getSearchText());
		// When not standalone, startNewContent(true) is called, which here only hides the
		// keyboard.
		if (!standalone) {
			startNewContent(true);
		}
		return saved;
	}
	
    // MENUS EVENTS -------------------------------------------------------------------------------------------//
	
	public void lookup_clicked(View view) {
    	showAddMenu();
    	ShelfUiHelper.createSearchFieldDialog(this, callbackHandler);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// set vars before super.onCreate
		shelfType = 2;
        screenId = "screen-search";
		super.onCreate(savedInstanceState);
        // These overwrite whatever the parent set during onCreate: premium off, shelfId -2 and the
        // local search title as shelfName.
        premium = false;
		shelfId = -2L;
		shelfName = ResourceText.getString(this, StringResourceIds.app_name_local_search);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Each entry stores the current search text with this shelf, passing 0 as the first
		// argument for favourites and 1 to 3 for the quicklists; the _random entries pass true as
		// the seventh argument.
		if (item.getItemId() == ViewIds.menu_home_favourites_set) {
			AppSettings.setFavourite(this, 0, 3, shelfId, shelfName, 0, false, getSearchText());
			return true;
		} else if (item.getItemId() == ViewIds.menu_home_quicklist_set) {
			AppSettings.setFavourite(this, 1, 3, shelfId, shelfName, 0, false, getSearchText());
			return true;
		} else if (item.getItemId() == ViewIds.menu_home_quicklist_2_set) {
			AppSettings.setFavourite(this, 2, 3, shelfId, shelfName, 0, false, getSearchText());
			return true;
		} else if (item.getItemId() == ViewIds.menu_home_quicklist_3_set) {
			AppSettings.setFavourite(this, 3, 3, shelfId, shelfName, 0, false, getSearchText());
			return true;
		} else if (item.getItemId() == ViewIds.menu_home_quicklist_set_random) {
			AppSettings.setFavourite(this, 1, 3, shelfId, shelfName, 0, true, getSearchText());
			return true;
		} else if (item.getItemId() == ViewIds.menu_home_quicklist_2_set_random) {
			AppSettings.setFavourite(this, 2, 3, shelfId, shelfName, 0, true, getSearchText());
			return true;
		} else if (item.getItemId() == ViewIds.menu_home_quicklist_3_set_random) {
			AppSettings.setFavourite(this, 3, 3, shelfId, shelfName, 0, true, getSearchText());
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// hide menu items not used when searching
		setMenuItemVisible(menu, ViewIds.menu_shelf_search, false);
		setMenuItemVisible(menu, ViewIds.menu_shelf_filter, false);
		setMenuItemVisible(menu, ViewIds.menu_shelf_library, false);
		setMenuItemVisible(menu, ViewIds.menu_shelf_scan_search, false);
		setMenuItemVisible(menu, ViewIds.menu_shelf_type_search, false);
		return result;
	}
	
	public void search_clicked(View view) {
    	// Clearing lastSearchText makes showLookupAction query again even when the text has not
    	// changed.
    	lastSearchText = "";
    	openNewItemEditor();
        return;
	}
	
	@Override
	protected Boolean startNewContent(Boolean isNeeded) {
		// hide keyboard
		showAddMenu();
		// Always returns true, whatever isNeeded is.
		return true;
	}
	
	// RESTORE DATA -------------------------------------------------------------------------------------------//
	@Override
	protected void restoreInstanceData(RestartState dData) {
		// call super
		super.restoreInstanceData(dData);
		// restore the search text
		if (dData != null) {
			// Whatever is stored under "searchText" is cast to String and goes through
			// createShelf, which also resets lastSearchText so the lookup below is not skipped.
			createShelf((String) dData.extras.get("searchText"));
		}
    	// Runs even when dData is null, so a restore always ends with a lookup attempt on the
    	// current field text.
    	openNewItemEditor();
	}
    
    private void createShelf(String query) {
        TextView textfield = (TextView) findViewById(ViewIds.search_text);
        // setText fires the TextWatcher, which posts a delayed lookup; a lookup run right after
        // through openNewItemEditor bumps searchCounter, so that delayed request is then skipped.
        textfield.setText(query);
        lastQuery = query;
		// Cleared so the next showLookupAction queries even if this same text was searched before.
		lastSearchText = "";
    }

	// QUERY TEXT LISTENERS -----------------------------------------------------------------------------------//

    public boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Perform enter action
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Enter is consumed on both down and up, but only the down event searches, so one
                // key press gives one lookup.
                openNewItemEditor();
            }
            // consume event
            return true;
        }
        return false;
    }
    
	@Override
	protected boolean handleCallback(ActionRequest response) {
		int callbackAction = response.action;
		switch (callbackAction) {
			case 10162: {
                // if id does not equal current searchID value, then skip
                if (response.id == searchCounter) {
                    AppLog.warn("ITEM SEARCH", "Run: " + response.id);
                    openShelfLookup();
                }
                // Stale 10162 requests still return true, so they are consumed here and never
                // reach the parent handler.
                return true;
			}
			case 10172: {
                // Any scan state other than 1 merges the barcode into the search text and
                // searches; state 1 leaves everything as it was.
                int scanState = ScanHelper.resolveScanResult(this, response, true);
                String barcode = response.text;
                if (scanState != 1) {
                    addItemByType(barcode);
                    openNewItemEditor();
                    pendingAction = null;
                    // continue scanning
                    if ((int) response.id == 10125) {
                        // The id is cast to int and compared with 10125, the same code passed back
                        // to launchScanner.
                        ScanHelper.launchScanner(this, 10125);
                    }
                }
                return true;
			}
			case 10304: {
                // choiceValues and choices must line up by index: the chosen index gives both the
                // type code and its label.
                if (response.selection >= 0) {
					// ask for a value for the chosen type
					@SuppressWarnings("unchecked")
					List<Integer> values = (List<Integer>)response.choiceValues;
					String value = "" + ((CharSequence[])response.choices)[response.selection];
					int typeCode = values.get(response.selection);
					// The type code serves as the request id and r.id; selection starts at -999,
					// which matches neither branch of the 10305 case until the dialog changes it.
					Long randId = (long) typeCode;
					// update
					ActionRequest r = new ActionRequest(randId, 10305, "", callbackHandler);
					r.id = typeCode;	// value
					r.key = value;		// label
					r.selection = -999;
					dialog = ShelfUiHelper.showValueSelectDialog(this, value, typeCode, "", false, r, callbackHandler);
				}
				return true;
			}
			case 10305 : {
                // -100 reopens the value as free text in an input dialog that answers with another
                // 10305 request; 0 or more with a non-empty value searches for that value; any
                // other selection, such as -999, does nothing.
                if (response.selection == -100) {
                    ActionRequest r = new ActionRequest(response.id, 10305, "", callbackHandler);
                    r.id = response.id;
                    r.key = response.key;
					r.selection = -999;
					dialog = UiHelper.showInputDialog(this, 3, false, response.key, ResourceText.getString(this, StringResourceIds.dlg_update_value), r);
				} else if (response.selection >= 0) {
                    String value = response.value;
                    if (value != null) {
                        if (value.length() > 0) {
                            createShelf(response.value);
                            openNewItemEditor();
                        }
                    }
                }
                return true;
            }
		}
		// Every other action is left to the ShelfItems handler.
		return super.handleCallback(response);
	}

    /**
     * Merges a scanned code into the search text without duplicating entries that are already
     * there.
     */
    private void addItemByType(String barcode) {
        String code = CommonUtils.stripSurrounding(barcode, ",");
        code = CommonUtils.stripSurrounding(code, ";");
        // A barcode that is empty after stripping commas and semicolons at its ends is ignored.
        if (code.isEmpty()) {
            return;
        }
        String search = getSearchText();
        search = CommonUtils.stripSurrounding(search, ",");
        search = CommonUtils.stripSurrounding(search, ";");
        // Both sides are fenced with commas and ";" is treated as ",": text "x;y" with code "y"
        // gives ",x,y," containing ",y,", so nothing changes, while code "z" gives "x;y,z". Text
        // with no separator that fails the ISBN charset check is replaced by the code.
        if (!(","+search.replace(";",",")+",").contains(","+code+",")) {
            if (search.isEmpty()) {
                // nothing existing, use simple value
                search = code;
            } else if (search.contains(",") || search.contains(";") || BookCodes.isIsbnCharset(search)) {
                // append to the existing list
                search += ","+code;
            } else {
                // otherwise replace it
                search = code;
            }
            // createShelf writes the new text and clears lastSearchText; the caller then runs the
            // lookup.
            createShelf(search);
        }
    }
}
