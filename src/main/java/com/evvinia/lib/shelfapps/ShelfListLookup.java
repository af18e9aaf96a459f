/*
 * Runs a two-stage flow on one screen. A typed query first passes the network-policy dialog and
 * then runs a background lookup whose rows fill the grid adapter; the ticked rows are later
 * inserted by a worker thread that reports each insert back. Every result, from a search or an
 * add, comes back as an ActionRequest message to callbackHandler and is routed in handleCallback
 * by action code, so the screen code runs on the UI thread. The adding flag is shared between the
 * UI and the add job: it is set before the thread starts, blocks new searches and a second save,
 * and is cleared only by the final report, which also closes the screen.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Find & add: searches the online sources for a typed title or code, lists what they found with
 * whether the catalogue has it, and adds the ticked items to the shelf (extras "shelf",
 * "shelf_id"); each added item is then looked up by its code for the remaining fields.
 */
public class ShelfListLookup extends ShelfBaseActivity {

    /** the network policy allowed the search (ShelfUiHelper.confirmInternetAction) */
    private static final int ACTION_SEARCH = 10160;
    /** the list lookup finished: cursor holds the found rows */
    private static final int ACTION_FOUND = 10161;
    /** one ticked item was added: progress is "done/total" */
    private static final int ACTION_ADDED = 10162;

    /**
     * Static, so every instance of this screen shares it; it is handed to saveItemFromUri for the
     * per-item code lookups.
     */
    private static ImageLoader itemImages = new ImageLoader(2, null);

