package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

/**
 * Find & add: searches the online sources for a typed title or code, lists what they found with
 * whether the catalogue has it, and adds the ticked items to the shelf (extras "shelf",
 * "shelf_id").
 */
public class ShelfListLookup extends ShelfBaseActivity {

    private String shelfName = "";
    private ItemListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenId = "screen-lookup";
        super.onCreate(savedInstanceState);
        String shelf = getIntent().getStringExtra("shelf");
        if (shelf != null) shelfName = shelf;
        setTitle(ResourceText.getString(this, StringResourceIds.app_name_lookup_list));
        setContentView(LayoutIds.list_search);
        ResourceText.setViewTextById(this, ViewIds.search_text, 0, StringResourceIds.hint_search_enter);
        adapter = new ItemListAdapter(this, null, callbackHandler);
        ((GridView) findViewById(ViewIds.items_listview)).setAdapter(adapter);
        ((TextView) findViewById(ViewIds.search_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search_clicked(v);
                return true;
            }
        });
    }

    public void search_clicked(View view) {
        final String text = ((TextView) findViewById(ViewIds.search_text)).getText().toString().trim();
        if (text.length() == 0) return;
        UiHelper.hideKeyboard(this, ViewIds.search_text);
        findViewById(ViewIds.prg_items).setVisibility(View.VISIBLE);
        // a code is looked up as a code, anything else as a title
        boolean code = BookCodes.isIsbnCharset(text);
        final SearchCriteria criteria = new SearchCriteria(code ? text : "", code ? "" : text, false, true, false, null, true, null, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MatrixCursor found = BookInfoLookup.lookupCursor(criteria);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResults(found);
                    }
                });
            }
        }, "Lookup list").start();
    }

    public void lookup_clicked(View view) {
        search_clicked(view);
    }

    private void showResults(MatrixCursor found) {
        findViewById(ViewIds.prg_items).setVisibility(View.GONE);
        adapter.loadFromCursor(found);
        BookInfoLookup.closeCursor(found);
        adapter.refreshExistence(this, true);
        ((TextView) findViewById(ViewIds.list_empty)).setText(adapter.getCount() == 0 ? ResourceText.getString(this, StringResourceIds.no_results) : "");
    }

    private void addSelected() {
        int added = 0;
        for (LookupItem item : adapter.items) {
            if (!item.selected) continue;
            ContentValues values = new ContentValues();
            values.put(ShelfSql.numberedResultAlias(2, 1), item.title);
            values.put(ShelfSql.numberedResultAlias(15, 1), item.contributor);
            values.put(ShelfSql.numberedResultAlias(11, 1), item.code);
            values.put(ShelfSql.numberedResultAlias(5, 1), item.image);
            if (shelfName.length() > 0) values.put(ShelfSql.numberedResultAlias(1, 1), shelfName);
            if (getContentResolver().insert(ShelfContentProvider.itemUri, values) != null) added++;
        }
        UiHelper.showToast2(this, ResourceText.getString(this, StringResourceIds.menu_add_selected) + ": " + added);
        setResult(RESULT_OK);
        finish();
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
            addSelected();
            return true;
        } else if (id == ViewIds.menu_lookup_select_all) {
            adapter.selectAll(adapter.countSelected() == 0);
            return true;
        } else if (id == ViewIds.menu_lookup_images) {
            adapter.setShowImages(!adapter.getShowImages());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
