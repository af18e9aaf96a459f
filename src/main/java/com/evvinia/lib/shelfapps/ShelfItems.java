package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ListIndexSelector;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.CursorSectionIndexer;
import com.evvinia.lib.utility.IndexedCursorAdapter;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.NetworkUtil;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CursorHelper;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.WebClient;
import app.billing.AdManager;
import app.drawer.RestartState;
import app.drawer.ThemeManager;
import app.saf.StorageFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShelfItems extends ShelfBaseActivity implements SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener, View.OnLongClickListener {

    /**
     * Never assigned in this class, so it stays 0 unless changed from outside; buildActionBar,
     * showAddMenu, addTypedItem and the 10202 callback branch on the values 1 and 2.
     */
    protected int shelfType = 0;

    /**
     * -1 makes queryItems fetch every item with no selection, and exportItems then sends the ids
     * it reads from the cursor; any other value filters rows by shelf id, with 0 matching items
     * that have no shelf.
     */
    protected long shelfId = -1;
    protected String shelfName = "";
    protected String subtitle = "";
    /**
     * When non-empty, openNewItemEditor passes this to the editor as both "code" and "_title"; it
     * survives a restart through the "code" key of the restart state.
     */
    protected String itemCode = "";

    /**
     * The same GridView serves both layouts: applyLayoutMode gives it one stretched column in list
     * mode and AUTO_FIT columns of thumbWidth pixels in grid mode.
     */
    protected GridView itemsGrid = null;
    /**
     * Both index fields stay null when the layout has no list_indexer view, and updateIndexer then
     * returns without doing anything.
     */
    protected ListIndexSelector indexSelector = null;
    protected CursorSectionIndexer sectionIndexer = null;
    protected SimpleCursorAdapter cursorAdapter = null;

    /**
     * Set to 0 before continuous scanning and handed to ScanHelper.addMultiScanItem for each code
     * read.
     */
    protected int scanMode = 0;

    /**
     * True while a lookup, image reload or bulk update shows its progress dialog; the cell binders
     * then clear thumbnails instead of loading them, and onResume shows the dialog again.
     */
    protected boolean inLookupList = false;
    protected ProgressDialog progressDialog = null;
    /**
     * Never set to true in this class, so showSearchProgress normally uses the inline prg_items
     * spinner and hides the grid rather than opening a ProgressDialog.
     */
    protected boolean useProgressDialog = false;
    /**
     * Created on first use by showLookupProgress and reused afterwards; hideLookupDialog dismisses
     * it but keeps the reference, while onPause drops it.
     */
    protected AlertDialog lookupDialog = null;
    /**
     * Holds a web-link request while a scan (10129) or a typed search (10161) supplies its text;
     * openWeblink clears it when the link opens.
     */
    protected ActionRequest pendingRequest = null;
    /**
     * Receives the value returned by ScanHelper.showLookupDialog and ScanHelper.handleScanResult,
     * is cleared when a scan result (10172) arrives, and is kept across restarts in slot 1 of the
     * restart data.
     */
    protected ActionRequest pendingAction = null;
    /**
     * Boxed Boolean, put straight into and read straight out of the restart extras; true means the
     * one-column list layout, false the thumbnail grid.
     */
    protected Boolean listViewMode = true;

    /**
     * The borrower name for repeated loan scans: each code scanned with request 10194 is loaned to
     * this name before the scanner opens again.
     */
    protected String loanedToName = "";
    /**
     * While true, taps toggle selection rather than opening rows, checkboxes show, and the options
     * menu and action bar switch to their multi-select forms.
     */
    protected boolean multiMode = false;
    /**
     * Filled by setViewValue with the checkbox view last bound for each cursor position, so
     * toggleSelection can tick or untick a box without redrawing the whole grid.
     */
    protected SparseArray<View> checkViews = new SparseArray<>();
    /**
     * Cursor positions, not item ids, in the order they were picked; collectSelectedItems reads
     * the ids, titles and codes at these positions whenever an action needs them.
     */
    protected ArrayList<Integer> selectedPositions = new ArrayList<>();

    /**
     * Static, so one queue is shared by every instance of this screen; onCreate and onResume
     * replace its callback so results reach the activity currently shown.
     */
    protected static UpdateQueue session = new UpdateQueue();
    /**
     * One loader and its cache are shared by every instance; the activity locks the cache around
     * super.onCreate and in applyDisplayOptions, and unlocks it in onPause.
     */
    protected static ImageLoader imageLoader = new ImageLoader(2, null);

    @Override
    protected void onPause() {
        // The cache lock is released while the screen is hidden; applyDisplayOptions locks it
        // again when onResume runs.
        imageLoader.unlockCache();
        // The dismissal of each dialog is wrapped in a try because the window may already be gone;
        // the reference is cleared only when dismiss succeeds.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ex) {
            }
        }
        if (lookupDialog != null) {
            try {
                lookupDialog.dismiss();
                lookupDialog = null;
            } catch (Exception ex) {
            }
        }
        // Detaching the observer here stops changes made while paused from updating the count of a
        // hidden screen; LoadItemsTask attaches it again to the next cursor.
        if (cursorAdapter != null) unregisterObserver();
        super.onPause();
    }

    /**
     * Static and set once from view resource ids in onCreate; they serve as keys for
     * View.setTag(int, Object), which accepts only application resource ids as keys.
     */
    private static int titleTagKey = 0, shelfTagKey = 0;
    /**
     * gridSizeIndex starts at the global setting and is replaced by applyGridSize; thumbWidth and
     * thumbHeight hold pixel sizes after that call, and the 75 and 95 defaults apply only before
     * it runs.
     */
    private int gridSizeIndex = AppSettings.gridSize, thumbWidth = 75, thumbHeight = 95;
    private int textSize = 12;
    /**
     * -1 until onCreate runs; afterwards 1 when AppSettings.useShelfSort is on and 0 when it is
     * off, which decides whether a grid size choice is stored per shelf or globally.
     */
    private int prefMode = -1;
    /**
     * Id of the last item added by typing; when an image result (10130) for this id is not taken
     * by the image loader, the list is reloaded once and the id reset to -1.
     */
    private long pendingItemId = -1L;

    /**
     * Built with callbackHandler so onChange runs on that handler's thread rather than on the
     * thread that changed the data.
     */
    protected ItemsObserver contentObserver = new ItemsObserver(callbackHandler);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shared loader is pointed at this activity before anything else, because an earlier
        // instance may have left its own handler and callback there.
        imageLoader.setHandler(callbackHandler);
        imageLoader.lockCache();
        session.callback = new ActivityCallback(this);

        // The keys are static, so only the first activity to start assigns them; later instances
        // reuse the same resource ids.
        if (titleTagKey == 0) titleTagKey = ViewIds.listitem_title;
        if (shelfTagKey == 0) shelfTagKey = ViewIds.listitem_shelf;

        screenId = "screen-items";
        premium = true;

        // The image cache stays locked while the base class builds the screen and is unlocked
        // straight afterwards.
        super.onCreate(savedInstanceState);
        imageLoader.unlockCache();

        // Set to OK at once, so the caller sees RESULT_OK whenever this screen closes.
        setResult(Activity.RESULT_OK, getIntent());

        prefMode = AppSettings.useShelfSort ? 1 : 0;

        // The loader's minimum height is double its minimum width: at a density of 2, 85 dp gives
        // 170 px wide and 340 px high. applyGridSize later overwrites both values.
        imageLoader.minWidth = UiHelper.dpToPx(this, 85);
        imageLoader.minHeight = imageLoader.minWidth * 2;

        // Order matters: setupContent sets the layout that bindViews searches, bindViews creates
        // the itemsGrid that setupFromIntent attaches the adapter to, and buildActionBar relies on
        // multiMode, which a restored state may already have set.
        setupContent();

        bindViews();

        setupFromIntent();

        buildActionBar();

        // A stored view mode of 0 or more is a grid size index, so this shelf opens as a grid; -1
        // keeps the list.
        if (AppSettings.getShelfViewMode(shelfId) >= 0) listViewMode = false;

        // centerCrop follows the layout: list rows crop thumbnails to fill, grid cells do not.
        imageLoader.initCache();
        imageLoader.centerCrop = listViewMode;
        applyLayoutMode();

        // true makes LoadItemsTask create and bind a new adapter for the current layout before the
        // cursor is set.
        loadItemsAsync(true);

        pendingAction = ScanHelper.showLookupDialog(this, callbackHandler, pendingAction);
    }

    /**
     * Prepares the adapter and click handling from the launching intent or from a saved restart
     * state; any exception is logged and shown as a toast, leaving the screen as far as it got.
     */
    protected void setupFromIntent() {
        Intent intent = null;
        try {
            intent = getIntent();
            // An intent without data gets the item URI, so later code can read getData() without a
            // null check.
            if (intent.getData() == null) {
                intent.setData(ShelfContentProvider.itemUri);
            }

            boolean handle = true;
            AppLog.verbose("INIT ITEMS", "get config");
            RestartState ri = getRestartState();
            // A restart state means the intent was already handled before the restart, so neither
            // handleIntent nor startNewContent runs and the saved fields are restored instead.
            if (ri != null) {
                handle = false;
                restoreInstanceData(ri);
            }
            AppLog.verbose("INIT ITEMS", "handle action");
            // only start new content when the intent was not already handled as a search or lookup
            if (handle) handle = !handleIntent(intent);

            // handle is always true here, so startNewContent always receives true.
            if (handle) startNewContent(handle);

            AppLog.verbose("INIT ITEMS", "bind listview");
            bindAdapter();

            AppLog.verbose("INIT ITEMS", "misc");

            itemsGrid.setOnItemClickListener(this);
            itemsGrid.setLongClickable(true);
            // A long press enters multi-select with the pressed row already selected; in
            // multi-select the press is consumed and does nothing.
            itemsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // "" + id is never empty, so setMultiMode always adds this position to the
                    // selection.
                    if (!multiMode) setMultiMode(true, "" + id, position);
                    return true;
                }
            });

        } catch (Exception ex) {
            AppLog.error("INIT ITEMS error", ex.getMessage());
            ex.printStackTrace();
            UiHelper.showToast(this, ex.getMessage());
        }
        AppLog.info("INIT ITEMS", "ready");
    }

    /**
     * Extras are read before setContentView so the shelf id and title are ready when the layout
     * and the action bar are built.
     */
    protected void setupContent() {
        readIntentExtras();
        setContentView(LayoutIds.list_items);
        setEmptyHints();
    }

    protected void readIntentExtras() {
        Intent intent = getIntent();

        // only initialise once
        if (shelfId == -1 || shelfId == 0) {
            // A missing "_id" extra gives -1, which means every item; a missing "_title" gives
            // null, which updateTitle replaces with the default shelf name.
            shelfId = intent.getLongExtra("_id", -1);
            shelfName = intent.getStringExtra("_title");
        }

        updateTitle();
    }

    /**
     * Clears and rebuilds the button row for the current mode; every tag passed to addActionButton
     * is matched in action_button_clicked, so a new button needs a branch there as well.
     */
    protected void buildActionBar() {
        LinearLayout linear = null;
        LinearLayout actionBar = (LinearLayout) findViewById(ViewIds.action_bar_area);

        if (actionBar != null) {
            linear = (LinearLayout) actionBar.findViewById(ViewIds.action_buttons);
            // The bar is shown only when the setting is on and the button container exists;
            // otherwise it is hidden, and a missing container also ends the method below.
            if (AppSettings.actionBar && linear != null) {
                actionBar.setVisibility(View.VISIBLE);
            } else {
                actionBar.setVisibility(View.GONE);
            }
        }
        if (linear == null) return;

        linear.removeAllViews();

        // The arrows at each end carry the tag "NONE", which matches no branch in
        // action_button_clicked, so tapping them does nothing there.
        addActionButton(linear, "NONE", StringResourceIds.txt_blank_string, DrawableIds.arrow_left, true);
        if (multiMode) {

            // In multi-select the buttons act on the selection: DELETE and SHELF pass id 0 with
            // the "multi items" label, and the callbacks then use the selected rows.
            addActionButton(linear, "NOMULTI", StringResourceIds.btn_cancel, DrawableIds.btn_color_cancel, true);
            addActionButton(linear, "DELETE", StringResourceIds.btn_delete, DrawableIds.btn_color_delete, true);
            addActionButton(linear, "SHELF", StringResourceIds.btn_shelf, DrawableIds.btn_color_shelf, true);
            addActionButton(linear, "UPDATE", StringResourceIds.btn_update, DrawableIds.btn_color_update, true);
            addActionButton(linear, "LOOKUP", StringResourceIds.btn_lookup, DrawableIds.btn_color_lookup, true);
            addActionButton(linear, "EXPORT", StringResourceIds.btn_export, DrawableIds.btn_color_exportimport, true);

        } else {

            addActionButton(linear, "MULTI", StringResourceIds.btn_multi, DrawableIds.btn_color_multi, true);
            addActionButton(linear, "ADD", StringResourceIds.btn_add, DrawableIds.btn_color_add, true);
            if (shelfType != 2) {
                addActionButton(linear, "SCAN", shelfType == 2 ? StringResourceIds.btn_scan_search : StringResourceIds.btn_scan_item, DrawableIds.btn_color_scan2, true);

                // Column 21 is the one the code pairs with the "loaned" field, and its enabled
                // flag decides whether the library in and out buttons appear.
                ItemState istate = AppSettings.getColumn(21);

                if (istate.enabled) {
                    addActionButton(linear, "LIBIN", StringResourceIds.btn_library_in, DrawableIds.btn_color_scan_in, true);
                    addActionButton(linear, "LIBOUT", StringResourceIds.btn_library_out, DrawableIds.btn_color_scan_out, true);
                }
            }
            addActionButton(linear, "SORT", StringResourceIds.btn_sort, DrawableIds.btn_color_sort, true);
            // Filtering is offered only when shelfType is neither 1 nor 2.
            if (shelfType != 2 && shelfType != 1)
                addActionButton(linear, "FILTER", StringResourceIds.btn_filter, DrawableIds.btn_color_filter, true);
            addActionButton(linear, "UPDATE", StringResourceIds.btn_update, DrawableIds.btn_color_update, true);
            addActionButton(linear, "LOOKUP", StringResourceIds.btn_lookup, DrawableIds.btn_color_lookup, true);
            addActionButton(linear, "EXPORT", StringResourceIds.btn_export, DrawableIds.btn_color_exportimport, true);
            if (shelfType != 2)
                addActionButton(linear, "SEARCH", StringResourceIds.btn_search, DrawableIds.btn_color_search, true);

        }
        addActionButton(linear, "NONE", StringResourceIds.txt_blank_string, DrawableIds.arrow_right, true);
    }

    /**
     * Builds the adapter for the current layout with no cursor; from[i] feeds to[i], so both
     * arrays must keep the same length and order (32 entries in the list layout, 3 in the grid).
     * Shelf rows reuse item columns for their totals: for example the value mapped from "code"
     * becomes the shelf_count_all number read by bindShelfCell.
     */
    protected SimpleCursorAdapter createAdapter() {
        SimpleCursorAdapter ad3 = null;
        // Because setViewValue always returns true, the adapter never applies its default binding;
        // each pair only tells setViewValue which cursor column index to pass for that view.
        if (listViewMode) {

            ad3 = new SimpleCursorAdapter(this, LayoutIds.item_listitem_list, null,
                    new String[]{"_title", "rating", "itemtext_series", "itemtext_shelf", "itemtext_contributor", "itemtext_date_released", "image", "_id",
                            "_id", "_id", "_title", "code",
                            "code", "code", "code", "code",
                            "code", "code", "code", "contributor",
                            "contributor", "contributor", "image", "image",
                            "image", "color", "color", "color",
                            "loaned", "loaned", "loaned", "_id"
                    }, new int[]{ViewIds.listitem_title, ViewIds.listitem_rating, ViewIds.listitem_series, ViewIds.listitem_shelf, ViewIds.listitem_contributor, ViewIds.listitem_released,
                    ViewIds.listitem_image, ViewIds.listitem_tags,
                    ViewIds.shelf_multi, ViewIds.shelf_total_row, ViewIds.shelf_title, ViewIds.shelf_spacer, ViewIds.spacer_total,
                    ViewIds.shelf_count_all, ViewIds.shelf_image_total_left, ViewIds.shelf_count_total_right, ViewIds.shelf_image_total_right,
                    ViewIds.shelf_count_total_right_top, ViewIds.shelf_image_total_right_top,
                    ViewIds.shelf_count_owned, ViewIds.shelf_caption_owned, ViewIds.shelf_image_owned,
                    ViewIds.shelf_count_wanted, ViewIds.shelf_caption_wanted, ViewIds.shelf_image_wanted,
                    ViewIds.shelf_count_not_viewed, ViewIds.shelf_caption_not_viewed, ViewIds.shelf_image_not_viewed,
                    ViewIds.shelf_count_loaned, ViewIds.shelf_caption_loaned, ViewIds.shelf_image_loaned,
                    ViewIds.shelf_item});
        } else {
            // The grid layout binds just the title, the thumbnail and the selection checkbox.
            ad3 = new SimpleCursorAdapter(this,
                    LayoutIds.item_listitem_grid, null,
                    new String[]{"_title", "image", "_id"},
                    new int[]{ViewIds.listitem_title, ViewIds.listitem_image, ViewIds.shelf_multi});
        }

        return ad3;
    }

    /**
     * Replaces the adapter entirely, so callers must then hand it a cursor with changeCursor, as
     * LoadItemsTask.onPostExecute does.
     */
    protected void bindAdapter() {
        cursorAdapter = createAdapter();
        (cursorAdapter).setViewBinder(this);
        itemsGrid.setAdapter(cursorAdapter);
        // Runs while the new adapter has no cursor, so the indexer is rebuilt empty until the load
        // finishes and calls updateIndexer again.
        updateIndexer();
    }

    /**
     * Runs on the LoadItemsTask worker thread, which is why setCountText posts its change to the
     * UI thread.
     */
    protected Cursor queryItems() {
        setCountText("0");

        Cursor cursor = null;
        // With shelfId -1 every item row is returned, in whatever order the provider gives.
        if (shelfId == -1) {
            cursor = this.getContentResolver().query(ShelfContentProvider.itemUri,
                    null, null, null, null);
        } else {
            // Selection arguments are bound as text, so the SQL turns the shelf id into text by
            // prefixing ''; a null shelf becomes "0". Example: shelfId 12 binds "12", which
            // matches value_id 12, and shelfId 0 matches items with no shelf.
            String[] selectionArgs = {"" + shelfId};
            cursor = this.getContentResolver().query(
                    ShelfContentProvider.itemUri, null,
                    "'' || IFNULL({shelfalias}.value_id,0) = ?", selectionArgs, null);
        }

        return cursor;
    }

    /**
     * Chooses index letter size, width and section mode from the kind of the first sort column,
     * binds the section indexer to the adapter's cursor on "sort_1", and hides the index when it
     * is turned off or has no sections.
     */
    private void updateIndexer() {

        if (sectionIndexer == null) return;

        if (!AppSettings.displayItemsIndexer) {
            indexSelector.setVisibility(View.GONE);
            return;
        }

        // The first comma-separated entry is the primary sort column, and a leading minus is
        // stripped before parsing: a clause "-4,2" uses column 4. An empty clause falls back to
        // column 2.
        String path = AppSettings.buildSortClause(AppSettings.getShelfSortType(shelfId), AppSettings.getShelfSortCustom(shelfId));
        if (path.length() == 0) path = "2";

        try {
            String[] parts = path.split(",");
            ItemState istate = AppSettings.getColumn(Integer.parseInt(parts[0].replace("-", "")));

            int letterSize = UiHelper.dpToPx(this, 16);
            int width;
            // Kind 1 is the kind formatField treats as a date; it gets the widest index and
            // smaller letters, kinds 2, 3 and 7 get their own modes, and every other kind uses
            // mode 0 at 30 dp.
            switch (istate.kind) {
                case 1:
                    sectionIndexer.sortMode = 3;
                    width = UiHelper.dpToPx(this, 45);
                    letterSize = UiHelper.dpToPx(this, 10);
                    break;
                case 2:
                    sectionIndexer.sortMode = 5;
                    width = UiHelper.dpToPx(this, 30);
                    break;
                case 3:
                    sectionIndexer.sortMode = 4;
                    width = UiHelper.dpToPx(this, 30);
                    break;
                case 7:
                    sectionIndexer.sortMode = 2;
                    width = UiHelper.dpToPx(this, 35);
                    letterSize = UiHelper.dpToPx(this, 10);
                    break;
                default:
                    sectionIndexer.sortMode = 0;
                    width = UiHelper.dpToPx(this, 30);
                    break;
            }
            if (cursorAdapter != null) {
                sectionIndexer.bindCursor(cursorAdapter.getCursor(), "sort_1");
                // four character sections are years, which need a wider index
                if (sectionIndexer.sortMode == 3 && sectionIndexer.sections.length > 0 && sectionIndexer.sections[0].length() == 4) {
                    width = UiHelper.dpToPx(this, 35);
                }
            } else
                sectionIndexer.bindCursor(null, "");

            // Without sections the width becomes 0, which hides the index below.
            if (sectionIndexer.sections.length == 0) width = 0;

            if (indexSelector != null) {
                indexSelector.textSize = letterSize;
                indexSelector.initPaint();
                if (width <= 0) {
                    indexSelector.setVisibility(View.GONE);
                } else {
                    indexSelector.setMinimumWidth(width);
                    indexSelector.setVisibility(View.VISIBLE);
                }
            }
            indexSelector.rebuildSections();
        } catch (Exception ex) {
            AppLog.verbose("index", "error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Finds the grid and its empty view and, when the layout has an index selector, sets up the
     * section indexer and links it to the grid.
     */
    protected void bindViews() {
        itemsGrid = (GridView) findViewById(ViewIds.items_listview);
        itemsGrid.setEmptyView(findViewById(ViewIds.list_empty));

        itemsGrid.setFastScrollEnabled(false);

        indexSelector = (ListIndexSelector) findViewById(ViewIds.list_indexer);
        // Without list_indexer the section indexer stays null, which later makes updateIndexer
        // return at once.
        if (indexSelector == null) return;
        sectionIndexer = new CursorSectionIndexer(this, null, null);
        indexSelector = (ListIndexSelector) findViewById(ViewIds.list_indexer);
        indexSelector.bindListView(itemsGrid, sectionIndexer);
        indexSelector.backgroundColor = 0xFFFFFF;
        // The index text uses the theme's background colour, matching the text colour used for
        // rows.
        indexSelector.textColor = ThemeManager.getBackgroundColor(this);
        indexSelector.textSize = UiHelper.dpToPx(this, 16);
        indexSelector.sidePadding = 8;
        indexSelector.alwaysVisible = true;
        indexSelector.initPaint();
        itemsGrid.setNestedScrollingEnabled(false);

        itemsGrid.setVerticalScrollBarEnabled(true);
        itemsGrid.setScrollbarFadingEnabled(true);
        itemsGrid.setVerticalFadingEdgeEnabled(true);
        itemsGrid.setFastScrollEnabled(false);
    }

    /**
     * false keeps the current adapter and only swaps its cursor, preserving the layout.
     */
    protected void refreshItems() {
        loadItemsAsync(false);
    }

    /**
     * Works as a toggle: if the selection is non-empty and already holds every selectable row, it
     * is cleared; otherwise every selectable row is selected. Shelf placeholder rows count only
     * when they are the sole row. Example: rows 0 (shelf), 1 and 2 with {1,2} selected clears the
     * selection; with {1} selected it becomes {1,2}.
     */
    public void selectAll() {
        boolean selected = selectedPositions.size() > 0;
        List<Integer> items = new ArrayList<>();

        for (int i = 0; i < cursorAdapter.getCount(); i++) {
            Cursor cursor = (Cursor) cursorAdapter.getItem(i);
            boolean pl = cursor.getLong(cursor.getColumnIndex("_id")) == -1 ? true : false;
            // Placeholders are skipped so a bulk selection only covers items, unless the list
            // holds nothing but that one row.
            if (!pl || cursorAdapter.getCount() == 1) {
                items.add(i);
                if (!selectedPositions.contains(i)) selected = false;
            }
        }

        // false skips the redraw here, because invalidateViews below redraws once after the new
        // selection is in place.
        clearSelection(false);

        if (!selected) selectedPositions.addAll(items);

        itemsGrid.invalidateViews();
        invalidateOptionsMenu();
    }

    protected void unregisterObserver() {
        if (cursorAdapter != null) detachCursorObserver(cursorAdapter.getCursor());
    }

    /**
     * Called from ItemsObserver when the data behind the cursor changes; it only updates the count
     * shown in the subtitle.
     */
    protected void notifyCursorChanged() {
        if (cursorAdapter != null)
            notifyCursorCount(cursorAdapter.getCursor());
        else setCountText("0");
    }

    /**
     * Applies a changed per-shelf grid size in grid mode only; list mode keeps its single
     * stretched column and ignores thumbWidth.
     */
    protected void updateColumnWidth() {
        int preferred = AppSettings.getShelfViewMode(shelfId);
        if (preferred != gridSizeIndex) {
            if (!listViewMode) {
                applyGridSize(preferred);
                if (itemsGrid != null) itemsGrid.setColumnWidth(thumbWidth);
            }
        }
    }

    /**
     * The same no-results text goes on both possible empty views, and the search field gets a hint
     * rather than text.
     */
    protected void setEmptyHints() {
        ResourceText.setViewTextById(this, android.R.id.empty, StringResourceIds.no_results, 0);
        ResourceText.setViewTextById(this, ViewIds.list_empty, StringResourceIds.no_results, 0);
        ResourceText.setViewTextById(this, ViewIds.search_text, 0, StringResourceIds.hint_search_enter);
    }

    /**
     * onClick handler for the action bar buttons, keyed on the tag set by addActionButton; every
     * comparison ignores case, so the lower-casing has no effect on the match.
     */
    public void action_button_clicked(View v) {
        final String tag = v.getTag().toString().toLowerCase();
        // Label used as the title when DELETE or SHELF acts on the whole selection; both pass item
        // id 0 and the callbacks read the selected rows themselves.
        final String all = ResourceText.getString(this, StringResourceIds.txt_multi_items);
        if (tag.equalsIgnoreCase("MULTI")) {
            setMultiMode(true, "", -1);

        } else if (tag.equalsIgnoreCase("NOMULTI")) {
            setMultiMode(false, "", -1);

        } else if (tag.equalsIgnoreCase("ADD")) {
            showAddMenu();
        } else if (tag.equalsIgnoreCase("SCAN")) {
            scanMode = 0;
            startScan();
        } else if (tag.equalsIgnoreCase("SORT")) {
            showSortMenu();
        } else if (tag.equalsIgnoreCase("FILTER")) {
            showFilterMenu();
        } else if (tag.equalsIgnoreCase("LIBIN")) {
            startLibraryIn();
        } else if (tag.equalsIgnoreCase("LIBOUT")) {
            startLibraryOut();
        } else if (tag.equalsIgnoreCase("SEARCH")) {
            ShelfUiHelper.startSearch(this, "");
        } else if (tag.equalsIgnoreCase("LOOKUP")) {
            showLookupOptions();
        } else if (tag.equalsIgnoreCase("UPDATE")) {
            // multiMode decides the scope: true limits the bulk update to the selection, false
            // applies it to every listed item.
            showBulkUpdateDialog(multiMode);
        } else if (tag.equalsIgnoreCase("EXPORT")) {
            dialog = ShelfExporter.showExportImportChoice(this, shelfId, callbackHandler);

        } else if (tag.equalsIgnoreCase("DELETE")) {
            confirmDeleteItem(all, 0);
        } else if (tag.equalsIgnoreCase("SHELF")) {
            showShelfChoiceDialog(all, this.shelfName, 0);
        } else if (tag.equalsIgnoreCase("SETTINGS")) {
            ShelfUiHelper.openPreferences(this);
        }
    }

    /**
     * onClick handler for a layout button that opens a blank item editor.
     */
    public void add_item_clicked(View v) {
        openNewItemEditor();
    }

    /**
     * Builds the add choices, answered through 10202: item, item by type, find and add, plus a
     * fourth entry, missing items when shelfType is 2 or a new sub-shelf when a real shelf is
     * open. Example: shelfType 0 with shelfId 5 gives four entries, with shelfId -1 only three.
     */
    private void showAddMenu() {
        int size = shelfType == 2 ? 4 : 3;
        String[] values = new String[shelfId <= 0 ? size : 4];
        values[0] = ResourceText.getString(this, StringResourceIds.menu_add_item);
        values[1] = ResourceText.getString(this, StringResourceIds.menu_add_type);
        values[2] = ResourceText.getString(this, StringResourceIds.menu_find_add);
        if (shelfType == 2)
            values[3] = ResourceText.getString(this, StringResourceIds.menu_add_missing);
        else if (shelfId > 0) values[3] = ResourceText.getString(this, StringResourceIds.menu_add_shelf);

        ActionRequest ar = new ActionRequest(0, 10202, "", callbackHandler);
        dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.menu_add), values, ar);
    }

    private void openNewItemEditor() {
        // Appends id 0 to the item URI and opens the editor on it; its result (10264) reloads the
        // list.
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0L);
        Intent editor = new Intent(Intent.ACTION_EDIT, uri);
        editor.putExtra("shelf", this.shelfName);
        if (itemCode != null && itemCode.length() > 0) {
            editor.putExtra("code", itemCode);
            editor.putExtra("_title", itemCode);
        }
        // Raising lookupSeq makes any running lookup see a newer sequence: the image reload loop
        // stops and onLookupListFinished drops the stale result.
        BookInfoLookup.lookupSeq++;
        startActivityForResult(editor, 10264);
    }

    private void openShelfLookup() {
        Intent intent = new Intent(this, ShelfListLookup.class);
        intent.putExtra("shelf", this.shelfName);
        intent.putExtra("shelf_id", this.shelfId);
        BookInfoLookup.lookupSeq++;

        startActivityForResult(intent, 10264);
    }

    private void showItemTypeDialog() {
        // The typed text comes back as 10147 and goes to addTypedItem.
        dialog = UiHelper.showInputDialog(this, 2, AppSettings.allNumberInputs, ResourceText.getString(this, StringResourceIds.dlg_add_item_type_title), ResourceText.getString(this, StringResourceIds.dlg_add_item_type_msg), new ActionRequest(0, 10147, "", callbackHandler));
    }

    private void showNewShelfDialog() {
        // The name comes back as 10101 and goes to createShelf, which nests it under the current
        // shelf.
        dialog = UiHelper.showInputDialog(this, 3, false, ResourceText.getString(this, StringResourceIds.dlg_new_shelf_title), ResourceText.getString(this, StringResourceIds.dlg_new_shelf_msg),
                new ActionRequest(0, 10101, "", callbackHandler));
    }

    /**
     * Opens the custom sort column picker; its result (10240) reloads the list with the new order.
     */
    private void openSortColumns() {
        Intent intent = new Intent(this, SortColumnsSelect.class);
        intent.putExtra("shelf", this.shelfName);
        intent.putExtra("shelf_id", this.shelfId);
        BookInfoLookup.lookupSeq++;

        startActivityForResult(intent, 10240);
    }

    /**
     * Starts export for the selection (shelf id -998), for every listed item when the all-items
     * view is open (also -998), or for the open shelf by its own name and id with no id list.
     * Local variables shadow the fields of the same names.
     */
    private void exportItems() {
        List<Long> ids = new ArrayList<>();
        String shelfName = ResourceText.getString(this, StringResourceIds.txt_selected_items);
        long shelfId = -998L;

        if (multiMode) {

            // A lone shelf placeholder or an empty selection ends the export without a message.
            if (singlePlaceholderSelected()) return;

            if (noneSelected()) return;

            ids = new ArrayList<>();
            collectSelectedItems(ids, new ArrayList<String>(), new ArrayList<String>());
            if (ids.size() == 0) {
                UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_no_multi));
                clearSelection(true);
                return;
            }

        } else {
            if (this.shelfId == -1) {
                // In the all-items view the cursor rows become the id list, since there is no
                // shelf id to export by.
                ids = ShelfExporter.readIdsFromCursor(cursorAdapter.getCursor());
            } else {
                shelfName = this.shelfName;
                shelfId = this.shelfId;
            }
        }
        StringBuilder sb = new StringBuilder();
        // Ids are joined with commas: [4, 7, 9] becomes "4,7,9"; for a single shelf the list is
        // empty and an empty string is passed.
        if (ids != null)
            for (long id : ids) {
                if (sb.length() > 0) sb.append(",");
                sb.append(id + "");
            }

        ShelfExporter.launchExportAssign(this, shelfName, shelfId, sb.toString());

    }

    /**
     * Builds three parallel lists, one entry per choice: label, filter type and column. 10203
     * reads the type and column at the chosen index, so the three lists must stay aligned. Types
     * 10 and 11 open field-filter dialogs, 4 filters by the loan column, and 2 and 1 are the yes
     * and no halves of each tag column.
     */
    private void showFilterMenu() {
        List<String> names = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        List<Integer> appliesTo = new ArrayList<>();
        names.add(ResourceText.getString(this, StringResourceIds.menu_filter_field));
        values.add(10);
        appliesTo.add(0);
        names.add(ResourceText.getString(this, StringResourceIds.menu_filter_empty));
        values.add(11);
        appliesTo.add(0);

        ItemState istate = AppSettings.getColumn(21);
        if (istate.enabled) {
            names.add(ResourceText.getString(this, StringResourceIds.menu_filter_loaned));
            values.add(4);
            appliesTo.add(istate.power);
        }

        String yesTemplate = ResourceText.getString(this, StringResourceIds.app_title_filter_items_yes);
        String noTemplate = ResourceText.getString(this, StringResourceIds.app_title_filter_items_no);

        // Only enabled columns of kind 3 get a yes entry and a no entry; a column with power 9
        // adds (2, 9) and (1, 9), and picking the no entry filters by -9.
        for (int n = 0; n < AppSettings.tagColumns.length; n++) {
            istate = AppSettings.getColumn(AppSettings.tagColumns[n]);
            if (!istate.enabled || istate.kind != 3) continue;

            String yesName = yesTemplate.replace("{field}", istate.label);
            names.add(yesName);
            values.add(2);
            appliesTo.add(istate.power);

            String noName = noTemplate.replace("{field}", istate.label);
            names.add(noName);
            values.add(1);
            appliesTo.add(istate.power);

        }

        ActionRequest ar = new ActionRequest(0, 10203, "", callbackHandler);
        ar.data = values;
        ar.extras = appliesTo;
        String[] ns = new String[names.size()];
        names.toArray(ns);
        dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.menu_filter), ns, ar);
    }

    private void startLibraryIn() {
        // The code scanned with request 10193 is marked returned in the loan column and the
        // scanner opens again for the next item.
        ScanHelper.launchScanner(this, 10193);
    }

    private void startLibraryOut() {
        // Mode 2 starts a loan with no item chosen yet; if the dialog asks for a name, the scan
        // loop of startLoanScan follows.
        dialog = ShelfUiHelper.createLoanDialog(this, "", 0L, 2, null, callbackHandler);
    }

    private void showLookupOptions() {
        // The confirmation comes back as 10231, and choice 1 runs startLookup.
        dialog = ShelfUiHelper.showCodedDialog(this, callbackHandler, 10231, true);
    }

    /**
     * Reads the _id at a list position; callers use positions taken from selectedPositions.
     */
    private long getItemId(int position) {
        Cursor cursor = ((Cursor) cursorAdapter.getItem(position));
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    /**
     * Downloads missing thumbnails for the listed rows (only the selected ones in multi-select) on
     * a background thread, showing each title in the lookup dialog. A row is queued when its image
     * value starts with http and no "<id>.jpg" exists yet, or when it is empty, in which case a
     * URL is first searched by code. Completion is reported as 10150 after the provider
     * notification.
     */
    private void reloadImages() {
        final ActionRequest ar = new ActionRequest(shelfId, 10150, "", callbackHandler);
        final Message m = new Message();
        m.obj = ar;
        // dispatchMessage handles the message on whichever thread calls it rather than queueing
        // it, which is why handleCallback moves the 10150 and 10151 work onto the UI thread.
        ar.callback = new Runnable() {
            @Override
            public void run() {
                callbackHandler.dispatchMessage(m);
            }
        };
        showLookupProgress();

        Cursor cursor = cursorAdapter.getCursor();
        // The request keeps the new sequence number; starting another lookup or cancelling raises
        // lookupSeq and makes the thread stop at its next item.
        ar.requestSeq = ++BookInfoLookup.lookupSeq;
        ar.errorText = null;

        // With no connection the completion is sent at once carrying an error text, and no thread
        // is started.
        if (!NetworkUtil.isOnline(this)) {
            ar.errorText = ResourceText.getString(this, StringResourceIds.error_no_connection);
            ar.send();
            return;
        }

        // Names already in the image folder, used to skip rows whose "<id>.jpg" was downloaded
        // before.
        String[] existingFiles = FileHelper.listFiles(FileHelper.imageFolder);
        final ArrayList<String> existing = new ArrayList<>();
        for (String s : existingFiles)
            existing.add(s);

        int id_position = cursor.getColumnIndex("_id");
        int image_position = cursor.getColumnIndex("image");
        int title_position = cursor.getColumnIndex("_title");
        int code_position = cursor.getColumnIndex("code");

        final ArrayList<Long> ids = new ArrayList<>();
        final ArrayList<String> images = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<String> codes = new ArrayList<>();

        boolean nm = cursor.moveToFirst();
        while (nm) {
            String image = cursor.getString(image_position);
            String title = cursor.getString(title_position);
            String code = cursor.getString(code_position);
            Long id = cursor.getLong(id_position);
            // In multi-select only selected positions are considered; the cursor position equals
            // the adapter position used by selectedPositions.
            if (multiMode && !selectedPositions.contains(cursor.getPosition())) {
                nm = cursor.moveToNext();
                continue;
            }

            boolean download = false;
            // Example: id 42 with an image starting with http and no 42.jpg is queued; a value not
            // starting with http is kept as is; an empty value is queued for a search by code.
            if (image.length() > 0) {
                download = ((image.toLowerCase().startsWith("http")) && (!existing.contains(id + ".jpg")));

            } else {
                download = true;
            }
            if (download) {
                ids.add(id);
                images.add(image);
                titles.add(title);
                codes.add(code);
            }
            nm = cursor.moveToNext();
        }

        final ActivityCallback callback = new ActivityCallback(this);
        final ContentResolver resolver = getContentResolver();
        final ItemStore bis = new ItemStore(this);
        final ShelfItems self = this;

        Thread newNumber = new Thread(new Runnable() {
            @Override
            public void run() {
                ActionRequest r = ar;
                int requestType = r.action;
                // While downloading, each send reports progress as 10151; the finally block
                // restores the original 10150 so the last send reports completion.
                r.action = 10151;
                SearchCriteria criteria = new SearchCriteria("", "", false, false, true, null, false, null, false);
                criteria.sortOrder = callback;
                criteria.exact = true;
                try {
                    AppLog.verbose("RELOAD IMAGES", "start");
                    for (int nm = 0; nm < ids.size(); nm++) {

                        // a newer request has replaced this one
                        if (ar.requestSeq != BookInfoLookup.lookupSeq) return;
                        try {
                            // Connectivity is checked before each item; losing it ends the loop
                            // with an error text, and the finally block still sends the
                            // completion.
                            if (!NetworkUtil.isOnline(self)) {
                                ar.errorText = ResourceText.getString(self, StringResourceIds.error_no_connection);
                                return;
                            }
                        } catch (Exception ex) {
                        }
                        Long id = ids.get(nm);
                        String image = images.get(nm);
                        String title = titles.get(nm);
                        String code = codes.get(nm);
                        String url = CommonUtils.safeString(image);
                        ar.value = title;
                        ar.send();
                        // Rows without a URL need a code to search with; when neither gives a URL
                        // the row is skipped.
                        if (url.length() == 0) {
                            AppLog.verbose("FIND IMAGE", "" + id + ": " + code);

                            if (code.length() > 0) {
                                url = findImageUrl(id, code, title, criteria);
                            }

                            if (url.length() == 0) continue;
                        }

                        AppLog.verbose("RELOAD IMAGES", "" + id + ": " + url);

                        ar.value = title;
                        ar.send();
                        String name = id + ".jpg";
                        String path = FileHelper.imageFolder;
                        // The download is saved as "<id>.jpg"; a missing file afterwards means it
                        // failed, and the row is skipped without an error.
                        FileHelper.download(url, name, true, false, resolver, 0, 0);
                        StorageFile file = FileHelper.getFile(path, name);
                        if (!file.exists()) continue;

                        try {
                            if (FileHelper.mediaScan) {
                                FileHelper.scanFile(self, file.getAbsolutePath());
                            }
                            // Stores the new file's size and modification time for the item;
                            // errors here are ignored so one item cannot stop the rest.
                            bis.setImageTimestamp(id, file.length(), file.lastModified(), false);
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception ex) {
                    ar.errorText = ex.getMessage();
                } finally {
                    AppLog.verbose("RELOAD IMAGES", "finish");
                    // Runs on every exit path, so the list reloads and the completion is sent even
                    // after an error or a cancelled loop.
                    ShelfContentProvider.notifyAllChanged(resolver);
                    r.action = requestType;
                    r.send();
                    bis.close();
                }
            }
        }, "Async List Update");

        newNumber.start();
    }

    /**
     * A row is a shelf placeholder when its _id is -1; a bad position or any other failure counts
     * as not a placeholder.
     */
    private boolean isPlaceholderAt(int position) {
        boolean result = false;
        try {
            Cursor cursor = (Cursor) cursorAdapter.getItem(position);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            if (id == -1) result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    private void showLookupChoices() {

        // The answer comes back as 10206: index 0 calls lookupAll(true), index 1 lookupAll(false).
        String[] values = new String[2];
        values[0] = ResourceText.getString(this, StringResourceIds.menu_lookup_all);
        values[1] = ResourceText.getString(this, StringResourceIds.menu_lookup_empty);

        ActionRequest ar = new ActionRequest(0, 10206, "", callbackHandler);
        dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.menu_lookup_list), values, ar);
    }

    private String getTitleAt(int position) {
        Cursor cursor = ((Cursor) cursorAdapter.getItem(position));
        return cursor.getString(cursor.getColumnIndex("_title"));
    }

    /**
     * Copies the selected rows' _id, code and title into a MatrixCursor and passes it to
     * BookInfoLookup.lookupList with a completion request (10150); rows that fail to copy are
     * skipped.
     */
    private void lookupSelectedItems() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "code", "_title"});
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> codes = new ArrayList<>();
        collectSelectedItems(ids, titles, codes);

        for (int p = 0; p < ids.size(); p++) {
            try {
                cursor.addRow(new String[]{ids.get(p) + "", codes.get(p), titles.get(p)});
            } catch (Exception ex) {
            }
        }

        // With nothing to look up the user is told, the selection is cleared, and no progress
        // dialog opens.
        if (cursor.getCount() == 0) {
            UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_no_multi));
            clearSelection(true);
            return;
        }

        ActionRequest ar = new ActionRequest(shelfId, 10150, "", callbackHandler);
        final Message m = new Message();
        m.obj = ar;
        ar.callback = new Runnable() {
            @Override
            public void run() {
                callbackHandler.dispatchMessage(m);
            }
        };
        showLookupProgress();
        BookInfoLookup.lookupList(this, imageLoader, shelfId, cursor,
                true, ar, false, new ActivityCallback(this));

        cursor.close();

    }

    /**
     * Hides the progress and raises lookupSeq, so a running lookup stops or has its result
     * ignored; message is false on teardown to avoid a toast.
     */
    private void cancelLookup(boolean message) {
        hideLookupDialog();

        BookInfoLookup.lookupSeq++;
        if (message) {
            UiHelper.showShortToast(this, StringResourceIds.dlg_lookup_list_cancelled);
        }
    }

    /**
     * Clears inLookupList so rows load thumbnails again; the reference is kept so
     * showLookupProgress can reuse the dialog.
     */
    private void hideLookupDialog() {
        inLookupList = false;
        UiHelper.setProgressVisible(this, false);
        if (lookupDialog != null) {
            try {
                lookupDialog.dismiss();
            } catch (IllegalArgumentException ex) {
            } // already dismissed
        }
    }

    /**
     * Marks a lookup as running and shows the shared progress dialog; cancelling it, for example
     * with the back key, calls cancelLookup(true).
     */
    private void showLookupProgress() {
        inLookupList = true;
        UiHelper.setProgressVisible(this, true);
        if (lookupDialog == null) lookupDialog = new ProgressDialog(this);
        lookupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                try {
                    cancelLookup(true);
                } catch (Exception ex) {
                }
            }
        });
        lookupDialog.setTitle(ResourceText.getString(this, StringResourceIds.dlg_lookup_list_title));
        lookupDialog.setMessage(ResourceText.getString(this, StringResourceIds.dlg_lookup_list_msg));
        lookupDialog.show();
    }

    /**
     * Shows the loading state, either as a ProgressDialog when useProgressDialog is set or as the
     * inline spinner with the grid hidden; hideLoadingState undoes either form.
     */
    private void showSearchProgress() {
        if (progressDialog != null) hideLoadingState();
        UiHelper.setProgressVisible(this, true);
        if (useProgressDialog) progressDialog = new ProgressDialog(this);
        ((TextView) (findViewById(ViewIds.list_empty))).setText(ResourceText.getString(this, StringResourceIds.dlg_prg_search_text));

        if (progressDialog != null) {
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(ResourceText.getString(this, StringResourceIds.dlg_prg_search_text));
            progressDialog.show();
        } else {
            try {
                findViewById(ViewIds.prg_items).setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
            try {
                findViewById(ViewIds.items_listview).setVisibility(View.GONE);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Lets loading start from any thread; failures, such as a missing view, are swallowed so
     * loading continues.
     */
    private void showSearchProgressOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showSearchProgress();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Delegates through reloadList to openPreferences in the base class.
     */
    private void refreshListData() {
        reloadList();
    }

    /**
     * Applies the stored view mode to the grid: one stretched column for the list, AUTO_FIT
     * columns of thumbWidth for the grid. A stored value below 0 while in grid mode switches to
     * list mode, and that call comes back here in list mode, so it does not loop.
     */
    private void applyLayoutMode() {
        int preferred = AppSettings.getShelfViewMode(shelfId);
        if (preferred < 0 && !listViewMode) {
            setListViewMode(true);
        } else {
            if (listViewMode) {
                if (itemsGrid != null) {
                    itemsGrid.setNumColumns(1);
                    itemsGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                    itemsGrid.setColumnWidth(0);
                }
            } else {
                applyGridSize(preferred);
                if (itemsGrid != null) {
                    itemsGrid.setNumColumns(GridView.AUTO_FIT);
                    itemsGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
                    itemsGrid.setColumnWidth(thumbWidth);
                }
            }
        }
    }

    /**
     * Switches layout, resets the image cache and crop mode, stores the choice per shelf when
     * prefMode is 1 (-1 for list, otherwise the grid size index) and reloads with a new adapter.
     */
    private void setListViewMode(boolean listViewMode) {
        showSearchProgressOnUi();
        this.listViewMode = listViewMode;
        imageLoader.initCache();
        imageLoader.centerCrop = this.listViewMode;
        applyLayoutMode();
        if (prefMode == 1)
            AppSettings.setShelfViewMode(this, shelfId, this.listViewMode ? -1 : gridSizeIndex);
        loadItemsAsync(true);

    }

    /**
     * Re-reads display settings after a preference change, then notifies the provider's observers.
     */
    private void refreshAll() {
        applyDisplayOptions();

        // column width may have changed
        updateColumnWidth();
        prefMode = AppSettings.useShelfSort ? 1 : 0;

        ShelfContentProvider.notifyContextChanged(this);
    }

    /**
     * Only clears the positions; the checkboxes update when the grid is redrawn, which false
     * leaves to the caller.
     */
    private void clearSelection(boolean redraw) {
        selectedPositions.clear();
        if (redraw) itemsGrid.invalidateViews();
    }

    /**
     * Applies the keep-screen-on preference, updates the index and reloads; the cache lock taken
     * here matches the unlock in onPause.
     */
    private void applyDisplayOptions() {
        boolean keep = PreferenceStore.keepScreenOn;
        if (keep) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (itemsGrid != null) updateIndexer();
        refreshListData();
        imageLoader.lockCache();
    }

    private void reloadList() {
        openPreferences();
    }

    /**
     * An empty or null name is replaced by the default shelf name, so later code can call
     * shelfName.length() without a null check.
     */
    private void updateTitle() {
        if (shelfName == null || shelfName.length() == 0) shelfName = AppSettings.defaultShelfName;
        setTitle(shelfName);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled only when the activity is really closing; on a configuration
        // change it keeps running and its state is saved with the restart data.
        if (this.isFinishing()) {
            cancelLookup(false);
        }
        AdManager.init();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the stored one, so a later getIntent() sees it.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Returns false here, so setupFromIntent treats every fresh launch as new content.
     */
    protected Boolean handleIntent(Intent intent) {
        return false;
    }

    /**
     * Reads back the keys written by onSaveInstanceData, so both must change together; a missing
     * key causes a cast or null error that the catch in setupFromIntent reports. The selection
     * string "3,5,8" becomes positions 3, 5 and 8, and empty pieces are skipped.
     */
    protected void restoreInstanceData(RestartState state) {
        Object[] objects = (Object[]) state.data;
        pendingRequest = (ActionRequest) objects[0];
        pendingAction = (ActionRequest) objects[1];
        inLookupList = (Boolean) state.extras.get("inLookupList");
        itemCode = (String) state.extras.get("code");
        shelfId = (Long) state.extras.get("shelfID");
        shelfName = (String) state.extras.get("shelfName");
        loanedToName = state.extras.get("currentScanningLoanedTo").toString();
        multiMode = (Boolean) state.extras.get("inMultiMode");
        selectedPositions.clear();
        String[] positions = state.extras.get("multiSelectList").toString().split(",");
        for (String position : positions) {
            if (!CommonUtils.isEmpty(position)) {
                selectedPositions.add(Integer.valueOf(Integer.parseInt(position)));
            }
        }
        listViewMode = (Boolean) state.extras.get("inListView");
        // The cache and crop mode are reset for the restored layout before any row binds.
        imageLoader.initCache();
        imageLoader.centerCrop = listViewMode;
        updateTitle();
    }

    /**
     * Packs the two pending requests and the scalar fields into a RestartState; on failure it logs
     * and returns null.
     */
    @Override
    public Object onSaveInstanceData() {
        try {
            AppLog.verbose("ITEMS", "SAVE DATA");
            RestartState state = new RestartState();
            state.data = new Object[]{pendingRequest, pendingAction};
            state.extras.put("inLookupList", inLookupList);
            state.extras.put("shelfID", shelfId);
            state.extras.put("shelfName", shelfName);
            state.extras.put("code", itemCode);
            state.extras.put("inListView", listViewMode);
            state.extras.put("currentScanningLoanedTo", loanedToName);
            state.extras.put("inMultiMode", multiMode);
            // Positions are saved as one comma-joined string, split again on restore.
            state.extras.put("multiSelectList", CommonUtils.join(selectedPositions, ","));
            return state;
        } catch (Exception ex) {
            AppLog.error("InstanceData", ex.getMessage());
            return null;
        }
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread, so results are still
     * handled in the order they arrive.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Reclaims the shared loader handler and queue callback, which another instance may have
     * taken, then re-applies the grid size and display options.
     */
    @Override
    protected void onResume() {
        imageLoader.setHandler(callbackHandler);
        session.callback = new ActivityCallback(this);

        super.onResume();

        applyGridSize(AppSettings.getShelfViewMode(shelfId));
        applyDisplayOptions();

        // A lookup still running after a restart or a return shows its progress dialog again.
        if (inLookupList) showLookupProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back first leaves multi-select mode; only outside it does the base class handle the key.
     */
    @Override
    protected boolean handleBack() {

        if (multiMode) {
            setMultiMode(false, "", 0);
            return true;
        }
        return super.handleBack();
    }

    public void scan_item_clicked(View v) {
        startScan();
    }

    public void view_clicked(View v) {
        showGridSizeDialog();
    }

    /**
     * Picks the menu from the selection: none, one shelf placeholder, one item, several items, or
     * the normal menu outside multi-select. invalidateOptionsMenu calls after selection changes
     * rebuild it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (this.multiMode) {
            if (noneSelected()) {
                inflater.inflate(MenuIds.menu_shelf_context_none, menu);
            } else if (singlePlaceholderSelected()) {
                inflater.inflate(MenuIds.menu_items_context_shelf, menu);
            } else if (singleSelected()) {
                inflater.inflate(MenuIds.menu_items_context, menu);
            } else {
                inflater.inflate(MenuIds.menu_items_context_multi, menu);
            }
        } else {
            inflater.inflate(MenuIds.menu_items, menu);
        }

        ShelfUiHelper.localizeMenu(this, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each findItem result may be null, since different menu resources are inflated depending
        // on the selection.
        boolean result = super.onPrepareOptionsMenu(menu);
        MenuItem h = menu.findItem(ViewIds.menu_shelf_sort);
        if (h != null) h.setTitle(ResourceText.getString(this, StringResourceIds.menu_sort));

        // The reload-all entry needs column 5, which holds the image URL, to be enabled and list
        // images to be shown.
        boolean visible = AppSettings.getColumn(5).enabled && AppSettings.showListImages;
        if (h != null) {
            h = menu.findItem(ViewIds.menu_shelf_reload_all);
            h.setVisible(visible);
        }
        visible = AppSettings.getColumn(21).enabled;
        if (h != null) {
            h = menu.findItem(ViewIds.menu_shelf_library);
            h.setVisible(visible);
        }

        visible = AppSettings.displayQuicklist2;
        if (h != null) {
            menu.findItem(ViewIds.menu_home_quicklist_2_set).setVisible(visible);
            h = menu.findItem(ViewIds.menu_home_quicklist_2_set_random);
            h.setVisible(visible);
        }
        visible = AppSettings.displayQuicklist3;
        if (h != null) {
            menu.findItem(ViewIds.menu_home_quicklist_3_set).setVisible(visible);
            menu.findItem(ViewIds.menu_home_quicklist_3_set_random).setVisible(visible);
        }

        // The single-image refresh and reload entries follow the same rule as reload-all.
        if (AppSettings.getColumn(5).enabled && AppSettings.showListImages) {
            h = menu.findItem(ViewIds.menu_shelf_refresh_image);
            if (h != null) h.setVisible(true);
            h = menu.findItem(ViewIds.menu_shelf_reload_image);
            if (h != null) h.setVisible(true);
        } else {
            h = menu.findItem(ViewIds.menu_shelf_refresh_image);
            if (h != null) h.setVisible(false);
            h = menu.findItem(ViewIds.menu_shelf_reload_image);
            if (h != null) h.setVisible(false);
        }

        // Column 17's label is put into the "view field" entry's title, and the entry is hidden
        // when that column is off.
        ItemState istate = AppSettings.getColumn(17);
        h = menu.findItem(ViewIds.menu_shelf_view_description);
        if (h != null) {
            h.setVisible(istate.enabled);
            h.setTitle(ResourceText.getString(this, StringResourceIds.menu_view_field).replace("{field}", istate.label));
        }

        // The update submenu is rebuilt on every prepare, so it always matches the current
        // selection.
        if (multiMode) {
            h = menu.findItem(ViewIds.menu_shelf_update);
            if (h != null) buildUpdateSubMenu(h);
        }
        return result;
    }

    /**
     * SimpleCursorAdapter reports the _id column as the row id, so -1 marks a shelf placeholder,
     * which opens that sub-shelf; any other id opens the item editor.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (multiMode) {
            toggleSelection(position);
        } else {
            if (id == -1) {
                openShelfAt(position);
            } else {
                openItemEditor(id);
            }
        }
    }

    /**
     * Index 0 of the choices is the list, and index n+1 is grid size n; 10174 subtracts one again.
     * Example: stored grid size 2 preselects index 3.
     */
    private void showGridSizeDialog() {

        String[] sizes = ResourceText.getStringArray(this, ResourceIds.array_grid_sizes);
        int index = listViewMode ? 0 : AppSettings.getShelfViewMode(shelfId) + 1;
        ActionRequest ar = new ActionRequest(0, 10174, "", callbackHandler);
        ar.data = sizes;
        dialog = UiHelper.showSingleChoiceDialog(this, ResourceText.getString(this, StringResourceIds.dlg_pref_sel_grid_size), sizes, index, ar);

    }

    /**
     * Placeholder rows carry the sub-shelf name in _title and its id in shelf_id.
     */
    private void openShelfAt(int position) {
        Cursor cursor = ((Cursor) itemsGrid.getAdapter().getItem(position));
        String shelfName = cursor.getString(cursor.getColumnIndex("_title"));
        long id = cursor.getLong(cursor.getColumnIndex("shelf_id"));

        openSubShelf(shelfName, id);
    }

    /**
     * The string resource ids themselves are sent as extras, so 10275 compares ids rather than
     * positions, and the optional contributor and released entries cannot shift the other choices.
     */
    private void showSortMenu() {
        ArrayList<Integer> tags = new ArrayList<>();
        tags.add(StringResourceIds.menu_sort_series);
        tags.add(StringResourceIds.menu_sort_title);
        tags.add(StringResourceIds.menu_sort_seriestitle);
        ItemState istate = AppSettings.getColumn(15);
        if (istate.enabled) {
            tags.add(StringResourceIds.menu_sort_contributor);
        }
        istate = AppSettings.getColumn(4);
        if (istate.enabled) {
            tags.add(StringResourceIds.menu_sort_released);
        }
        tags.add(StringResourceIds.menu_sort_contributordate);
        tags.add(StringResourceIds.menu_sort_custom);

        String[] names = new String[tags.size()];
        for (int n = 0; n < tags.size(); n++)
            names[n] = ResourceText.getString(this, tags.get(n));

        ActionRequest ar = new ActionRequest(0, 10275, "", callbackHandler);
        ar.extras = tags;
        dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.menu_sort), names, ar);

    }

    /**
     * Offers the web links that support the current shelf type; choices holds indexes into
     * webLookupParsers, parallel to the shown names, and goes back as extras with actionType.
     */
    private void showWeblinkDialog(int actionType) {
        List<Integer> choices = new ArrayList<>();

        AppSettings.reloadLinks();
        for (int nm = 0; nm < AppSettings.webLookupParsers.size(); nm++) {
            if (AppSettings.webLookupParsers.get(nm).hasType(PreferenceStore.shelfType)) choices.add(nm);
        }

        String[] names = new String[choices.size()];
        for (int n = 0; n < choices.size(); n++) {
            LinkEntry istate = AppSettings.webLookupParsers.get(choices.get(n));
            if (istate.hasType(PreferenceStore.shelfType))
                names[n] = CommonUtils.expandPlaceholders(istate.displayName);
        }

        ActionRequest ar = new ActionRequest(0, actionType, "", callbackHandler);
        ar.extras = choices;
        dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.dlg_select_weblink), names, ar);

    }

    private boolean noneSelected() {
        return selectedPositions.size() == 0;
    }

    /**
     * True for exactly one selected row that is a shelf placeholder; several menus and actions
     * then act on that shelf instead.
     */
    private boolean singlePlaceholderSelected() {
        return selectedPositions.size() == 1 && isPlaceholderAt(selectedPositions.get(0));
    }

    private boolean singleSelected() {
        return selectedPositions.size() == 1;
    }

    /**
     * Shows the count plus the subtitle in the action bar; trim removes the trailing space when
     * subtitle is empty, so "12" + " " + "" shows as "12". Does nothing without an action bar.
     */
    protected void setCountText(String text) {
        if (getSupportActionBar() == null) return;
        final String title = text + " " + subtitle;
        // queryItems calls this from the loader thread: the action bar is only touched on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setSubtitle(title.trim());
            }
        });
    }

    /**
     * A null cursor leaves the subtitle unchanged.
     */
    protected void notifyCursorCount(Cursor c) {
        if (c == null) return;
        setCountText("" + c.getCount());
    }

    /**
     * Returning false leaves long presses to the grid's item long-click listener.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Binds every mapped view: the selection checkbox is handled the same way for both row kinds,
     * placeholders (_id -1) go to bindShelfCell and items to bindItemCell. It always returns true,
     * so SimpleCursorAdapter never binds a view itself, and errors are logged per view.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int b) {

        try {
            if (view == null || cursor == null) return true;

            boolean placeholder = cursor.getLong(cursor.getColumnIndex("_id")) == -1;
            int id = view.getId();

            if (id == ViewIds.shelf_multi) {
                long cid = cursor.getLong(cursor.getColumnIndex("_id"));
                int pos = cursor.getPosition();
                // Recycled views overwrite the entry for their new position, so checkViews holds
                // the views currently bound.
                checkViews.put(pos, view);

                if (multiMode) view.setVisibility(View.VISIBLE);
                else view.setVisibility(View.GONE);
                // The checkbox carries the row's _id as its tag, and its ticked state comes from
                // selectedPositions, so recycled cells show the right state.
                view.setTag(cid);

                ((CompoundButton) view).setChecked(selectedPositions.contains(pos));
                return true;
            }

            if (placeholder) {
                bindShelfCell(id, view, cursor, b);

            } else {
                bindItemCell(id, view, cursor, b);
            }
        } catch (Exception ex) {
            AppLog.error("Item UPDATE", "Error in SetViewValue: " + ex.getMessage());
            ex.printStackTrace();
        }

        return true;
    }

    private String getCodeAt(int position) {
        Cursor cursor = ((Cursor) cursorAdapter.getItem(position));
        return cursor.getString(cursor.getColumnIndex("code"));
    }

    /**
     * A code already in the collection starts a search for it (normalized form plus raw code); a
     * new code is added through the continuous-scan path into the current shelf.
     */
    private void handleScannedCode(String code) {
        if (ShelfUiHelper.lookupItemId(getContentResolver(), code, false, AppSettings.scanDuplicates, shelfName) > 0) {
            ShelfUiHelper.startItemSearch(this, BarcodeScanner.normalizeCode(code, true), code, "code", 0);
        } else {
            ScanHelper.addMultiScanItem(session, activity, imageLoader, scanMode, code, shelfName);
        }
    }

    /**
     * In multi-select the selection is looked up at once; otherwise the user first picks between
     * all rows and the second option of showLookupChoices.
     */
    private void startLookup() {
        if (multiMode) {
            lookupSelectedItems();
        } else {
            showLookupChoices();
        }
    }

    /**
     * Ends the loading state shown by showSearchProgress: the grid shows only when the adapter has
     * rows, the empty text returns to "no results", and a progress dialog is dismissed.
     */
    private void hideLoadingState() {
        UiHelper.setProgressVisible(this, false);
        int count = cursorAdapter.getCount();
        findViewById(ViewIds.items_listview).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(ViewIds.list_empty)).setText(ResourceText.getString(this, StringResourceIds.no_results));
        findViewById(ViewIds.prg_items).setVisibility(View.GONE);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private Cursor getCursorAt(int position) {
        return (Cursor) cursorAdapter.getItem(position);
    }

    private void confirmReloadImages(int menuId) {
        // The confirmation comes back as 10232, and choice 1 starts reloadImages; menuId is passed
        // along to the dialog helper.
        dialog = ShelfUiHelper.showCodedDialogWithType(this, callbackHandler, 10232, true, menuId);
    }

    private void startScan() {
        ScanHelper.launchScanner(this, 10125);
    }

    /**
     * The request code tells handleActivityResult and the 10172 callback what the scanned code is
     * for.
     */
    private void startScanFor(int requestCode) {
        ScanHelper.launchScanner(this, requestCode);
    }

    /**
     * Mode 2 makes the 10197 answer go to startLoanScan, which scans items to loan to the entered
     * name.
     */
    private void promptLoanName() {
        ActionRequest ar = new ActionRequest(0, 10197, "", callbackHandler);
        ar.extras = "";
        ar.mode = 2L;
        dialog = UiHelper.showInputDialog(this, 3, false, ResourceText.getString(this, StringResourceIds.dlg_loan_item_title),
                ResourceText.getString(this, StringResourceIds.dlg_loan_item_msg), ar);
    }

    /**
     * In multi-select with nothing selected only select-all is allowed; one selected row goes to
     * handleSingleMenuItem with its title, and several go to handleMultiMenuItem with id -998.
     * Outside multi-select the shelf-wide entries below apply.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        int groupId = item.getGroupId();
        if (multiMode) {
            if (noneSelected()) {
                if (itemId != ViewIds.menu_shelf_select_all) {
                    UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_no_multi));
                    return false;
                }
                return handleSingleMenuItem(itemId, groupId, ResourceText.getStringOrDefault(this, StringResourceIds.txt_multi_items));
            }
            if (singleSelected()) {
                return handleSingleMenuItem(itemId, groupId, getTitleAt(selectedPositions.get(0)));
            }
            return handleMultiMenuItem(itemId, groupId, -998, ResourceText.getString(this, StringResourceIds.txt_multi_items));
        }
        if (itemId == ViewIds.menu_grid_list) {
            showGridSizeDialog();
            return true;
        }
        // The first argument picks the favourites slot (0) or a quicklist slot (1 to 3); the
        // boolean marks the random variant.
        if (itemId == ViewIds.menu_home_favourites_set) {
            AppSettings.setFavourite(this, 0, 2, shelfId, shelfName, 0, false, "");
            return true;
        }
        if (itemId == ViewIds.menu_home_quicklist_set) {
            AppSettings.setFavourite(this, 1, 2, shelfId, shelfName, 0, false, "");
            return true;
        }
        if (itemId == ViewIds.menu_home_quicklist_2_set) {
            AppSettings.setFavourite(this, 2, 2, shelfId, shelfName, 0, false, "");
            return true;
        }
        if (itemId == ViewIds.menu_home_quicklist_3_set) {
            AppSettings.setFavourite(this, 3, 2, shelfId, shelfName, 0, false, "");
            return true;
        }
        if (itemId == ViewIds.menu_home_quicklist_set_random) {
            AppSettings.setFavourite(this, 1, 2, shelfId, shelfName, 0, true, "");
            return true;
        }
        if (itemId == ViewIds.menu_home_quicklist_2_set_random) {
            AppSettings.setFavourite(this, 2, 2, shelfId, shelfName, 0, true, "");
            return true;
        }
        if (itemId == ViewIds.menu_home_quicklist_3_set_random) {
            AppSettings.setFavourite(this, 3, 2, shelfId, shelfName, 0, true, "");
            return true;
        }
        if (itemId == ViewIds.menu_help) {
            dialog = ShelfUiHelper.createHelpDialog(this, callbackHandler);
            return true;
        }
        if (itemId == ViewIds.menu_shelf_options) {
            ShelfUiHelper.openPreferences(this);
            return true;
        }
        if (itemId == ViewIds.menu_shelf_search) {
            ShelfUiHelper.startSearch(this, "");
            return true;
        }
        if (itemId == ViewIds.menu_shelf_add) {
            showAddMenu();
            return true;
        }
        if (itemId == ViewIds.menu_shelf_bulk) {
            showBulkUpdateDialog(false);
            return true;
        }
        if (itemId == ViewIds.menu_shelf_filter) {
            showFilterMenu();
            return true;
        }
        if (itemId == ViewIds.menu_shelf_library_in) {
            startLibraryIn();
            return true;
        }
        if (itemId == ViewIds.menu_shelf_library_out) {
            startLibraryOut();
            return true;
        }
        if (itemId == ViewIds.menu_shelf_sort) {
            showSortMenu();
        } else {
            // Each scan entry uses its own request code so the 10172 callback can tell which
            // action the code belongs to.
            if (itemId == ViewIds.menu_shelf_scan) {
                startScanFor(10105);
                return true;
            }
            if (itemId == ViewIds.menu_shelf_multi_scan) {
                scanMode = 0;
                startScan();
                return true;
            }
            if (itemId == ViewIds.menu_shelf_scan_search) {
                startScanFor(10158);
                return true;
            }
            if (itemId == ViewIds.menu_shelf_scan_web) {
                showWeblinkDialog(10124);
                return true;
            }
            if (itemId == ViewIds.menu_shelf_type_search) {
                showFindDialog(10159);
                return true;
            }
            if (itemId == ViewIds.menu_shelf_type_web) {
                showWeblinkDialog(10160);
                return true;
            }
            if (itemId == ViewIds.menu_export_import) {
                exportItems();
                return true;
            }
            if (itemId == ViewIds.menu_shelf_lookup_list) {
                showLookupOptions();
                return true;
            }
            if (itemId == ViewIds.menu_shelf_reload_all) {
                confirmReloadImages(itemId);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The position travels as text and lookupSingleItem parses it back after the 10236
     * confirmation.
     */
    private void confirmLookupItem(String position) {
        ShelfUiHelper.confirmInternetAction(this, new ActionRequest(0L, 10236, position, callbackHandler), false);
    }

    /**
     * Exceptions are swallowed, so detaching from a cursor with no observer registered does not
     * stop the caller.
     */
    protected void detachCursorObserver(Cursor cursor) {
        if (cursor == null) return;
        try {
            cursor.unregisterContentObserver(contentObserver);
        } catch (Exception ex) {
        }
    }

    /**
     * The thread pool executor keeps this load from waiting behind other AsyncTasks on the default
     * serial executor.
     */
    protected void loadItemsAsync(boolean rebind) {
        showSearchProgressOnUi();
        new LoadItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{rebind});
    }

    /**
     * Binds a sub-shelf row: item-only views are hidden, the title drops the open shelf's name
     * prefix, and the count, caption and icon views show the totals the settings allow. The column
     * argument is the cursor index SimpleCursorAdapter mapped to this view.
     */
    private boolean bindShelfCell(int id, View view, Cursor cursor, int column) {
        if (id == ViewIds.listitem_image) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (id == ViewIds.listitem_rating) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (id == ViewIds.listitem_series) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (id == ViewIds.listitem_shelf) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (id == ViewIds.listitem_contributor) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (id == ViewIds.listitem_released) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (id == ViewIds.listitem_tags) {
            view.setVisibility(View.GONE);
            return true;
        }
        // Zero means no colour: the title background stays clear unless the colour column is
        // enabled and holds a colour.
        int background = 0;
        if (id == ViewIds.shelf_spacer) {
            view.setVisibility(!AppSettings.hideShelfTotals ? View.VISIBLE : View.GONE);
            return true;
        }
        if (id == ViewIds.spacer_total) {
            view.setVisibility(!AppSettings.hideShelfTotals ? View.VISIBLE : View.GONE);
            return true;
        }
        if (id == ViewIds.shelf_total_row) {
            view.setVisibility(View.VISIBLE);
            return true;
        }
        long count = 0L;
        if (id == ViewIds.shelf_item) {
            if (cursor.getLong(column) == 0L) {
                if (id == 0 && AppSettings.hideUnshelved && cursor.getLong(cursor.getColumnIndex("code")) == 0L) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                view.setVisibility(View.VISIBLE);
            }
            return true;
        }
        if (id == ViewIds.shelf_title) {
            String title = cursor.getString(column);
            String text = shelfName.length() > 0 && title.length() > shelfName.length() ? title.substring(shelfName.length()) : title;
            ((TextView) view).setText(text);
            return true;
        }
        // With excludeWantedTotal on and column 9 enabled, the value in this row's "image" column
        // is subtracted: a total of 10 with 3 there shows 7, and a negative result shows 0.
        if (id == ViewIds.shelf_count_all || id == ViewIds.shelf_count_total_right || id == ViewIds.shelf_count_total_right_top) {
            long total = cursor.getLong(column);
            if (AppSettings.excludeWantedTotal && AppSettings.getColumn(9).enabled) {
                int imageIndex = cursor.getColumnIndex("image");
                if (imageIndex >= 0) {
                    total -= cursor.getLong(imageIndex);
                }
                if (total >= 0L) {
                    count = total;
                }
            } else {
                count = total;
            }
        }
        // displayShelfTotal picks where the total appears: 1 inline, 0 on the right, 2 at the top
        // right; the other positions are hidden.
        if (id == ViewIds.shelf_count_all) {
            view.setVisibility(!AppSettings.hideShelfTotals ? View.VISIBLE : View.GONE);
            if (AppSettings.displayShelfTotal == 1) {
                ((TextView) view).setText("" + count);
            } else {
                ((TextView) view).setText("");
            }
            return true;
        }
        if (id == ViewIds.shelf_count_total_right) {
            view.setVisibility(AppSettings.displayShelfTotal == 0 && !AppSettings.hideShelfTotals ? View.VISIBLE : View.GONE);
            ((TextView) view).setText("" + count);
            return true;
        }
        if (id == ViewIds.shelf_count_total_right_top) {
            view.setVisibility(AppSettings.displayShelfTotal == 2 ? View.VISIBLE : View.GONE);
            ((TextView) view).setText("" + count);
            return true;
        }
        // The left image stays INVISIBLE so it keeps its space and the rows line up, while the
        // right images are removed from the layout.
        if (id == ViewIds.shelf_image_total_right || id == ViewIds.shelf_image_total_right_top || id == ViewIds.shelf_image_total_left) {
            view.setVisibility(id == ViewIds.shelf_image_total_left ? View.INVISIBLE : View.GONE);
            if (AppSettings.hideShelfTotals && id != ViewIds.shelf_image_total_right_top) {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        // Each pair of count, caption and icon views goes through bindTagCell with the column and
        // whether the yes or the no icon applies.
        if (id == ViewIds.shelf_count_wanted || id == ViewIds.shelf_caption_wanted || id == ViewIds.shelf_image_wanted) {
            return bindTagCell(id, view, 9, true, ViewIds.shelf_caption_wanted, ViewIds.shelf_image_wanted);
        }
        if (id == ViewIds.shelf_count_not_viewed || id == ViewIds.shelf_caption_not_viewed || id == ViewIds.shelf_image_not_viewed) {
            bindTagCell(id, view, 8, false, ViewIds.shelf_caption_not_viewed, ViewIds.shelf_image_not_viewed);
            // With viewedNotOwned, the not-viewed count is replaced by this row's "rating" value.
            if (AppSettings.viewedNotOwned && id == ViewIds.shelf_count_not_viewed) {
                long unviewed = cursor.getLong(cursor.getColumnIndex("rating"));
                ((TextView) view).setText("" + unviewed);
            }
            return true;
        }
        if (id == ViewIds.shelf_count_owned || id == ViewIds.shelf_caption_owned || id == ViewIds.shelf_image_owned) {
            return bindTagCell(id, view, 7, true, ViewIds.shelf_caption_owned, ViewIds.shelf_image_owned);
        }
        if (id == ViewIds.shelf_count_loaned || id == ViewIds.shelf_caption_loaned || id == ViewIds.shelf_image_loaned) {
            return bindTagCell(id, view, 21, true, ViewIds.shelf_caption_loaned, ViewIds.shelf_image_loaned);
        }
        int textColor = ThemeManager.getBackgroundColor(this);
        if (id == ViewIds.listitem_image) {
            tagView(view, cursor, true);
            ImageView imageView = (ImageView) view;
            if (!inLookupList) {
                imageLoader.loadImage(this, imageView, "", 0L, true);
            } else {
                imageLoader.clear(imageView);
            }
            return true;
        }
        // Example of the prefix removal: shelf "Books" and title "Books/Fiction" show "/Fiction";
        // a title no longer than the shelf name shows in full.
        if (id == ViewIds.listitem_title) {
            tagView(view, cursor, true);
            TextView titleView = (TextView) view;
            String title = cursor.getString(column);
            titleView.setText(shelfName.length() > 0 && title.length() > shelfName.length()
                    ? title.substring(shelfName.length()) : title);
            // Grid cells size the title to the thumbnail and re-apply it only when the size
            // changed, avoiding a layout pass on every bind.
            if (!listViewMode) {
                ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
                if (layoutParams.width != thumbWidth || layoutParams.height != thumbHeight) {
                    layoutParams.width = thumbWidth;
                    layoutParams.height = thumbHeight;
                    titleView.setLayoutParams(layoutParams);
                    titleView.setTextSize(textSize);
                }
                titleView.setVisibility(View.VISIBLE);
            }
            // Column 20 holds a colour pair, background first and text second; 0 in either keeps
            // the default. Grid titles colour a mutated GradientDrawable, so the change does not
            // reach other views that share the drawable.
            if (AppSettings.getColumn(20).enabled) {
                int[] colors = TitleParser.parseIntPair(cursor.getString(cursor.getColumnIndex("color")));
                if (colors[0] != 0) {
                    background = colors[0];
                }
                if (!listViewMode) {
                    GradientDrawable drawable = (GradientDrawable) titleView.getBackground().mutate();
                    drawable.setColor(background);
                    drawable.setStroke(1, textColor);
                    titleView.setBackgroundDrawable(drawable);
                } else {
                    titleView.setBackgroundColor(background);
                }
                titleView.setTextColor(colors[1] != 0 ? colors[1] : textColor);
            } else {
                if (!listViewMode) {
                    GradientDrawable drawable = (GradientDrawable) titleView.getBackground().mutate();
                    drawable.setColor(0);
                    drawable.setStroke(1, textColor);
                    titleView.setBackgroundDrawable(drawable);
                } else {
                    titleView.setBackgroundColor(0);
                }
                titleView.setTextColor(textColor);
            }
            // The title view's plain tag is the row id as text, separate from the keyed tags set
            // by tagView.
            titleView.setTag("" + cursor.getInt(cursor.getColumnIndex("_id")));
        }
        return true;
    }

    /**
     * Handles the confirmed single-image reload (10238): both views are held by WeakReference so a
     * recycled or closed row is not kept alive, and any cleared reference ends the call quietly.
     */
    private void reloadImageFromRequest(ActionRequest request) {
        boolean reload = request.id > 0L;
        String url = request.text;
        WeakReference<View> imageRef = request.viewRef;
        if (imageRef == null) return;
        View imageView = imageRef.get();
        if (imageView == null) return;
        Object titleRef = request.data;
        if (titleRef == null) return;
        View titleView = (View) ((WeakReference) titleRef).get();
        if (titleView == null) return;
        showItemImage(imageView, titleView, reload, url);
    }

    /**
     * In multi-select with nothing selected a toast explains it; otherwise the new name comes back
     * as 10102 with the old name as text.
     */
    private void confirmRenameShelf(String name, long shelfId) {
        if (multiMode && noneSelected()) {
            UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_no_multi_shelf));
            return;
        }
        dialog = UiHelper.showInputDialog(this, 3, false,
                ResourceText.getString(this, StringResourceIds.dlg_rename_shelf_title) + ": " + name,
                ResourceText.getString(this, StringResourceIds.dlg_rename_shelf_msg),
                new ActionRequest(shelfId, 10102, name, callbackHandler));
    }

    /**
     * Opens another instance of this screen for the sub-shelf; readIntentExtras reads these two
     * extras, and the result (10264) reloads this list.
     */
    private void openSubShelf(String name, long shelfId) {
        Intent intent = new Intent(this, ShelfItems.class);
        intent.putExtra("_id", shelfId);
        intent.putExtra("_title", name);
        startActivityForResult(intent, 10264);
    }

    /**
     * Looks up the rows of the current cursor; all is the choice made in showLookupChoices, and
     * completion comes back as 10150.
     */
    private void lookupAll(boolean all) {
        ActionRequest ar = new ActionRequest(shelfId, 10150, "", callbackHandler);
        final Message m = new Message();
        m.obj = ar;
        ar.callback = new Runnable() {
            @Override
            public void run() {
                callbackHandler.dispatchMessage(m);
            }
        };
        showLookupProgress();
        BookInfoLookup.lookupList(this, imageLoader, shelfId, cursorAdapter.getCursor(), all, ar, false, new ActivityCallback(this));
    }

    /**
     * Saves the borrower and opens the scanner; the 10172 handler calls this again after each
     * code, so scanning repeats until no code arrives. An empty name does nothing.
     */
    private void startLoanScan(String name) {
        if (name != null && name.length() > 0) {
            loanedToName = name;
            ScanHelper.launchScanner(this, 10194);
        }
    }

    /**
     * Fills the update submenu: group 12 for field editing, groups 2 and 1 for setting a tag yes
     * or no, groups 4 and 3 for loaning out and in, each with the column power as item id. With
     * one row selected only the opposite of its current value is offered: a tag at 0 shows only
     * yes, and an empty "loaned" shows only loan out.
     */
    private void buildUpdateSubMenu(MenuItem item) {
        int[] tags = AppSettings.tagColumns;
        String yesTemplate = ResourceText.getString(this, StringResourceIds.menu_update_tag_yes);
        String noTemplate = ResourceText.getString(this, StringResourceIds.menu_update_tag_no);
        Cursor cursor;
        if (singleSelected()) {
            cursor = getCursorAt(selectedPositions.get(0));
        } else {
            cursor = null;
        }
        SubMenu subMenu = item.getSubMenu();
        subMenu.clear();
        subMenu.add(12, -1, 0, ResourceText.getString(this, StringResourceIds.menu_update_fields))
                .setIcon(ThemeManager.getThemeDrawable(this, AttrIds.myDrawableIconRename, DrawableIds.baseline_edit_black_18));
        int order = 1;
        for (int n = 0; n < tags.length; n++) {
            ItemState istate = AppSettings.getColumn(tags[n]);
            if (istate.enabled) {
                if (istate.kind == 3) {
                    String columnName = ShelfSql.numberedResultAlias(istate.power, 1);
                    int columnIndex;
                    boolean showYes;
                    boolean showNo;
                    // The tag's current value is read from the numbered result alias of its
                    // column; without it both choices appear.
                    if (cursor != null && (columnIndex = cursor.getColumnIndex(columnName)) >= 0) {
                        showYes = cursor.getInt(columnIndex) == 0;
                        showNo = !showYes;
                    } else {
                        showYes = true;
                        showNo = true;
                    }
                    if (showYes) {
                        subMenu.add(2, istate.power, order, yesTemplate.replace("{tag}", istate.label))
                                .setIcon(ThemeManager.getThemeDrawable(this, AttrIds.myDrawableIconAdd, DrawableIds.baseline_edit_black_18));
                        order++;
                    }
                    if (showNo) {
                        subMenu.add(1, istate.power, order, noTemplate.replace("{tag}", istate.label))
                                .setIcon(ThemeManager.getThemeDrawable(this, AttrIds.myDrawableIconMinus, DrawableIds.baseline_edit_black_18));
                        order++;
                    }
                }
                if (istate.power == 21) {
                    String loanOut = ResourceText.getString(this, StringResourceIds.menu_loan_out)
                            .replace("{item}", ResourceText.getString(this, StringResourceIds.nameof_item));
                    String loanIn = ResourceText.getString(this, StringResourceIds.menu_loan_in)
                            .replace("{item}", ResourceText.getString(this, StringResourceIds.nameof_item));
                    String loanedTo = ResourceText.getString(this, StringResourceIds.nameof_anyone);
                    boolean showOut;
                    boolean showIn;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex("loaned");
                        if (columnIndex >= 0) {
                            loanedTo = cursor.getString(columnIndex);
                        }
                        showOut = CommonUtils.isEmpty(loanedTo);
                        showIn = !showOut;
                    } else {
                        showOut = true;
                        showIn = true;
                    }
                    if (showOut) {
                        subMenu.add(4, istate.power, order, loanOut)
                                .setIcon(ThemeManager.getThemeDrawable(this, AttrIds.myDrawableIconAdd, DrawableIds.baseline_edit_black_18));
                        order++;
                    }
                    if (showIn) {
                        // Loan-in shows the current borrower read from the row, or the "anyone"
                        // label when no single row is selected.
                        subMenu.add(3, istate.power, order, loanIn.replace("{name}", loanedTo))
                                .setIcon(ThemeManager.getThemeDrawable(this, AttrIds.myDrawableIconMinus, DrawableIds.baseline_edit_black_18));
                        order++;
                    }
                }
            }
        }
        item.setVisible(order > 0);
    }

    /**
     * Returns true here; setupFromIntent ignores the result.
     */
    protected Boolean startNewContent(Boolean newContent) {
        return true;
    }

    /**
     * Looks up the width and height in dp and the text size for a grid size and converts the sizes
     * to pixels; a negative index, stored for list mode, is treated as 0. The loader's minimum
     * size follows so thumbnails are decoded at least that large.
     */
    protected void applyGridSize(int gridSizeIndex) {
        if (gridSizeIndex < 0) {
            gridSizeIndex = 0;
        }
        this.gridSizeIndex = gridSizeIndex;
        thumbWidth = UiHelper.dpToPx(this, GridSizes.sizes[gridSizeIndex][0]);
        thumbHeight = UiHelper.dpToPx(this, GridSizes.sizes[this.gridSizeIndex][1]);
        imageLoader.minWidth = thumbWidth;
        imageLoader.minHeight = thumbHeight;
        textSize = GridSizes.sizes[this.gridSizeIndex][2];
    }

    /**
     * Builds parallel label, type and column lists for the 10205 callback: 12 edits fields, 6 and
     * 5 set a tag yes or no, 7 ends every loan, 8 loans out. The request id is 1 for the selection
     * only and 0 for every listed item.
     */
    private void showBulkUpdateDialog(boolean selectedOnly) {
        List<String> names = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        List<Integer> columns = new ArrayList<>();
        names.add(ResourceText.getString(this, StringResourceIds.menu_update_fields));
        types.add(12);
        columns.add(-1);
        String yesTemplate = ResourceText.getString(this, StringResourceIds.menu_update_tag_yes);
        String noTemplate = ResourceText.getString(this, StringResourceIds.menu_update_tag_no);
        for (int n = 0; n < AppSettings.tagColumns.length; n++) {
            ItemState istate = AppSettings.getColumn(AppSettings.tagColumns[n]);
            if (istate.enabled) {
                if (istate.kind == 3) {
                    names.add(yesTemplate.replace("{tag}", istate.label));
                    types.add(6);
                    columns.add(istate.power);
                    names.add(noTemplate.replace("{tag}", istate.label));
                    types.add(5);
                    columns.add(istate.power);
                }
                if (istate.power == 21) {
                    names.add(ResourceText.getString(this, StringResourceIds.menu_loan_in_any));
                    types.add(7);
                    columns.add(istate.power);
                    names.add(ResourceText.getString(this, StringResourceIds.menu_loan_out)
                            .replace("{item}", ResourceText.getString(this, StringResourceIds.nameof_items)));
                    types.add(8);
                    columns.add(istate.power);
                }
            }
        }
        ActionRequest ar = new ActionRequest(selectedOnly ? 1L : 0L, 10205, "", callbackHandler);
        ar.data = types;
        ar.extras = columns;
        String[] ns = new String[names.size()];
        names.toArray(ns);
        dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.menu_bulk_update), ns, ar);
    }

    /**
     * Registers for changes on the new cursor and shows its row count at once.
     */
    protected void attachCursorObserver(Cursor cursor) {
        if (cursor == null) return;
        try {
            cursor.registerContentObserver(contentObserver);
        } catch (Exception ex) {
        }
        notifyCursorCount(cursor);
    }

    private void showFindDialog(int action) {
        dialog = UiHelper.showInputDialog(this, 3, false, ResourceText.getString(this, StringResourceIds.menu_find),
                ResourceText.getString(this, StringResourceIds.dlg_add_item_type_msg),
                new ActionRequest(0, action, "", callbackHandler));
    }

    /**
     * Appends the item currently being processed, sent in request.value, to the dialog text.
     */
    private void updateLookupProgress(ActionRequest request) {
        if (lookupDialog != null && request.value != null) {
            lookupDialog.setMessage(ResourceText.getString(this, StringResourceIds.dlg_lookup_list_msg) + " " + request.value);
        }
    }

    /**
     * Fills the chosen link's URL template, replacing {keywords} with the URL-encoded text, and
     * opens it; an out-of-range choice or empty text does nothing.
     */
    private void openWeblink(ActionRequest request) {
        pendingRequest = null;
        int selection = request.selection;
        List choices = (List) request.extras;
        if (selection >= 0 && selection < choices.size()) {
            String text = request.text;
            if (text != null && text.length() > 0) {
                UiHelper.openUrl(this,
                        CommonUtils.safeString(AppSettings.webLookupParsers.get(((Integer) choices.get(selection)).intValue()).values[0])
                                .replace("{keywords}", WebClient.urlEncode(request.text)),
                        ResourceText.getString(this, StringResourceIds.error_no_launch));
            }
        }
    }

    /**
     * In multi-select a lone placeholder renames that shelf; otherwise every selected row goes
     * through renameShelfTo, failures are skipped, and multi-select ends.
     */
    private void renameShelf(long shelfId, String oldName, String newName) {
        if (multiMode) {
            if (singlePlaceholderSelected()) {
                renameShelfTo(shelfId, oldName, newName);
            } else {
                ArrayList<Long> ids = new ArrayList<>();
                ArrayList<String> titles = new ArrayList<>();
                collectSelectedItems(ids, titles, new ArrayList<String>());
                for (int n = 0; n < ids.size(); n++) {
                    try {
                        renameShelfTo(ids.get(n), titles.get(n), newName);
                    } catch (Exception ex) {
                    }
                }
            }
            setMultiMode(false, "", 0);
        } else {
            renameShelfTo(shelfId, oldName, newName);
        }
    }

    protected void setMenuItemVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Handles menu entries for one selected row, reading its title, id, shelf, code and
     * contributor; shelf entries use shelf_id, the submenu groups come from buildUpdateSubMenu,
     * and unknown entries return false.
     */
    private boolean handleSingleMenuItem(int menuId, int groupId, String title) {
        if (menuId == ViewIds.menu_shelf_select_all) {
            selectAll();
            return true;
        }
        if (selectedPositions.size() != 1) {
            return false;
        }
        int position = selectedPositions.get(0);
        Cursor cursor = getCursorAt(position);
        int titleIndex = cursor.getColumnIndex("_title");
        int shelfIndex = cursor.getColumnIndex("shelf");
        int shelfIdIndex = cursor.getColumnIndex("shelf_id");
        int codeIndex = cursor.getColumnIndex("code");
        int contributorIndex = cursor.getColumnIndex("contributor");
        String itemTitle = cursor.getString(titleIndex);
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long shelf = cursor.getLong(shelfIdIndex);
        if (menuId == ViewIds.menu_shelf_delete_shelf) {
            confirmDeleteShelf(itemTitle, shelf);
            return true;
        }
        if (menuId == ViewIds.menu_shelf_delete_shelf_items) {
            confirmDeleteShelfItems(itemTitle, shelf);
            return true;
        }
        if (menuId == ViewIds.menu_shelf_rename_shelf) {
            confirmRenameShelf(itemTitle, shelf);
            return true;
        }
        if (groupId == 12) {
            showUpdateFields(id, 0);
            return true;
        }
        if (groupId == 4) {
            showLoanOut(cursor.getString(titleIndex), id);
            return true;
        }
        if (groupId == 1 || groupId == 2 || groupId == 3) {
            setTag(id, groupId, menuId, cursor.getString(titleIndex));
            return true;
        }
        if (menuId == ViewIds.menu_shelf_refresh_image || menuId == ViewIds.menu_shelf_reload_image) {
            try {
                int imageIndex = cursor.getColumnIndex("image");
                GridView grid = itemsGrid;
                // The row's view exists only while it is on screen: position 25 with the first
                // visible row at 20 is child 5; otherwise nothing happens.
                int child = position - grid.getFirstVisiblePosition();
                if (child >= 0 && child < grid.getChildCount()) {
                    View row = grid.getChildAt(child);
                    boolean reload = menuId == ViewIds.menu_shelf_reload_image;
                    View imageView = row.findViewById(ViewIds.listitem_image);
                    View titleView = row.findViewById(ViewIds.listitem_title);
                    String image = cursor.getString(imageIndex);
                    // A full reload needs the network and is confirmed first (10238 then
                    // reloadImageFromRequest); a refresh shows the stored image at once.
                    if (reload) {
                        ActionRequest ar = new ActionRequest(reload ? 1L : 0L, 10238, image, callbackHandler);
                        ar.viewRef = new WeakReference<>(imageView);
                        ar.data = new WeakReference<>(titleView);
                        ShelfUiHelper.confirmInternetAction(this, ar, false);
                    } else {
                        showItemImage(imageView, titleView, reload, image);
                    }
                }
            } catch (Exception ex) {
            }
            return true;
        }
        if (menuId == ViewIds.menu_shelf_copy) {
            promptCopyItem(cursor.getString(titleIndex), id, cursor.getString(codeIndex));
            return true;
        }
        if (menuId == ViewIds.menu_shelf_edit) {
            openItemEditor(id);
            return true;
        }
        if (menuId == ViewIds.menu_shelf_rename) {
            promptRenameItem(cursor.getString(titleIndex), id);
            return true;
        }
        if (menuId == ViewIds.menu_shelf_delete) {
            confirmDeleteItem(cursor.getString(titleIndex), id);
            return true;
        }
        if (menuId == ViewIds.menu_shelf_reshelf) {
            String currentShelf = shelfIndex >= 0 ? cursor.getString(shelfIndex) : "";
            showShelfChoiceDialog(cursor.getString(titleIndex), currentShelf, id);
            return true;
        }
        if (menuId == ViewIds.menu_shelf_view_description) {
            ShelfUiHelper.showFieldValue(this, id, 17, 1, cursor.getString(titleIndex));
            return true;
        }
        if (menuId == ViewIds.menu_shelf_web_code) {
            showWeblinkChoices(cursor.getString(codeIndex), 0);
            return true;
        }
        if (menuId == ViewIds.menu_shelf_web_title) {
            showWeblinkChoices(cursor.getString(titleIndex), 1);
            return true;
        }
        if (menuId == ViewIds.menu_shelf_lookup) {
            // The cursor position is sent as text, so 10236 can look up just this row.
            confirmLookupItem("" + cursor.getPosition());
            return true;
        }
        if (menuId == ViewIds.menu_shelf_web_contributor) {
            showWeblinkChoices(cursor.getString(contributorIndex), 2);
            return true;
        }
        if (menuId == ViewIds.menu_export_import) {
            exportItems();
            return true;
        }
        return false;
    }

    private void showLoanOut(String title, long itemId) {
        dialog = ShelfUiHelper.createLoanDialog(this, title, itemId, 0, null, callbackHandler);
    }

    /**
     * Adds an item from typed text, into the open shelf unless this is the all-items view or
     * shelfType is 2. A new id is remembered so the matching image result triggers a reload; on
     * failure the user sees the text that could not be added.
     */
    private void addTypedItem(String text) {
        try {
            String shelf = shelfId == -1L || shelfId <= 0L || shelfType == 2 ? "" : shelfName;
            long itemId = ScanHelper.addItem(session, this, imageLoader, text, shelf);
            hideLoadingState();
            if (itemId > 0L) {
                pendingItemId = itemId;
            }
        } catch (Exception ex) {
            try {
                UiHelper.showToast(this,
                        ResourceText.getString(this, StringResourceIds.dlg_add_item_type_failed) + " " + text);
            } catch (Exception ex2) {
            }
        }
    }

    private void confirmDeleteShelfItems(String name, long shelfId) {
        // The request code 10148 deletes the shelf together with its items once confirmed with
        // value "1".
        dialog = UiHelper.showConfirmDialog(this,
                ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_title) + ": " + name,
                ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_items_msg),
                new ActionRequest(shelfId, 10148, name, callbackHandler));
    }

    /**
     * Trims the new title and writes it only when it is non-empty and differs from the old one; a
     * rename in multi-select also ends multi-select.
     */
    private void renameItem(long itemId, String oldTitle, String newTitle) {
        if (newTitle == null) return;
        String title = newTitle.trim();
        if (title.length() != 0 && !oldTitle.equals(title)) {
            ContentValues values = new ContentValues();
            values.put("_title", title);
            Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
            getContentResolver().update(uri, values, null, null);
            UiHelper.showToast(activity, ResourceText.getString(this, StringResourceIds.dlg_rename_item_done) + " " + oldTitle);
            if (multiMode) {
                setMultiMode(false, "", 0);
            }
        }
    }

    /**
     * Nests the cleaned name under the open shelf: open shelf "Books" and input "Fiction" create
     * "Books/Fiction". A name that cleans to nothing is ignored.
     */
    private void createShelf(String name) {
        if (name == null) return;
        String path = TitleParser.cleanPath(name);
        if (path.length() == 0) return;
        if (shelfName.length() > 0) {
            path = shelfName + "/" + path;
        }
        ContentValues values = new ContentValues();
        values.put("_title", path);
        getContentResolver().insert(ShelfContentProvider.shelfUri, values);
        UiHelper.showToast(activity, ResourceText.getString(this, StringResourceIds.dlg_new_shelf_done) + " " + path);
        refreshItems();
    }

    /**
     * Queries the item's per-column values and returns the column_index of the column-1 entry
     * whose text equals the shelf name, ignoring case. Example: entries "A" at 1 and "B" at 2 with
     * shelf "b" give 2. No match, an empty name or a query failure gives 1.
     */
    private int findShelfIndex(long itemId, String shelf) {
        if (shelf != null && shelf.length() != 0) {
            Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                boolean more = cursor.moveToFirst();
                int columnIdIndex = cursor.getColumnIndex("column_id");
                int valueIndex = cursor.getColumnIndex("lookup_value_text");
                int positionIndex = cursor.getColumnIndex("column_index");
                while (more) {
                    if (cursor.getInt(columnIdIndex) == 1
                            && cursor.getString(valueIndex).equalsIgnoreCase(shelf)) {
                        return cursor.getInt(positionIndex);
                    }
                    more = cursor.moveToNext();
                }
            } catch (Exception ex) {
                AppLog.verbose("LOOKUP", "failed to lookup shelf index: " + ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return 1;
    }

    /**
     * The default shelf name and "unshelved" (any case) both become an empty title: "Unshelved" is
     * stored as "". Nothing is written when the result equals the old name.
     */
    private void renameShelfTo(long shelfId, String oldName, String newName) {
        if (newName == null) return;
        String name = TitleParser.cleanPath(newName);
        String result = "";
        if (name.equalsIgnoreCase(AppSettings.defaultShelfName)) {
            name = "";
        }
        if (!name.equalsIgnoreCase("unshelved")) {
            result = name;
        }
        if (oldName.equals(result)) return;
        ContentValues values = new ContentValues();
        values.put("_title", result);
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.shelfUri, shelfId);
        getContentResolver().update(uri, values, null, null);
        UiHelper.showToast(activity, ResourceText.getString(this, StringResourceIds.dlg_rename_shelf_done) + " " + oldName);
        refreshItems();
    }

    private void promptRenameItem(String title, long itemId) {
        // The new title comes back as 10114 with the old title as text.
        dialog = UiHelper.showInputDialog(this, 3, false,
                ResourceText.getString(this, StringResourceIds.dlg_rename_item_title) + ": " + title,
                ResourceText.getString(this, StringResourceIds.dlg_rename_item_msg),
                new ActionRequest(itemId, 10114, title, callbackHandler));
    }

    /**
     * Runs on the UI thread for 10150: the dialog is hidden and the lookup cursor released even
     * for stale results, but only the current sequence shows a toast, leaves multi-select and
     * reloads.
     */
    private void onLookupListFinished(ActionRequest request) {
        hideLookupDialog();
        BookInfoLookup.releaseLookupCursor(request);
        if (request.requestSeq != BookInfoLookup.lookupSeq) {
            AppLog.error("LOOKUP LIST RETURN", "callback id mismatch");
            return;
        }
        if (request.errorText != null) {
            UiHelper.showToast(this,
                    ResourceText.getString(this, StringResourceIds.dlg_lookup_list_error) + " " + request.errorText);
        } else {
            UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.dlg_lookup_list_done));
        }
        if (multiMode) {
            setMultiMode(false, "", 0);
        }
        refreshItems();
    }

    /**
     * Handles menu entries for several selected rows; id is the -998 marker, tag groups 1 to 3 go
     * to setTag for the whole selection, and unknown entries return false.
     */
    private boolean handleMultiMenuItem(int menuId, int groupId, int id, String title) {
        if (menuId == ViewIds.menu_shelf_select_all) {
            selectAll();
            return true;
        }
        if (menuId == ViewIds.menu_shelf_lookup) {
            showLookupOptions();
            return true;
        }
        if (menuId == ViewIds.menu_shelf_delete) {
            confirmDeleteItem(title, id);
            return true;
        }
        if (menuId == ViewIds.menu_shelf_reshelf) {
            showShelfChoiceDialog(title, shelfName, id);
            return true;
        }
        if (groupId == 12) {
            showUpdateFields(id, 0);
            return true;
        }
        if (groupId == 4) {
            showLoanOut(title, id);
            return true;
        }
        if (groupId != 1 && groupId != 2 && groupId != 3) {
            if (menuId == ViewIds.menu_shelf_reload_all) {
                confirmReloadImages(menuId);
                return true;
            }
            if (menuId == ViewIds.menu_export_import) {
                exportItems();
                return true;
            }
            return false;
        }
        setTag(id, groupId, menuId, title);
        return true;
    }

    /**
     * Clears the three lists and fills them in step from selectedPositions, in the order the rows
     * were picked rather than list order.
     */
    private void collectSelectedItems(List<Long> ids, List<String> titles, List<String> codes) {
        ids.clear();
        titles.clear();
        codes.clear();
        for (Integer position : selectedPositions) {
            ids.add(Long.valueOf(getItemId(position.intValue())));
            titles.add(getTitleAt(position.intValue()));
            codes.add(getCodeAt(position.intValue()));
        }
    }

    /**
     * Swaps the selection for the one confirmed position, runs the selection lookup, then puts the
     * old selection back; this only works because lookupSelectedItems reads the selection before
     * it returns.
     */
    private void lookupSingleItem(ActionRequest request) {
        ArrayList<Integer> saved = new ArrayList<>(selectedPositions);
        selectedPositions.clear();
        selectedPositions.add(Integer.valueOf(Integer.parseInt(request.text)));
        lookupSelectedItems();
        selectedPositions.clear();
        selectedPositions.addAll(saved);
    }

    /**
     * Scanner results (10105, 10125, 10129, 10158, 10193, 10194) go to
     * ScanHelper.handleScanResult, which answers through 10172. 10104 refreshes display options
     * and the action bar, 10264 reloads and checks for a theme change, and every other code just
     * reloads.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 10104) {
            if (requestCode != 10105 && requestCode != 10125 && requestCode != 10129 && requestCode != 10158) {
                if (requestCode == 10240) {
                    refreshItems();
                    return;
                }
                if (requestCode == 10264) {
                    refreshItems();
                    restartIfThemeChanged();
                    return;
                }
                if (requestCode != 10193 && requestCode != 10194) {
                    refreshItems();
                    return;
                }
            }
            pendingAction = ScanHelper.handleScanResult(this, callbackHandler, requestCode, resultCode, data);
            return;
        }
        refreshAll();
        buildActionBar();
        int previousMode = this.prefMode;
        // When the sort setting changed while the other screen was open, the list is reloaded
        // before prefMode takes the new value.
        if (previousMode >= 0 && previousMode != (AppSettings.useShelfSort ? 1 : 0)) {
            refreshItems();
        }
        this.prefMode = AppSettings.useShelfSort ? 1 : 0;
        refreshItems();
        restartIfThemeChanged();
    }

    /**
     * Deletes one shelf, telling the provider through the selection argument whether to delete its
     * items or keep them. Shelf 0 can only be removed together with its items. When items are
     * deleted and images are not kept, their ids are read first so "<id>.jpg" files can be removed
     * after the provider reports success.
     */
    private void deleteShelf(long shelfId, String name, boolean deleteItems) {
        if (name == null) return;
        if (shelfId == 0L && !deleteItems) return;
        List<Long> ids = new ArrayList<>();
        if (deleteItems && !AppSettings.alwaysKeepImages) {
            Cursor cursor = ShelfExporter.queryShelfItems(this, shelfId);
            ids = ShelfExporter.readIdsFromCursor(cursor);
            cursor.close();
        }
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.shelfUri, shelfId);
        if (getContentResolver().delete(uri, null, new String[]{deleteItems ? "delete" : "keep"}) > 0) {
            UiHelper.showToast(activity, ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_done) + " " + name);
            Iterator<Long> iterator = ids.iterator();
            while (iterator.hasNext()) {
                FileHelper.deleteImage(iterator.next() + ".jpg");
            }
        } else {
            UiHelper.showToast(activity, ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_failed) + " " + name);
        }
    }

    /**
     * Every result except progress (10151) clears the stored dialog reference; the base class gets
     * the first chance and any code it handles is not processed here.
     */
    @Override
    protected boolean handleCallback(final ActionRequest request) {
        if (request.action != 10151) {
            dialog = null;
        }
        if (super.handleCallback(request)) {
            return true;
        }
        switch (request.action) {
            case 10101:
                createShelf(request.value);
                return true;
            case 10102:
                renameShelf(request.id, request.text, request.value);
                return true;
            case 10103:
                // Confirmation dialogs answer with value "1"; any other answer leaves the shelf.
                if (request.value.equals("1")) {
                    deleteShelves(request.id, request.text, false);
                }
                return true;
            case 10114:
                renameItem(request.id, request.text, request.value);
                return true;
            case 10115:
                // Item deletion is confirmed with selection 1; id 0 from a multi-select button
                // deletes the selected rows in deleteItems.
                if (request.selection == 1) {
                    deleteItems(request.id, request.text);
                }
                return true;
            case 10116:
                reshelfItems(request.id, request.text, request.value);
                return true;
            case 10117:
                copyItem(request.id, request.value, request.extras.toString());
                return true;
            // A chosen link is held in pendingRequest while the scanner (10129) provides the text;
            // the 10172 result then opens it.
            case 10124: {
                int selection = request.selection;
                if (selection >= 0 && selection < AppSettings.webLookupParsers.size()) {
                    pendingRequest = request;
                    startScanFor(10129);
                }
                return true;
            }
            case 10130:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An image result the loader does not take, for the item just typed in,
                        // reloads the list once and clears pendingItemId.
                        if (!imageLoader.deliverResult(request) && request.id == pendingItemId) {
                            pendingItemId = -1L;
                            if (cursorAdapter != null) {
                                refreshItems();
                            }
                        }
                    }
                });
                return true;
            case 10147:
                addTypedItem(request.value);
                return true;
            case 10148:
                if (request.value.equals("1")) {
                    deleteShelves(request.id, request.text, true);
                }
                return true;
            // Completion may arrive on a worker thread through dispatchMessage, so the UI work is
            // posted to the UI thread; 10151 progress below does the same.
            case 10150:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLookupListFinished(request);
                    }
                });
                return true;
            case 10151:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateLookupProgress(request);
                    }
                });
                return true;
            case 10159: {
                // The typed search text is shown briefly and starts a search when non-empty.
                String text = request.value.trim();
                UiHelper.showShortToast(activity, text);
                if (text != null && text.length() > 0) {
                    ShelfUiHelper.startSearch(activity, text);
                }
                return true;
            }
            // Typed search for a web link: the chosen link is kept while showFindDialog asks for
            // words, answered as 10161.
            case 10160: {
                int selection = request.selection;
                if (selection >= 0 && selection < AppSettings.webLookupParsers.size()) {
                    pendingRequest = request;
                    showFindDialog(10161);
                }
                return true;
            }
            case 10161: {
                // The typed words become the text of the kept link request, which then opens.
                pendingRequest.text = request.value.trim();
                UiHelper.showShortToast(activity, pendingRequest.text);
                openWeblink(pendingRequest);
                return true;
            }
            case 10164:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                });
                return true;
            case 10166:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            openWeblink(request);
                        } catch (Exception ex) {
                            UiHelper.showShortToast(activity, StringResourceIds.error_dialog_setvalue);
                        }
                    }
                });
                return true;
            case 10172: {
                // pendingAction is cleared here. request.id holds the request code the scanner was
                // started with; a result of 1 means the scan is repeated for 10105, 10129 and
                // 10158.
                pendingAction = null;
                int result = ScanHelper.resolveScanResult(this, request, true);
                String code = request.text;
                boolean retry = result == 1;
                int source = (int) request.id;
                if (source == 10105) {
                    if (retry) {
                        startScanFor(10105);
                    } else {
                        handleScannedCode(code);
                    }
                } else if (source == 10125) {
                    // Continuous scanning adds each code read and opens the scanner again until it
                    // returns no code.
                    if (!retry) {
                        ScanHelper.addMultiScanItem(session, activity, imageLoader, scanMode, code, shelfName);
                    }
                    startScan();
                } else if (source == 10129) {
                    if (retry) {
                        startScanFor(10129);
                    } else if (pendingRequest != null && code != null && code.length() > 0) {
                        pendingRequest.text = code;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openWeblink(pendingRequest);
                            }
                        });
                    }
                } else if (source == 10158) {
                    if (retry) {
                        startScanFor(10158);
                    } else {
                        ShelfUiHelper.startItemSearch(this, code, code, "code", 0);
                    }
                } else if (source == 10193) {
                    // Library in: the scanned item gets update type 3 on column 21 with an empty
                    // value and the scanner reopens; the loan-out branch below uses type 4 with
                    // the borrower name.
                    if (code != null && code.length() > 0) {
                        ShelfUiHelper.updateItemField(this, code, 3, 21, "", Boolean.valueOf(true));
                        startLibraryIn();
                    }
                } else if (source == 10194 && loanedToName.length() > 0 && code != null && code.length() > 0) {
                    ShelfUiHelper.updateItemField(this, code, 4, 21, loanedToName, Boolean.valueOf(true));
                    startLoanScan(loanedToName);
                }
                return true;
            }
            // Selection 0 is the list and n is grid size n-1; it is stored per shelf when prefMode
            // is 1 and globally when 0, and the layout is rebuilt only when list versus grid
            // changes.
            case 10174: {
                int selection = request.selection;
                if (selection >= 0) {
                    if (prefMode == 1) {
                        AppSettings.setShelfViewMode(this, shelfId, selection - 1);
                    }
                    if (prefMode == 0) {
                        ShelfPreferences.setGridSize(this, request.selection - 1);
                    }
                    if (listViewMode.booleanValue() != (request.selection == 0)) {
                        gridSizeIndex = AppSettings.getShelfViewMode(shelfId);
                        setListViewMode(request.selection == 0);
                    }
                    refreshAll();
                }
                return true;
            }
            case 10186:
                // Mode 0 loans one item, or the selection in multi-select, to the entered name;
                // other modes carry an int[] of type, column and scope for applyLoanValue.
                if (request.mode == 0L) {
                    setLoan(request.id, 4, 21, request.value, request.extras.toString());
                } else {
                    applyLoanValue(request.data, request.value);
                }
                return true;
            // Mode 0 and 3 ask for a borrower name for the given item; any other mode asks for a
            // name for the scan loop.
            case 10196: {
                long mode = request.mode;
                if (mode == 0L) {
                    promptLoan(request.text, "", request.id, 0, request.data);
                } else if (mode == 3L) {
                    promptLoan(request.text, "", request.id, (int) mode, request.data);
                } else {
                    promptLoanName();
                }
                return true;
            }
            case 10197: {
                long mode = request.mode;
                if (mode == 0L) {
                    setLoan(request.id, 4, 21, request.value, request.text);
                } else if (mode == 3L) {
                    applyLoanValue(request.data, request.value);
                } else {
                    startLoanScan(request.value);
                }
                return true;
            }
            // Indexes match showAddMenu: 0 editor, 1 typed item, 2 find and add, 3 missing items
            // or a new sub-shelf.
            case 10202:
                if (request.selection == 0) {
                    openNewItemEditor();
                }
                if (request.selection == 1) {
                    showItemTypeDialog();
                }
                if (request.selection == 2) {
                    openShelfLookup();
                }
                if (request.selection == 3) {
                    if (shelfType == 2) {
                        addMissingItems();
                    } else if (shelfId > 0L) {
                        showNewShelfDialog();
                    }
                }
                return true;
            case 10203: {
                int selection = request.selection;
                if (selection >= 0) {
                    int type = (Integer) ((List) request.data).get(selection);
                    int column = (Integer) ((List) request.extras).get(request.selection);
                    // Types 1 and 2 filter a tag column, with no passed as the negative column;
                    // types 4, 10 and 11 start the other filter kinds.
                    if (type != 1 && type != 2) {
                        if (type == 4) {
                            ShelfUiHelper.startItemFilter(this, column, shelfId, shelfName);
                        } else if (type == 10) {
                            dialog = ShelfUiHelper.createFilterFieldDialog(this, callbackHandler, shelfId <= 0L, false, 0);
                        } else if (type == 11) {
                            dialog = ShelfUiHelper.createFilterFieldDialog(this, callbackHandler, true, true, 1);
                        }
                    } else {
                        ShelfUiHelper.startItemFilter(this, type != 2 ? -column : column, shelfId, shelfName);
                    }
                }
                return true;
            }
            case 10205: {
                int selection = request.selection;
                if (selection >= 0) {
                    // Types 5 to 8 become update types in runBulkUpdate; request.id is the scope
                    // chosen in showBulkUpdateDialog (0 all, 1 selected).
                    int type = (Integer) ((List) request.data).get(selection);
                    int column = (Integer) ((List) request.extras).get(request.selection);
                    if (type == 12) {
                        showUpdateFields(column, (int) request.id);
                    } else if (type != 5 && type != 6) {
                        if (type == 7) {
                            updateFieldForScope(type, column, "", (int) request.id);
                        } else if (type == 8) {
                            showLoanOutDialog(type, column, (int) request.id);
                        }
                    } else {
                        updateFieldForScope(type, column, type == 6 ? "1" : "0", (int) request.id);
                    }
                }
                return true;
            }
            case 10206:
                if (request.selection == 0) {
                    lookupAll(true);
                }
                if (request.selection == 1) {
                    lookupAll(false);
                }
                return true;
            // Filter by a chosen field: scope 0 asks for a value, as free text or, for kinds 21
            // and 22, a value list; scope 1 starts a filter on the negative column with no text.
            case 10213:
                if (request.selection >= 0) {
                    List columns = (List) request.choiceValues;
                    CharSequence[] names = (CharSequence[]) request.choices;
                    String title = ResourceText.getString(this, StringResourceIds.dlg_filter_select).replace("{field}", names[request.selection]);
                    int column = (Integer) columns.get(request.selection);
                    request.title = title;
                    int scope = (int) request.mode;
                    if (scope == 0) {
                        long columnId = column;
                        ActionRequest valueRequest = new ActionRequest(columnId, 10214, "", callbackHandler);
                        int type = AppSettings.getColumn(column).kind;
                        if (type != 21 && type != 22) {
                            dialog = UiHelper.showInputDialog(this, 3, false, title,
                                    ResourceText.getString(this, StringResourceIds.dlg_filter_value), valueRequest);
                            return true;
                        }
                        valueRequest.mode = columnId;
                        valueRequest.title = title;
                        // -999 is the selection preset on the value request before the value list
                        // opens; the 10214 handler below reacts only to -100.
                        valueRequest.selection = -999;
                        dialog = ShelfUiHelper.showValueSelectDialog(this, title, column, "", true, valueRequest, callbackHandler);
                        return true;
                    }
                    if (scope == 1) {
                        ShelfUiHelper.startItemFilterWithText(this, -column, shelfId, shelfName, null, "", 0);
                    }
                }
                return true;
            case 10214:
                // -100 switches to a typed value: the same request is reused with selection reset
                // to 0, so its answer reaches the else branch.
                if (request.selection == -100) {
                    request.selection = 0;
                    dialog = UiHelper.showInputDialog(this, 3, false, request.title,
                            ResourceText.getString(this, StringResourceIds.dlg_filter_value), request);
                } else {
                    String value = request.value;
                    if (value != null && value.length() > 0) {
                        ShelfUiHelper.startItemFilterWithText(this, (int) request.id, shelfId, shelfName, null, request.value, 0);
                    }
                }
                return true;
            // 10231, 10232, 10236 and 10238 are confirmations; only selection 1 carries on.
            case 10231:
                if (request.selection == 1) {
                    startLookup();
                }
                return true;
            case 10232:
                if (request.selection == 1) {
                    reloadImages();
                }
                return true;
            case 10236:
                if (request.selection == 1) {
                    lookupSingleItem(request);
                }
                return true;
            case 10238:
                if (request.selection == 1) {
                    reloadImageFromRequest(request);
                }
                return true;
            case 10265:
                // the EXPORT button's choice: export these items, or import into this shelf
                if (request.selection == 0) {
                    exportItems();
                } else {
                    dialog = ShelfExporter.onExportChoice(this, callbackHandler, request, shelfName, "");
                }
                return true;
            // Picks a field to update and asks for its value; the target item and scope ride on
            // the value request, and 10274 applies them with update type 12.
            case 10273:
                if (request.selection >= 0) {
                    List columns = (List) request.choiceValues;
                    CharSequence[] names = (CharSequence[]) request.choices;
                    String title = ResourceText.getString(this, StringResourceIds.dlg_update_select).replace("{field}", names[request.selection]);
                    int column = (Integer) columns.get(request.selection);
                    long columnId = column;
                    ActionRequest valueRequest = new ActionRequest(columnId, 10274, "", callbackHandler);
                    valueRequest.targetId = request.longArg;
                    valueRequest.scope = (int) request.mode;
                    valueRequest.mode = columnId;
                    dialog = UiHelper.showInputDialog(this, 3, false, title,
                            ResourceText.getString(this, StringResourceIds.dlg_update_value), valueRequest);
                }
                return true;
            case 10274: {
                String value = request.value;
                if (value != null && value.length() > 0) {
                    updateField(12, (int) request.mode, request.value, request.scope, request.targetId);
                }
                return true;
            }
            // Each built-in choice stores its sort code for this shelf and reloads; the custom
            // choice opens the column picker, whose result also reloads.
            case 10275: {
                int selection = request.selection;
                if (selection >= 0) {
                    int sort = (Integer) ((List) request.extras).get(selection);
                    if (sort == StringResourceIds.menu_sort_series) {
                        AppSettings.setShelfSort(this, 10, shelfId, "");
                        refreshItems();
                    } else if (sort == StringResourceIds.menu_sort_title) {
                        AppSettings.setShelfSort(this, 2, shelfId, "");
                        refreshItems();
                    } else if (sort == StringResourceIds.menu_sort_seriestitle) {
                        AppSettings.setShelfSort(this, -99, shelfId, "");
                        refreshItems();
                    } else if (sort == StringResourceIds.menu_sort_contributordate) {
                        AppSettings.setShelfSort(this, -98, shelfId, "");
                        refreshItems();
                    } else if (sort == StringResourceIds.menu_sort_contributor) {
                        AppSettings.setShelfSort(this, 15, shelfId, "");
                        refreshItems();
                    } else if (sort == StringResourceIds.menu_sort_released) {
                        AppSettings.setShelfSort(this, 4, shelfId, "");
                        refreshItems();
                    } else if (sort == StringResourceIds.menu_sort_custom) {
                        openSortColumns();
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Shelf 0 cannot be deleted on its own outside multi-select; confirming with value "1" through
     * 10103 deletes the shelf and keeps its items.
     */
    private void confirmDeleteShelf(String name, long shelfId) {
        if (shelfId == 0L && !multiMode) {
            UiHelper.showShortToast(this, StringResourceIds.dlg_delete_shelf_not_unshelved);
            return;
        }
        dialog = UiHelper.showConfirmDialog(this,
                ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_title) + ": " + name,
                ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_msg),
                new ActionRequest(shelfId, 10103, name, callbackHandler));
    }

    /**
     * Lists the values of column 1 (the shelf column written by moveItemToShelf), preselects the
     * current shelf and on OK moves the item or selection to the checked one, or to "" when
     * nothing is checked. "Add shelf" switches to a free-text prompt.
     */
    private void showShelfChoiceDialog(final String title, final String currentShelf, final long itemId) {
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 1L);
        final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ResourceText.getString(this, StringResourceIds.dlg_reshelf_item_title) + ": " + title);
        int position = CursorHelper.findRowPosition(cursor, currentShelf, "_title");
        builder.setSingleChoiceItems(new IndexedCursorAdapter(this, cursor, LayoutIds.select_dialog_singlechoice,
                "_title"), position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
            }
        });
        builder.setNegativeButton(ResourceText.getString(this, StringResourceIds.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                });
        builder.setNeutralButton(ResourceText.getString(this, StringResourceIds.menu_add_shelf),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                        promptReshelf(title, currentShelf, itemId);
                    }
                });
        builder.setPositiveButton(ResourceText.getString(this, StringResourceIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // The checked row is read from the dialog's list when OK is pressed, and the
                // cursor is moved to that row to read its title.
                int checkedItemPosition = ((AlertDialog) di).getListView().getCheckedItemPosition();
                String shelf;
                if (checkedItemPosition >= 0 && cursor.moveToPosition(checkedItemPosition)) {
                    shelf = cursor.getString(cursor.getColumnIndex("_title"));
                } else {
                    shelf = "";
                }
                di.dismiss();
                reshelfItems(itemId, title, shelf);
            }
        });
        (dialog = builder.create()).getListView().setItemChecked(position, true);
        dialog.getListView().setFastScrollEnabled(true);
        dialog.show();
        // The index selector is attached after a delay, once the dialog's list exists.
        CursorSectionIndexer.attachIndexSelectorDelayed(this, callbackHandler, dialog.getListView(), ThemeManager.getBackgroundColor(this), null);
    }

    /**
     * A null title or id 0 does nothing; the toast reports whether the provider deleted a row, and
     * deleting in multi-select ends multi-select.
     */
    private void deleteItem(long itemId, String title) {
        if (title != null && itemId != 0L) {
            Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
            if (getContentResolver().delete(uri, null, null) > 0) {
                UiHelper.showToast(activity,
                        ResourceText.getString(this, StringResourceIds.dlg_delete_item_done) + " " + title);
            } else {
                UiHelper.showToast(activity,
                        ResourceText.getString(this, StringResourceIds.dlg_delete_item_failed) + " " + title);
            }
            if (multiMode) {
                setMultiMode(false, "", 0);
            }
        }
    }

    /**
     * In multi-select every selected row is moved without its own toast, failures are skipped, and
     * one summary toast follows; a single move shows its own message.
     */
    private void reshelfItems(long itemId, String title, String shelf) {
        if (multiMode) {
            ArrayList<Long> ids = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            collectSelectedItems(ids, titles, new ArrayList<String>());
            for (int n = 0; n < ids.size(); n++) {
                try {
                    moveItemToShelf(ids.get(n), titles.get(n), shelf, false);
                } catch (Exception ex) {
                }
            }
            setMultiMode(false, "", 0);
            String message = ResourceText.getString(this, StringResourceIds.dlg_reshelf_item_done) + " "
                    + ResourceText.getString(this, StringResourceIds.txt_multi_items);
            UiHelper.showToast(activity, message);
        } else {
            moveItemToShelf(itemId, title, shelf, true);
        }
        hideLoadingState();
    }

    /**
     * Placeholder rows store their shelf_id under shelfTagKey and item rows their _id; both store
     * the title under titleTagKey.
     */
    private void tagView(View view, Cursor cursor, boolean shelf) {
        view.setTag(titleTagKey, cursor.getString(cursor.getColumnIndex("_title")));
        if (shelf) {
            view.setTag(shelfTagKey, Long.valueOf(cursor.getLong(cursor.getColumnIndex("shelf_id"))));
        } else {
            view.setTag(shelfTagKey, Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
        }
    }

    /**
     * Binds an item row: shelf-only views are hidden, the list shows the fields configured in
     * fieldLayoutItems slots 0 to 4 (dates formatted), tag icons and rating, and the grid shows a
     * thumbnail or, without an image, the title. The return value is not used by setViewValue.
     */
    private boolean bindItemCell(int id, View view, Cursor cursor, int column) {
        if (id == ViewIds.shelf_total_row) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (id == ViewIds.shelf_count_total_right_top) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (id == ViewIds.shelf_image_total_right_top) {
            view.setVisibility(View.GONE);
            return true;
        }
        int background = 0;
        if (id == ViewIds.listitem_rating) {
            ((RatingBar) view).setRating(cursor.getInt(column));
            if (AppSettings.getColumn(6).enabled) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (id == ViewIds.listitem_contributor) {
            // The secondary text fields are list-only; in grid mode the method returns before
            // touching them.
            if (!listViewMode) {
                return false;
            }
            int field = AppSettings.fieldLayoutItems[3];
            if (AppSettings.getColumn(field).enabled) {
                ((TextView) view).setText(formatField(field, cursor.getString(column)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (id == ViewIds.listitem_shelf) {
            if (!listViewMode) {
                return false;
            }
            int field = AppSettings.fieldLayoutItems[1];
            if (AppSettings.getColumn(field).enabled) {
                ((TextView) view).setText(formatField(field, cursor.getString(column)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (id == ViewIds.listitem_series) {
            if (!listViewMode) {
                return false;
            }
            int field = AppSettings.fieldLayoutItems[0];
            if (AppSettings.getColumn(field).enabled) {
                ((TextView) view).setText(formatField(field, cursor.getString(column)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (id == ViewIds.listitem_released && listViewMode) {
            int field = AppSettings.fieldLayoutItems[2];
            if (AppSettings.getColumn(field).enabled) {
                ((TextView) view).setText(formatField(field, cursor.getString(column)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (id == ViewIds.listitem_tags) {
            view.setVisibility(View.VISIBLE);
            bindTags((ViewGroup) view, cursor);
            return true;
        }
        if (id == ViewIds.listitem_image) {
            tagView(view, cursor, false);
            ImageView imageView = (ImageView) view;
            String image = cursor.getString(column);
            long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
            // The thumbnail shows only with a stored image, column 5 enabled, list images on and
            // no lookup running; the loader is still asked to load into a hidden view, and grid
            // cells get the thumbnail size.
            if (image != null && image.length() != 0 && AppSettings.getColumn(5).enabled && AppSettings.showListImages && !inLookupList) {
                view.setVisibility(View.VISIBLE);
                if (!listViewMode) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams.width != thumbWidth || layoutParams.height != thumbHeight) {
                        layoutParams.width = thumbWidth;
                        layoutParams.height = thumbHeight;
                        view.setLayoutParams(layoutParams);
                    }
                }
            } else {
                view.setVisibility(View.GONE);
            }
            if (!inLookupList) {
                imageLoader.loadImage(this, imageView, image, itemId, true);
            } else {
                imageLoader.clear(imageView);
            }
            return true;
        }
        int textColor = ThemeManager.getBackgroundColor(this);
        if (id == ViewIds.listitem_title) {
            tagView(view, cursor, false);
            TextView titleView = (TextView) view;
            // In list mode the configured title field replaces the plain title when it is
            // non-empty.
            if (listViewMode) {
                titleView.setText(cursor.getString(column));
                int field = AppSettings.fieldLayoutItems[4];
                if (AppSettings.getColumn(field).enabled) {
                    String text = cursor.getString(cursor.getColumnIndex("itemtext_title"));
                    if (!CommonUtils.isEmpty(text)) {
                        titleView.setText(formatField(field, text));
                    }
                }
            } else {
                // Grid cells show the title only when no thumbnail will be shown.
                boolean hasImage = AppSettings.showListImages && AppSettings.getColumn(5).enabled;
                String image = cursor.getString(cursor.getColumnIndex("image"));
                if (image == null || image.length() == 0) {
                    hasImage = false;
                }
                ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
                if (layoutParams.width != thumbWidth || layoutParams.height != thumbHeight) {
                    layoutParams.width = thumbWidth;
                    layoutParams.height = thumbHeight;
                    titleView.setLayoutParams(layoutParams);
                    titleView.setTextSize(textSize);
                }
                String series = cursor.getString(cursor.getColumnIndex("series"));
                if (series == null) {
                    series = "";
                }
                // append the series number, e.g. "#3", to the title
                int indexOf = series.indexOf("#");
                // Example: series "Saga #3" gives "#" at index 5, so " #3" is appended to the
                // title; a "#" at index 0 or none appends nothing.
                String number = indexOf <= 0 ? "" : " " + series.substring(indexOf);
                titleView.setText(cursor.getString(column) + number);
                titleView.setVisibility(!hasImage ? View.VISIBLE : View.GONE);
            }
            if (AppSettings.getColumn(20).enabled) {
                int[] colors = TitleParser.parseIntPair(cursor.getString(cursor.getColumnIndex("color")));
                if (colors[0] != 0) {
                    background = colors[0];
                }
                if (!listViewMode) {
                    GradientDrawable drawable = (GradientDrawable) titleView.getBackground().mutate();
                    drawable.setColor(background);
                    drawable.setStroke(1, textColor);
                    titleView.setBackgroundDrawable(drawable);
                } else {
                    titleView.setBackgroundColor(background);
                }
                titleView.setTextColor(colors[1] != 0 ? colors[1] : textColor);
            } else {
                if (!listViewMode) {
                    GradientDrawable drawable = (GradientDrawable) titleView.getBackground().mutate();
                    drawable.setColor(0);
                    drawable.setStroke(1, textColor);
                    titleView.setBackgroundDrawable(drawable);
                } else {
                    titleView.setBackgroundColor(0);
                }
                titleView.setTextColor(textColor);
            }
            titleView.setTag("" + cursor.getInt(cursor.getColumnIndex("_id")));
        }
        return true;
    }

    /**
     * Shows one tag cell when its column is enabled and totals are not hidden: with tag icons on
     * the icon view shows the yes (stage) or no (extra) icon and the caption hides; without an
     * icon the caption shows text instead. Count views only get their width set.
     */
    private boolean bindTagCell(int id, View view, int column, boolean yes, int captionId, int imageId) {
        ItemState istate = AppSettings.getColumn(column);
        if (istate.enabled && !AppSettings.hideShelfTotals) {
            int icon = 0;
            view.setVisibility(View.VISIBLE);
            int stateIcon = yes ? istate.stage : istate.extra;
            if (AppSettings.tagIcons) {
                icon = stateIcon;
            }
            if (id == imageId) {
                if (icon == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    ((ImageEmojiView) view).setImageResource(icon);
                }
                return true;
            }
            if (id == captionId) {
                if (icon == 0) {
                    String caption = ResourceText.getString(this, yes ? StringResourceIds.opt_tagyes : StringResourceIds.opt_tagno)
                            .replace("{tag}", istate.label).trim();
                    ((TextView) view).setText(caption);
                } else {
                    view.setVisibility(View.GONE);
                }
                return true;
            }
            wrapWidth(view);
            return true;
        }
        view.setVisibility(View.GONE);
        return true;
    }

    /**
     * Lets count views shrink to their text when tag icons are off.
     */
    private void wrapWidth(View view) {
        if (!AppSettings.tagIcons) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Kind 1 values are formatted as dates in the user's chosen format; a value that cannot be
     * parsed is returned unchanged.
     */
    private String formatField(int column, String value) {
        if (AppSettings.getColumn(column).kind == 1) {
            try {
                return TitleParser.formatDate(value, DateUtils.formats[PreferenceStore.dateFormat]);
            } catch (Exception ex) {
                return value;
            }
        }
        return value;
    }

    /**
     * Fills the six icon slots, children 0 to 5 of the group: kind 3 columns show their yes or no
     * icon, text columns show the yes icon when the value is non-empty, and the loan column reads
     * "loaned". Slots left over are hidden, so two icons hide slots 2 to 5.
     */
    private void bindTags(ViewGroup group, Cursor cursor) {
        int[] tags = AppSettings.tagColumns;
        group.findViewById(ViewIds.listitem_tag_text).setVisibility(View.GONE);
        int used = 0;
        // at most six tag icons are shown
        for (int n = 0; n < tags.length && used < 6; n++) {
            ItemState istate = AppSettings.getColumn(tags[n]);
            if (istate.enabled) {
                int set = 1;
                if (istate.kind == 3) {
                    int columnIndex = cursor.getColumnIndex(ShelfSql.numberedResultAlias(istate.power, 1));
                    if (columnIndex >= 0) {
                        used = addTagIcon(group, used, cursor.getInt(columnIndex), istate);
                    }
                } else if (istate.hasTextValue()) {
                    int columnIndex = cursor.getColumnIndex(ShelfSql.numberedResultAlias(istate.power, 1));
                    if (istate.power == 21) {
                        columnIndex = cursor.getColumnIndex("loaned");
                    }
                    if (columnIndex >= 0) {
                        if (cursor.getString(columnIndex).length() <= 0) {
                            set = 0;
                        }
                        used = addTagIcon(group, used, set, istate);
                    }
                }
            }
        }
        for (; used < 6; used++) {
            group.getChildAt(used).setVisibility(View.GONE);
        }
    }

    /**
     * Picks the icon for a value (1 gives stage, anything else extra), puts it in the next free
     * slot and returns the next index; with no icon the slot is not used, and the not-viewed
     * column (power 8) at 0 shows the "no" text in list mode instead.
     */
    private int addTagIcon(ViewGroup group, int index, int value, ItemState istate) {
        int icon;
        if (value == 1) {
            icon = istate.stage;
        } else {
            icon = istate.extra;
        }
        if (!AppSettings.tagIcons) {
            icon = 0;
        }
        if (icon == 0) {
            if (listViewMode && istate.power == 8 && value == 0) {
                TextView view = (TextView) group.findViewById(ViewIds.listitem_tag_text);
                view.setText(ResourceText.getString(this, StringResourceIds.opt_tagno).replace("{tag}", istate.label).trim());
                view.setVisibility(View.VISIBLE);
            }
            return index;
        }
        ImageEmojiView childAt = (ImageEmojiView) group.getChildAt(index);
        childAt.setImageResource(icon);
        childAt.setVisibility(View.VISIBLE);
        return index + 1;
    }

    /**
     * Every switch clears the selection; entering with a non-empty id selects that position. The
     * grid, menu and action bar are then redrawn for the new mode.
     */
    private void setMultiMode(boolean multiMode, String id, int position) {
        this.multiMode = multiMode;
        clearSelection(false);
        if (multiMode && !CommonUtils.isEmpty(id)) {
            selectedPositions.add(Integer.valueOf(position));
        }
        itemsGrid.invalidateViews();
        invalidateOptionsMenu();
        buildActionBar();
    }

    /**
     * Toggles one position and ticks its checkbox directly; a shelf placeholder is only selected
     * on its own, so picking one clears the others and picking an item while a lone placeholder is
     * selected clears it. The menu is rebuilt when the count moves to or from one. Example: {2}
     * plus 5 becomes {2, 5} and rebuilds the menu.
     */
    public void toggleSelection(Integer position) {
        try {
            View view = checkViews.get(position.intValue());
            boolean placeholder = isPlaceholderAt(position.intValue());
            boolean wasSingle = singleSelected();
            boolean contains = selectedPositions.contains(position);
            boolean redraw;
            if (contains) {
                selectedPositions.remove(position);
                ((CompoundButton) view).setChecked(false);
                redraw = false;
            } else {
                // a shelf placeholder can only be selected on its own
                if (!singlePlaceholderSelected() && !placeholder) {
                    redraw = false;
                } else {
                    clearSelection(false);
                    redraw = true;
                    wasSingle = true;
                }
                selectedPositions.add(position);
                ((CompoundButton) view).setChecked(true);
            }
            if (wasSingle || singleSelected()) {
                invalidateOptionsMenu();
            }
            if (redraw) {
                itemsGrid.invalidateViews();
            }
        } catch (Exception ex) {
            invalidateOptionsMenu();
        }
    }

    /**
     * In grid mode the title hides so the image takes the cell; reload true fetches again, false
     * shows the stored image.
     */
    private void showItemImage(View imageView, View titleView, boolean reload, String url) {
        if (!listViewMode) {
            titleView.setVisibility(View.GONE);
        }
        imageView.setVisibility(View.VISIBLE);
        imageLoader.reloadImage(this, (ImageView) imageView, url, reload, !reload);
    }

    /**
     * Offers the web links for the current shelf type and sends the chosen one with the value as
     * 10166; linkType is 0 for code, 1 for title and 2 for contributor, as set by the callers. An
     * empty value does nothing.
     */
    private void showWeblinkChoices(String value, int linkType) {
        if (value != null && value.length() != 0) {
            List<Integer> choices = new ArrayList<>();
            AppSettings.reloadLinks();
            for (int nm = 0; nm < AppSettings.webLookupParsers.size(); nm++) {
                if (AppSettings.webLookupParsers.get(nm).hasType(PreferenceStore.shelfType)) {
                    choices.add(Integer.valueOf(nm));
                }
            }
            String[] names = new String[choices.size()];
            for (int n = 0; n < choices.size(); n++) {
                LinkEntry istate = AppSettings.webLookupParsers.get(choices.get(n));
                if (istate.hasType(PreferenceStore.shelfType)) {
                    names[n] = CommonUtils.expandPlaceholders(istate.displayName);
                }
            }
            ActionRequest ar = new ActionRequest(0L, 10166, value, callbackHandler);
            ar.linkType = linkType;
            ar.extras = choices;
            dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.dlg_select_weblink), names, ar);
        }
    }

    private void openItemEditor(long itemId) {
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
        // Raising lookupSeq first stops or invalidates a running lookup before the editor opens.
        BookInfoLookup.lookupSeq++;
        startActivityForResult(new Intent(Intent.ACTION_EDIT, uri), 10264);
    }

    /**
     * Deletes the placeholder shelf or each selected row's shelf in multi-select (failures
     * skipped, multi-select ends), or the given shelf otherwise, then reloads.
     */
    private void deleteShelves(long shelfId, String name, boolean deleteItems) {
        if (multiMode) {
            if (singlePlaceholderSelected()) {
                deleteShelf(shelfId, getTitleAt(selectedPositions.get(0)), deleteItems);
            } else {
                ArrayList<Long> ids = new ArrayList<>();
                ArrayList<String> titles = new ArrayList<>();
                collectSelectedItems(ids, titles, new ArrayList<String>());
                for (int n = 0; n < ids.size(); n++) {
                    try {
                        deleteShelf(ids.get(n), titles.get(n), deleteItems);
                    } catch (Exception ex) {
                    }
                }
            }
            setMultiMode(false, "", 0);
        } else {
            deleteShelf(shelfId, name, deleteItems);
        }
        refreshItems();
    }

    /**
     * The copy's title comes back as 10117, with the source code carried in extras.
     */
    private void promptCopyItem(String title, long itemId, String code) {
        ActionRequest ar = new ActionRequest(itemId, 10117, title, callbackHandler);
        ar.extras = code;
        dialog = UiHelper.showInputDialog(this, 3, false, ResourceText.getString(this, StringResourceIds.dlg_copy_item_title),
                ResourceText.getString(this, StringResourceIds.dlg_copy_item_msg), ar);
    }

    private void confirmDeleteItem(String title, long itemId) {
        dialog = UiHelper.showConfirmDialog(this,
                ResourceText.getString(this, StringResourceIds.dlg_delete_item_title) + ": " + title,
                ResourceText.getString(this, StringResourceIds.dlg_delete_item_msg),
                new ActionRequest(itemId, 10115, title, callbackHandler));
    }

    /**
     * The default shelf name and "unshelved" prefill as empty; the entered shelf comes back as
     * 10116 for reshelfItems.
     */
    private void promptReshelf(String title, String currentShelf, long itemId) {
        String shelf = currentShelf.equalsIgnoreCase(AppSettings.defaultShelfName) || currentShelf.equalsIgnoreCase("unshelved") ? "" : currentShelf;
        dialog = UiHelper.showInputDialog(this, 3, false,
                ResourceText.getString(this, StringResourceIds.dlg_reshelf_item_title) + ": " + title,
                ResourceText.getString(this, StringResourceIds.dlg_reshelf_item_msg),
                new ActionRequest(itemId, 10116, shelf, callbackHandler));
    }

    /**
     * A null name starts the prompt empty; the answer comes back as 10186 with the item title in
     * extras and mode and data passed through.
     */
    private void promptLoan(String title, String name, long itemId, int mode, Object data) {
        String value = name == null ? "" : name;
        ActionRequest ar = new ActionRequest(itemId, 10186, value, callbackHandler);
        ar.data = data;
        ar.extras = title;
        ar.mode = mode;
        dialog = UiHelper.showInputDialog(this, 3, false,
                ResourceText.getString(this, StringResourceIds.dlg_loan_item_title) + ": " + title,
                ResourceText.getString(this, StringResourceIds.dlg_loan_item_msg), ar);
    }

    /**
     * Inserts a copy of the item under a new trimmed title, sending the source _id, code and a
     * request-code marker in the values; a blank title, null title or id 0 does nothing.
     */
    private void copyItem(long itemId, String title, String code) {
        if (title != null && itemId != 0L) {
            String name = title.trim();
            if (name.length() == 0) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("DB_CUSTOM_REQUESTCODE", Integer.valueOf(10117));
            values.put("_title", name);
            values.put("_id", Long.valueOf(itemId));
            values.put("code", code);
            // The code goes through ShelfUiHelper.updateCodeValue with the duplicate-scan setting
            // and shelf name before insertion.
            ShelfUiHelper.updateCodeValue(getContentResolver(), values, AppSettings.scanDuplicates, shelfName);
            getContentResolver().insert(ShelfContentProvider.itemUri, values);
            UiHelper.showToast(activity, ResourceText.getString(this, StringResourceIds.dlg_copy_item_done) + " " + name);
            if (multiMode) {
                setMultiMode(false, "", 0);
            }
        }
    }

    /**
     * Deletes every selected row (failures skipped) or the single item, then ends the loading
     * state.
     */
    private void deleteItems(long itemId, String title) {
        if (multiMode) {
            ArrayList<Long> ids = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            collectSelectedItems(ids, titles, new ArrayList<String>());
            for (int n = 0; n < ids.size(); n++) {
                try {
                    deleteItem(ids.get(n), titles.get(n));
                } catch (Exception ex) {
                }
            }
            setMultiMode(false, "", 0);
        } else {
            deleteItem(itemId, title);
        }
        hideLoadingState();
    }

    /**
     * Writes the cleaned shelf path into the item's column-1 value at the index findShelfIndex
     * returns, then reloads; a null shelf or a path equal to the title does nothing.
     */
    private void moveItemToShelf(long itemId, String title, String shelf, boolean showMessage) {
        if (shelf == null) {
            return;
        }
        String path = TitleParser.cleanPath(shelf);
        if (title.equals(path)) {
            return;
        }
        ContentValues values = new ContentValues();
        // The index lookup uses the open shelf's name when a real shelf is shown, and the passed
        // title otherwise.
        values.put(ShelfSql.numberedResultAlias(1, findShelfIndex(itemId, shelfId > 0L ? shelfName : title)), path);
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
        getContentResolver().update(uri, values, null, null);
        if (showMessage) {
            UiHelper.showToast(activity, ResourceText.getString(this, StringResourceIds.dlg_reshelf_item_done) + " " + title);
        }
        refreshItems();
    }

    /**
     * Item 0 with scope 0 has nothing to act on, so no dialog opens.
     */
    private void showUpdateFields(long itemId, int scope) {
        if (itemId == 0L && scope == 0) {
            return;
        }
        ShelfUiHelper.createUpdateFieldsDialog(this, callbackHandler, itemId, scope);
    }

    /**
     * A positive item id updates that item; otherwise the selection is used in multi-select, or
     * scope decides the set of items.
     */
    private void updateField(int type, int column, String value, int scope, long itemId) {
        AppLog.verbose("BULK UPDATE", "update itm/sel " + itemId + "/" + scope + "  " + column + "=" + value);
        if (itemId <= 0L) {
            if (multiMode) {
                ArrayList<Long> ids = new ArrayList<>();
                collectSelectedItems(ids, new ArrayList<String>(), new ArrayList<String>());
                runBulkUpdate(type, column, value, ids);
            } else {
                updateFieldForScope(type, column, value, scope);
            }
        } else {
            List<Long> ids = new ArrayList<>();
            ids.add(Long.valueOf(itemId));
            runBulkUpdate(type, column, value, ids);
        }
    }

    /**
     * Scope 0 updates every row in the current cursor, scope 1 the selection (with a toast when
     * empty) and then leaves multi-select; any other scope does nothing.
     */
    private void updateFieldForScope(int type, int column, String value, int scope) {
        List<Long> ids;
        if (scope == 0) {
            ids = ShelfExporter.readIdsFromCursor(cursorAdapter.getCursor());
            AppLog.verbose("BULK UPDATE", "update all *" + ids.size() + "  " + column + "=" + value);
        } else if (scope == 1) {
            ids = new ArrayList<>();
            collectSelectedItems(ids, new ArrayList<String>(), new ArrayList<String>());
            if (ids.size() == 0) {
                UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_no_multi));
                return;
            }
        } else {
            ids = null;
        }
        if (ids != null && ids.size() != 0) {
            runBulkUpdate(type, column, value, ids);
            if (scope == 1) {
                setMultiMode(false, "", 0);
            }
        }
    }

    /**
     * Maps the menu types to update types (6 to 2, 5 to 1, 7 to 3, 8 to 4, others unchanged) and
     * runs BulkUpdateTask on its own thread behind the lookup progress dialog. The request keeps
     * the current sequence, so cancelling the dialog makes the completion stale.
     */
    private void runBulkUpdate(int type, int column, String value, List<Long> ids) {
        String allItems = ResourceText.getString(this, StringResourceIds.txt_all_items);
        if (type == 6) {
            type = 2;
        }
        if (type == 5) {
            type = 1;
        }
        if (type == 7) {
            type = 3;
        }
        int updateType = type == 8 ? 4 : type;
        ActionRequest ar = new ActionRequest(shelfId, 10150, "", callbackHandler);
        ar.requestSeq = BookInfoLookup.lookupSeq;
        final Message m = new Message();
        m.obj = ar;
        ar.callback = new Runnable() {
            @Override
            public void run() {
                callbackHandler.dispatchMessage(m);
            }
        };
        showLookupProgress();
        new Thread(new BulkUpdateTask(this, ids, column, value, updateType, allItems, ar), "Async List Update").start();
    }

    private void showLoanOutDialog(int type, int column, int scope) {
        // type, column and scope are packed into an int[] that returns in request.data for
        // applyLoanValue.
        dialog = ShelfUiHelper.createLoanDialog(this, "", 0L, 3, new int[]{type, column, scope}, callbackHandler);
    }

    /**
     * Loans the item, or every selected row, to the given name with update type and column;
     * multi-select ends with one toast naming the title and borrower.
     */
    private void setLoan(long itemId, int type, int column, String name, String title) {
        Boolean notify = true;
        if (multiMode) {
            ArrayList<Long> ids = new ArrayList<>();
            collectSelectedItems(ids, new ArrayList<String>(), new ArrayList<String>());
            for (int n = 0; n < ids.size(); n++) {
                try {
                    ShelfUiHelper.updateItemValue(this, ids.get(n).longValue(), type, column, name, title, notify);
                } catch (Exception ex) {
                }
            }
            setMultiMode(false, "", 0);
            AppSettings.getColumn(column);
            UiHelper.showToast(this,
                    ResourceText.getString(this, StringResourceIds.dlg_update_loan_set).replace("{item}", title)
                            .replace("{name}", name));
        } else {
            ShelfUiHelper.updateItemValue(this, itemId, type, column, name, title, notify);
        }
    }

    /**
     * Unpacks the int[] from showLoanOutDialog into type, column and scope; a wrong data type
     * shows a save error.
     */
    private void applyLoanValue(Object data, String value) {
        try {
            int[] values = (int[]) data;
            updateFieldForScope(values[0], values[1], value, values[2]);
        } catch (Exception ex) {
            UiHelper.showShortToast(this, StringResourceIds.error_save_item);
        }
    }

    /**
     * Type 2 writes "1", type 1 writes "0" and type 3 writes an empty value to the column; in
     * multi-select each row is updated without a notification and one toast follows.
     */
    private void setTag(long itemId, int type, int column, String title) {
        Boolean notify = true;
        if (multiMode) {
            ArrayList<Long> ids = new ArrayList<>();
            collectSelectedItems(ids, new ArrayList<String>(), new ArrayList<String>());
            for (int n = 0; n < ids.size(); n++) {
                try {
                    long id = ids.get(n).longValue();
                    if (type == 2) {
                        ShelfUiHelper.updateItemValue(this, id, type, column, "1", title, Boolean.valueOf(false));
                    }
                    if (type == 1) {
                        ShelfUiHelper.updateItemValue(this, id, type, column, "0", title, Boolean.valueOf(false));
                    }
                    if (type == 3) {
                        ShelfUiHelper.updateItemValue(this, id, type, column, "", title, Boolean.valueOf(false));
                    }
                } catch (Exception ex) {
                }
            }
            setMultiMode(false, "", 0);
            ItemState istate = AppSettings.getColumn(column);
            UiHelper.showToast(this,
                    ResourceText.getString(this, StringResourceIds.dlg_update_field_done).replace("{field}", istate.label));
        } else {
            if (type == 2) {
                ShelfUiHelper.updateItemValue(this, itemId, type, column, "1", title, notify);
            }
            if (type == 1) {
                ShelfUiHelper.updateItemValue(this, itemId, type, column, "0", title, notify);
            }
            if (type == 3) {
                ShelfUiHelper.updateItemValue(this, itemId, type, column, "", title, notify);
            }
        }
    }

    /**
     * Reuses the shared criteria, setting code and title, and scans the lookup result for column
     * 5; the first URL found is also saved to the item so the next reload can download it
     * directly. Any failure returns "", and the cursor is closed on every path.
     */
    private String findImageUrl(long itemId, String code, String title, SearchCriteria criteria) {
        criteria.name = code;
        criteria.path = title;
        MatrixCursor cursor = null;
        try {
            cursor = BookInfoLookup.lookupCursor(criteria);
            if (cursor == null) {
                return "";
            }
            int columnIndex = cursor.getColumnIndex("column_id");
            boolean more = cursor.moveToFirst();
            while (more) {
                // column 5 holds the image url
                if (cursor.getInt(columnIndex) == 5) {
                    String url = cursor.getString(cursor.getColumnIndex("value_text"));
                    ContentValues values = new ContentValues();
                    values.put(ShelfSql.numberedResultAlias(5, 1), url);
                    Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
                    getContentResolver().update(uri, values, null, null);
                    return url;
                }
                more = cursor.moveToNext();
            }
            return "";
        } catch (Exception ex) {
            return "";
        } finally {
            BookInfoLookup.closeCursor(cursor);
        }
    }

    /**
     * Empty here, so the "missing items" add choice does nothing.
     */
    protected void addMissingItems() {
    }

    /**
     * Runs on callbackHandler's thread when the cursor's data changes and updates only the row
     * count; the activity check and swallowed exceptions guard against a closing screen.
     */
    class ItemsObserver extends ContentObserver {
        public ItemsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            try {
                if (activity != null) {
                    notifyCursorChanged();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads the list cursor off the UI thread and installs it on the UI thread; rebind decides
     * whether a fresh adapter for the current layout is created first.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadItemsTask extends AsyncTask<Boolean, Void, Cursor> {
        private boolean rebind = false;

        @Override
        protected Cursor doInBackground(Boolean... params) {
            try {
                // Looper.prepare lets code that needs a Looper run on the pool thread; on a reused
                // thread it throws because a Looper already exists, which is ignored.
                Looper.prepare();
            } catch (Exception ex) {
            }
            if (params.length > 0) {
                this.rebind = params[0];
            }
            try {
                if (cursorAdapter == null) {
                    cursorAdapter = createAdapter();
                }
                // The old cursor's observer is detached on the UI thread before the query, so its
                // changes stop updating the count.
                final Cursor previous = cursorAdapter.getCursor();
                if (previous != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            detachCursorObserver(previous);
                        }
                    });
                }
                // A failed query shows a toast and returns null, and onPostExecute then sets a
                // null cursor, leaving the list empty.
                return queryItems();
            } catch (Exception ex) {
                AppLog.error("REFRESH LIST", "failed to load list: " + ex.getMessage());
                UiHelper.showShortToast(activity, StringResourceIds.error_no_list);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                setCountText("0");
            } catch (Exception ex) {
                AppLog.error("REFRESH LIST", "failed to clear list: " + ex.getMessage());
            }
            UiHelper.hideKeyboard(activity);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            try {
                if (rebind) {
                    bindAdapter();
                }
                // changeCursor closes the previous cursor, so it must not be used after this
                // point.
                cursorAdapter.changeCursor(cursor);
                attachCursorObserver(cursor);
                cursorAdapter.notifyDataSetChanged();
                updateIndexer();
            } catch (Exception ex) {
                AppLog.error("REFRESH LIST", "failed to update list: " + ex.getMessage());
                UiHelper.showShortToast(activity, StringResourceIds.error_no_list);
            }
            // Runs after success and failure alike, so the spinner never stays on screen.
            hideLoadingState();
        }
    }
}
