/*
 * Builds the home screen once in onCreate, wiring each slot's title and icon to viewSlot and each
 * quick list to its adapter, then refills everything on each resume through refreshHome.
 * refreshSlot reads the slot's setting from AppSettings.getFavouriteSlot and shows its title,
 * filter text, item count and icon. For slots 1 to 3 it also copies the slot's items into a
 * MatrixCursor for the adapter. The first resume of the process may instead start a storage move
 * check, whose result comes back through onActivityResult. Context menus on the slot titles carry
 * the slot number in the view tag, and it is kept in contextSlot until an entry is picked.
 */
package com.evvinia.lib.shelfapps;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

/**
 * Home screen: the shelves tile, the favourite (slot 0) and the quick lists (slots 1 to 3), each
 * filled from the provider with the selection "?:F" + slot. Slots are set from the shelf, filter
 * and search screens through AppSettings.setFavourite.
 */
public class ShelfAppHome extends ShelfBaseActivity {

    /** False until home has run its first load; a storage move clears it so the check runs again. */
    public static boolean loadAttempted = false;

    /**
     * Static, so one loader is shared by every home instance, including those recreated after
     * rotation, and by all three quick list adapters.
     */
    private static ImageLoader imageLoader = new ImageLoader(1, null);

    // Views per slot: index 0 is the favourite, 1 to 3 the quick lists.
    private static final int[] textIds = {ViewIds.app_favourite_text, ViewIds.app_quicklist_text, ViewIds.app_quicklist_2_text, ViewIds.app_quicklist_3_text};
    private static final int[] filterIds = {ViewIds.app_favourite_filter, ViewIds.app_quicklist_filter, ViewIds.app_quicklist_2_filter, ViewIds.app_quicklist_3_filter};
    private static final int[] countIds = {ViewIds.app_favourite_count, ViewIds.app_quicklist_count, ViewIds.app_quicklist_2_count, ViewIds.app_quicklist_3_count};
    private static final int[] iconIds = {ViewIds.app_favourite_icon, ViewIds.app_quicklist_icon, ViewIds.app_quicklist_2_icon, ViewIds.app_quicklist_3_icon};
    /**
     * Slot 0 has no list, so its entries are 0; onCreate and refreshSlot stop before using them
     * for slot 0.
     */
    private static final int[] listIds = {0, ViewIds.app_quicklist, ViewIds.app_quicklist_2, ViewIds.app_quicklist_3};
    private static final int[] emptyIds = {0, ViewIds.app_quicklist_empty, ViewIds.app_quicklist_empty_2, ViewIds.app_quicklist_empty_3};
    private static final int[] clearTextIds = {StringResourceIds.menu_home_favourites_clear, StringResourceIds.menu_home_quicklist_clear, StringResourceIds.menu_home_quicklist_2_clear, StringResourceIds.menu_home_quicklist_3_clear};

    /**
     * Entry 0 stays null because the favourite has no list; onDestroy skips null entries.
     */
    private final QuickListAdapter[] adapters = new QuickListAdapter[4];
    /** The slot whose context menu is open. */
    private int contextSlot = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenId = "screen-home";
        standalone = true;
        super.onCreate(savedInstanceState);
        setTitle(ResourceText.getString(this, StringResourceIds.app_name));
        setContentView(LayoutIds.app_home);
        selectItem(ViewIds.menu_drawer_home, false);