    /**
     * The shelf the added items go into; it stays empty when the intent has no "shelf" extra, and
     * then no shelf value is written.
     */
    private String shelfName = "";
    private long shelfId = 0;
    private ItemListAdapter adapter;
    private GridView listView;
    private boolean adding = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so any use of screenId during the base setup
        // already sees this value.
        screenId = "screen-lookup";
        super.onCreate(savedInstanceState);
        String shelf = getIntent().getStringExtra("shelf");
        if (shelf != null) shelfName = shelf;
        // The extra may have been stored as a long or as an int. getLongExtra falls back to its
        // default when the value is not a long, and that default is the int read, so both kinds
        // arrive here; the result is 0 when the extra is absent.
        shelfId = getIntent().getLongExtra("shelf_id", getIntent().getIntExtra("shelf_id", 0));
        setTitle(ResourceText.getString(this, StringResourceIds.app_name_lookup_list));
        setContentView(LayoutIds.list_search);
        ResourceText.setViewTextById(this, ViewIds.search_text, 0, StringResourceIds.hint_search_enter);
        // Starts empty; showResults refills it from each lookup cursor.
        adapter = new ItemListAdapter(this, new LookupItem[0], callbackHandler);
        listView = (GridView) findViewById(ViewIds.items_listview);
        listView.setAdapter(adapter);
        // A long press on a grid row opens onCreateContextMenu.
        registerForContextMenu(listView);
        ((TextView) findViewById(ViewIds.search_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action starts a search, not only one particular IME action;
                // returning true consumes the event.
                search_clicked(v);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The image handler is attached again on every resume, not only at creation.
        adapter.setImageHandler(callbackHandler);
    }

    public void search_clicked(View view) {
        final String text = ((TextView) findViewById(ViewIds.search_text)).getText().toString().trim();
        // Blank input does nothing, and so does any search while ticked items are still being
        // added.
        if (text.length() == 0 || adding) return;
        UiHelper.hideKeyboard(this, ViewIds.search_text);
        // the network policy decides; when it forbids the search the dialog says why
        dialog = ShelfUiHelper.confirmInternetAction(this, new ActionRequest(0, ACTION_SEARCH, text, callbackHandler), false);
    }

    /**
     * Does exactly what search_clicked does.
     */
    public void lookup_clicked(View view) {
        search_clicked(view);
    }

    private void startSearch(String text) {
        // The spinner stays visible until showResults hides it for the current request.
        findViewById(ViewIds.prg_items).setVisibility(View.VISIBLE);
        ((TextView) findViewById(ViewIds.list_empty)).setText("");
        // a code is looked up as a code, anything else as a title
        boolean code = BookCodes.isIsbnCharset(text);
        // The query fills exactly one of the first two slots: text in the ISBN charset goes in the
        // first slot with an empty title, and anything else goes the other way. The result comes
        // back as ACTION_FOUND carrying the original text.
        SearchCriteria criteria = new SearchCriteria(code ? text : "", code ? "" : text, false, true, false,
                new ActionRequest(0, ACTION_FOUND, text, callbackHandler), true, null, false);
        criteria.sortOrder = new ActivityCallback(this);
        // Returns at once; showResults runs when the ACTION_FOUND message arrives.
        BookInfoLookup.lookupInBackground(criteria);
    }

    private void showResults(ActionRequest res) {
        MatrixCursor found = (MatrixCursor) res.cursor;
        // a newer search (or leaving the screen) replaced this one
        if (res.requestSeq != BookInfoLookup.lookupSeq) {
            // A stale cursor is still released before returning, and the spinner is left alone
            // because the newer search owns it.
            BookInfoLookup.releaseLookupCursor(res);
            return;
        }
        findViewById(ViewIds.prg_items).setVisibility(View.GONE);
        adapter.loadFromCursor(found);
        // The rows are copied into the adapter first, because the cursor is released right after.
        BookInfoLookup.releaseLookupCursor(res);
        // Marks each found row by whether the catalogue already has it.
        adapter.refreshExistence(this, true);
        String message = "";
        if (adapter.getCount() == 0) {
            // The empty-list text is set only when there are no rows: the lookup's error text if
            // it has one other than "::", otherwise no_results. For example, zero rows with
            // errorText "::" shows no_results, and any rows clear the message.
            message = res.errorText != null && res.errorText.length() > 0 && !res.errorText.equals("::")
                    ? res.errorText : ResourceText.getString(this, StringResourceIds.no_results);
        }
        ((TextView) findViewById(ViewIds.list_empty)).setText(message);
    }

    /** Adds the ticked items on a background thread, then looks each one up by its code. */
    private void addSelected() {
        final List<LookupItem> chosen = new ArrayList<LookupItem>();
        // Gathered on the UI thread, so the worker reads a fixed list and never touches the
        // adapter.
        for (LookupItem item : adapter.items) {
            if (item.selected) chosen.add(item);
        }
        if (chosen.size() == 0) {
            // With nothing ticked, only a toast is shown and adding stays false.
            UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.no_results));
            return;
        }
        // Set before the thread starts, so a second save or a new search in between is ignored.
        adding = true;
        findViewById(ViewIds.prg_items).setVisibility(View.VISIBLE);
        // Read once here rather than per item, so the whole batch follows one setting.
        final boolean lookupAllowed = AppSettings.isBulkSearchAllowed(this);
        // One ActivityCallback serves every code lookup of the batch.
        final ActivityCallback callback = new ActivityCallback(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int added = 0;
                for (LookupItem item : chosen) {
                    ContentValues values = new ContentValues();
                    // Columns are named by ShelfSql.numberedResultAlias with a field id from
                    // ShelfConstants.options and 1; the title column is always written.
                    values.put(ShelfSql.numberedResultAlias(2, 1), item.title);
                    if (item.contributor.length() > 0) values.put(ShelfSql.numberedResultAlias(15, 1), item.contributor);
                    if (item.code.length() > 0) values.put(ShelfSql.numberedResultAlias(11, 1), item.code);
                    else if (item.image.length() > 0) values.put(ShelfSql.numberedResultAlias(5, 1), item.image);
                    if (shelfName.length() > 0) values.put(ShelfSql.numberedResultAlias(1, 1), shelfName);
                    try {
                        Uri uri = getContentResolver().insert(ShelfContentProvider.itemUri, values);
                        // A null URI skips the rest of the loop body, so that item is neither
                        // counted nor reported in progress.
                        if (uri == null) continue;
                        added++;
                        long id = ContentUris.parseId(uri);
                        // Without a code there is no lookup; if the setting forbids bulk search,
                        // rows are added with only the found fields.
                        if (lookupAllowed && item.code.length() > 0) {
                            // the remaining fields (dates, description, image) come from the code lookup
                            ShelfUiHelper.saveItemFromUri(ShelfListLookup.this, itemImages, item.code, item.title,
                                    uri, true, new ActionRequest(0L, 0, item.code, null), false, id, false, callback);
                        }
                    } catch (Exception e) {
                        // A failing insert or lookup is logged and the loop goes on; its progress
                        // is still reported, with added unchanged when the insert itself failed.
                        AppLog.error("LOOKUP LIST", "add failed: " + e.getMessage());
                    }
                    // Progress reports use id 0; with three ticked items, for example, the second
                    // successful insert shows "2 / 3".
                    ActionRequest progress = new ActionRequest(0, ACTION_ADDED, item.title, callbackHandler);
                    progress.progress = added;
                    progress.total = chosen.size();
                    progress.publish();
                }
                // One change notification covers the whole batch and is sent after the last
                // insert.
                ShelfContentProvider.notifyAllChanged(getContentResolver());
                // Id 1 marks the final report, which handleCallback treats as the end of the job.
                ActionRequest done = new ActionRequest(1, ACTION_ADDED, "", callbackHandler);
                done.progress = added;
                done.total = chosen.size();
                done.publish();
            }
        }, "Add Lookup Items").start();
    }

    @Override
    protected boolean handleCallback(ActionRequest res) {
        // The base class gets the first chance; only requests it leaves unhandled reach the
        // switch.
        if (super.handleCallback(res)) return true;
        switch (res.action) {
            case ACTION_SEARCH:
                // Selection 1 is the OK answer of the network dialog; any other answer ends here
                // without searching.
                if (res.selection == 1) startSearch(res.text);
                return true;
            case ACTION_FOUND:
                showResults(res);
                return true;
            case ACTION_ADDED:
                ((TextView) findViewById(ViewIds.list_empty)).setText(res.progress + " / " + res.total);
                if (res.id == 1) {
                    adding = false;
                    findViewById(ViewIds.prg_items).setVisibility(View.GONE);
                    // The toast shows the number actually inserted, which can be lower than the
                    // number ticked.
                    UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.menu_add_selected) + ": " + res.progress);
                    setResult(RESULT_OK);
                    // RESULT_OK and finish happen only on the final report, after the batch
                    // notification.
                    finish();
                }
                return true;
            case 10130:
                adapter.setImageCallback(res);
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_lookuplist, menu);
        ShelfUiHelper.localizeMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menu_lookup_save) {
            // Ignored while a batch is running, so nothing is added twice.
            if (!adding) addSelected();
            return true;
        } else if (id == ViewIds.menu_lookup_select_all) {
            // Passes true only when nothing is ticked; with one or more ticks it passes false.
            adapter.selectAll(adapter.countSelected() == 0);
            return true;
        } else if (id == ViewIds.menu_lookup_images) {
            adapter.setShowImages(!adapter.getShowImages());
            // The title names the next toggle: while images are shown it reads btn_images_off.
            item.setTitle(ResourceText.getString(this, adapter.getShowImages() ? StringResourceIds.btn_images_off : StringResourceIds.btn_images_on));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The position comes from the long-pressed grid row; with no item there, no menu is built.
        LookupItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        if (item == null) return;
        menu.setHeaderTitle(item.title);
        getMenuInflater().inflate(MenuIds.menu_lookup_context, menu);
        ShelfUiHelper.localizeMenu(this, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // The menu info can be null; the item lookup is then skipped and the base class handles
        // the choice.
        LookupItem item = info == null ? null : adapter.getItem(info.position);
        if (item == null) return super.onContextItemSelected(menuItem);
        int id = menuItem.getItemId();
        if (id == ViewIds.menu_lookup_details) {
            // Contributor and code go on two lines of one dialog that has only an OK button.
            dialog = UiHelper.showAlertDialog(this, item.title, item.contributor + "\n" + item.code, 0,
                    ResourceText.getString(this, StringResourceIds.ok), null, null, null);
            return true;
        } else if (id == ViewIds.menu_lookup_matches) {
            UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.menu_view_matches) + ": " + item.count);
            return true;
        } else if (id == ViewIds.menu_lookup_reload_image) {
            // Needs both the row's view and an image value; otherwise the choice is consumed
            // without doing anything.
            if (item.view != null && item.image.length() > 0) {
                ItemListAdapter.imageCache.reloadImage(this, (ImageView) item.view.findViewById(ViewIds.listitem_image), item.image, true, true);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
}