        // Both the shelves icon and its text open ShelfList.
        View.OnClickListener openShelves = new View.OnClickListener() {
            public void onClick(View v) { navigateTo(activity, ShelfList.class); }
        };
        findViewById(ViewIds.app_shelf_icon).setOnClickListener(openShelves);
        findViewById(ViewIds.app_shelf_text).setOnClickListener(openShelves);
        // Slot 0 only gets its title and icon listeners and its context menu. Slots 1 to 3 also
        // get a list, an adapter with no cursor yet, an empty view and an item click.
        for (int slot = 0; slot < 4; slot++) {
            // the slot's icon and title open it; a long press on the title gives clear, refresh and view
            final int n = slot;
            View.OnClickListener open = new View.OnClickListener() {
                public void onClick(View v) { viewSlot(n); }
            };
            View title = findViewById(textIds[slot]);
            // onCreateContextMenu reads this tag back as an Integer to learn the slot; without it
            // the unboxing would throw.
            title.setTag(slot);
            title.setOnClickListener(open);
            findViewById(iconIds[slot]).setOnClickListener(open);
            registerForContextMenu(title);
            if (slot == 0) continue;
            AbsListView list = (AbsListView) findViewById(listIds[slot]);
            adapters[slot] = new QuickListAdapter(this, imageLoader, null);
            list.setAdapter(adapters[slot]);
            list.setEmptyView(findViewById(emptyIds[slot]));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) { openItem(id); }
            });
        }

        // the first screen after start-up tells about a new version
        boolean firstCall = "1".equals(getIntent().getStringExtra("firstCall"));
        // read once: a rotation or a theme restart creates home again with this intent
        getIntent().removeExtra("firstCall");
        // The new version dialog wins. Only without it does autostart setting 1 open ShelfList and
        // 3 open ShelfItemSearch; any other value stays on home.
        if (firstCall && AppSettings.isNewVersionAvailable(this)) {
            dialog = ShelfUiHelper.createNewVersionDialog(this, callbackHandler, true);
        } else if (firstCall && (AppSettings.autostartScreen == 1 || AppSettings.autostartScreen == 3)) {
            // the start screen of the settings opens as the drawer opens it, and Back returns here
            navigateTo(activity, AppSettings.autostartScreen == 1 ? ShelfList.class : ShelfItemSearch.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loadAttempted is static, so this runs once per process rather than once per activity.
        // Setting it before the check keeps the next resume from checking again.
        if (!loadAttempted) {
            loadAttempted = true;
            // a started move returns through onActivityResult, and home loads when it resumes
            if (StorageAccessHandler.runStorageMoveCheck(this, callbackHandler)) return;
        }
        // Refilled on every resume so counts and lists reflect changes made on other screens.
        refreshHome();
        // at most once a session, a while after the first visit: sign in, sync or buy cloud room
        CloudSync.maybePromptCloudLogin(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Move results are handled first; any other result goes to the base class.
        if (StorageAccessHandler.onMoveResult(requestCode, resultCode, data, this, callbackHandler)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Asks each quick list adapter to close its cursor; entry 0 is null and skipped.
        for (QuickListAdapter adapter : adapters) {
            if (adapter != null) adapter.closeCursor();
        }
        super.onDestroy();
    }

    /** Fills the shelves tile, the favourite and the quick lists. */
    private void refreshHome() {
        ((TextView) findViewById(ViewIds.app_shelf_text)).setText(ResourceText.getString(this, StringResourceIds.txt_shelves));
        ((TextView) findViewById(ViewIds.app_shelf_count)).setText(countItems("?:T"));
        // Hiding an area does not skip its slot: the loop below still refreshes and queries all
        // four.
        findViewById(ViewIds.app_quicklist_2_area).setVisibility(AppSettings.displayQuicklist2 ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.app_quicklist_3_area).setVisibility(AppSettings.displayQuicklist3 ? View.VISIBLE : View.GONE);
        for (int slot = 0; slot < 4; slot++) {
            refreshSlot(slot);
        }
        // The loading view goes away only after all slots are filled.
        findViewById(ViewIds.app_loading).setVisibility(View.GONE);
    }

    private void refreshSlot(int slot) {
        // fav.count tells what the slot holds, as viewSlot dispatches it: 0 nothing, 1 the shelf
        // list, 2 a shelf or a filter, 3 a search.
        ItemState2 fav = AppSettings.getFavouriteSlot(slot);
        boolean isSet = fav.count != 0;
        TextView text = (TextView) findViewById(textIds[slot]);
        TextView filter = (TextView) findViewById(filterIds[slot]);
        TextView count = (TextView) findViewById(countIds[slot]);
        if (!isSet) {
            text.setText(ResourceText.getString(this, slot == 0 ? StringResourceIds.txt_favourite_not_set : StringResourceIds.txt_quicklist_not_set));
        } else {
            // Count 1 or an empty path shows the shelves title; otherwise path is shown as the
            // title.
            text.setText(fav.count == 1 || fav.path.length() == 0 ? ResourceText.getString(this, StringResourceIds.txt_shelves) : fav.path);
        }
        // a filter shows its column and value, a search its text
        String filterText = "";
        // flags 0 and -2147483647 both mean a plain shelf, the same test viewSlot uses to choose
        // ShelfItems over a filter.
        if (isSet && fav.count == 2 && fav.flags != 0 && fav.flags != -2147483647)
            filterText = AppSettings.buildOptionLabel(this, fav.flags, fav.name);
        else if (isSet && fav.count == 3)
            filterText = fav.name;
        filter.setText(filterText);
        filter.setVisibility(filterText.length() > 0 ? View.VISIBLE : View.GONE);
        // Slot 2, for example, counts with the selection "?:F2", the same one loadQuickList uses
        // for its rows.
        count.setText(isSet ? countItems("?:F" + slot) : "");
        ((ImageView) findViewById(iconIds[slot])).setImageResource(fav.count == 3 ? DrawableIds.btn_color_search
                : (filterText.length() > 0 ? DrawableIds.btn_color_filter : DrawableIds.btn_color_shelf));
        // The favourite has no list, so it stops after its header.
        if (slot == 0) return;

        ((TextView) findViewById(emptyIds[slot])).setText(isSet ? "" : ResourceText.getString(this, StringResourceIds.msg_set_quicklist));
        // An unset slot hands the adapter a null cursor instead of an empty one.
        adapters[slot].setCursor(isSet ? loadQuickList(slot) : null);
    }

    /** The item total of a provider shelf selection, as text. */
    private String countItems(String selection) {
        // A null cursor or a result with no rows gives empty text, not 0, and the cursor is closed
        // in every case.
        Cursor c = getContentResolver().query(ShelfContentProvider.shelfUri, null, selection, null, null);
        if (c == null) return "";
        try {
            return c.moveToFirst() ? "" + c.getLong(c.getColumnIndex("count_all")) : "";
        } finally {
            c.close();
        }
    }

    /** Copies up to maxRecentItems items of a slot into a cursor for its adapter. */
    private MatrixCursor loadQuickList(int slot) {
        // _id is copied as a long, and the other five columns as text.
        String[] columns = {"_id", "_title", "series", "image", "shelf", "color"};
        MatrixCursor result = new MatrixCursor(columns);
        Cursor c = getContentResolver().query(ShelfContentProvider.itemUri, null, "?:F" + slot, null, null);
        if (c == null) return result;
        try {
            int[] index = new int[columns.length];
            // getColumnIndex gives -1 for a column the provider does not return.
            for (int i = 0; i < columns.length; i++) index[i] = c.getColumnIndex(columns[i]);
            // Stops at maxRecentItems rows: with 10 it keeps the first ten rows in provider order,
            // and zero or less gives an empty list.
            while (c.moveToNext() && result.getCount() < AppSettings.maxRecentItems) {
                Object[] row = new Object[columns.length];
                row[0] = c.getLong(index[0]);
                // A missing column becomes an empty string, so every row has all six values.
                for (int i = 1; i < columns.length; i++) row[i] = index[i] < 0 ? "" : c.getString(index[i]);
                result.addRow(row);
            }
        } finally {
            c.close();
        }
        // A null query still returns an empty cursor, so a set slot never gives the adapter null.
        return result;
    }

    /** Opens the screen a slot points at: the shelf list, a shelf, a filter or a search. */
    private void viewSlot(int slot) {
        ItemState2 fav = AppSettings.getFavouriteSlot(slot);
        // Count 2 with flags other than 0 or -2147483647 opens a filter; otherwise it opens a
        // plain shelf by id.
        if (fav.count == 0) {
            UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.msg_set_quicklist));
        } else if (fav.count == 1) {
            navigateTo(this, ShelfList.class);
        } else if (fav.count == 3) {
            ShelfUiHelper.startSearch(this, fav.name);
        } else if (fav.flags != 0 && fav.flags != -2147483647) {
            // lastModified holds the shelf id here and path its title, as in the ShelfItems branch
            // below.
            ShelfUiHelper.startItemFilterWithText(this, fav.flags, fav.lastModified, fav.path, null, fav.name, 0);
        } else {
            Intent intent = new Intent(this, ShelfItems.class);
            intent.putExtra("_id", fav.lastModified);
            intent.putExtra("_title", fav.path);
            // Both this and openItem start with request code 10264, which onActivityResult passes
            // on to the base class.
            startActivityForResult(intent, 10264);
        }
    }

    private void openItem(long itemId) {
        try {
            startActivityForResult(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId)), 10264);
        } catch (ActivityNotFoundException e) {
            UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_no_launch));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_app, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Entries for quick lists 2 and 3 follow the same settings that hide their areas.
        menu.findItem(ViewIds.menu_app_view_quicklist_2).setVisible(AppSettings.displayQuicklist2);
        menu.findItem(ViewIds.menu_app_view_quicklist_3).setVisible(AppSettings.displayQuicklist3);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menu_app_view_shelves) navigateTo(this, ShelfList.class);
        else if (id == ViewIds.menu_app_view_favourites) viewSlot(0);
        else if (id == ViewIds.menu_app_view_quicklist_1) viewSlot(1);
        else if (id == ViewIds.menu_app_view_quicklist_2) viewSlot(2);
        else if (id == ViewIds.menu_app_view_quicklist_3) viewSlot(3);
        else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only slot titles are registered, so the tag is always the slot number set in onCreate.
        contextSlot = (Integer) v.getTag();
        getMenuInflater().inflate(MenuIds.menu_quicklist_context, menu);
        // The clear entry is retitled for the slot, using clearTextIds.
        menu.findItem(ViewIds.menu_home_clear).setTitle(ResourceText.getString(this, clearTextIds[contextSlot]));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menu_home_clear) {
            // Refreshes the whole home, not just the slot, after clearing it.
            AppSettings.clearFavourite(this, contextSlot);
            refreshHome();
        } else if (id == ViewIds.menu_home_refresh) {
            refreshHome();
        } else if (id == ViewIds.menu_home_view) {
            viewSlot(contextSlot);
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
}
