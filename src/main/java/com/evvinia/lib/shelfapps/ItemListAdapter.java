/*
 * Backs a list of looked-up items, binding each one to a row with its title, contributor, count,
 * checkbox, status icon and optional cover image. Items come in through updateItems, or through
 * loadFromCursor, which groups rows of (column_id, column_index, value_text) into items by index.
 * While the filter is on, positions map through visibleIndexes, which holds only items whose
 * exists flag is false. refreshExistence recomputes those flags against the content provider, so
 * the filter shows current data only after it has run. No rows show until hasItems is true, and
 * every instance shares one static ImageLoader.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.drawer.ThemeManager;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lint warning is suppressed because loadFromCursor keys a HashMap by Integer.
 */
@SuppressLint("UseSparseArrays")
public class ItemListAdapter extends ArrayAdapter<LookupItem> {
    /**
     * Holds indexes into items, in ascending order, for items whose exists flag is false. setItems
     * and refreshExistence rebuild it, and getItem and getCount use it only while filterEnabled is
     * true.
     */
    private ArrayList<Integer> visibleIndexes = new ArrayList<Integer>();
    private boolean filterEnabled = false;
    private boolean showImages = false;
    /**
     * Never null after construction, because setItems replaces a null array with an empty one.
     */
    public LookupItem[] items = null;
    public Context context;
    /**
     * Gates getCount, so the list reports zero rows while this is false even if items is
     * non-empty. In this class only loadFromCursor sets it, from whether any id-17 row carried
     * text.
     */
    public boolean hasItems = false;
    /**
     * This field is static, so every adapter shares one cache, and the last constructor or
     * setImageHandler call decides its handler and sizing.
     */
    public static ImageLoader imageCache = new ImageLoader(5, null);

    // load cover image from ImageMgr or enqueue
    public interface CoverImageCallback {
        void onLoad(LookupItem b, ImageView image);
    }

    /**
     * Passes the stored image reference to the shared cache only while images are shown. Any
     * exception from the cache is discarded, so this call never throws.
     */
    public void loadCover(LookupItem b, ImageView coverView) {
        try {
            if (showImages) {
                imageCache.loadImage(super.getContext(), coverView, b.image, b.index, false);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * When set, getView calls it for a row that has no image reference and no hasImage flag, after
     * marking that row's view as requested.
     */
    public CoverImageCallback coverListener = null;

    public boolean getShowImages() {
        return showImages;
    }

    /**
     * Turning images off resets the shared cache, which affects every adapter that uses it. The
     * redraw is skipped while hasItems is false, since no rows are shown then.
     */
    public void setShowImages(boolean show) {
        this.showImages = show;
        if (!show) {
            imageCache.initCache();
        }
        if (hasItems) {
            notifyDataSetChanged();
        }
    }

    /**
     * Configures the shared cache before setItems runs: centre crop, placeholders, and a minimum
     * height twice the minimum width. For example, if 70 dp converts to 210 px, the minimum height
     * becomes 420 px.
     */
    public ItemListAdapter(Context context, LookupItem[] items, Handler image_handler) {
        super(context, 0, items);
        this.context = context;
        this.imageCache.setHandler(image_handler);
        this.imageCache.alwaysLoad = true;
        this.imageCache.useTempFiles = true;
        this.imageCache.showPlaceholder = true;
        this.imageCache.centerCrop = true;
        this.imageCache.minWidth = UiHelper.dpToPx(this.context, 70);
        this.imageCache.minHeight = this.imageCache.minWidth * 2;
        setItems(items);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * With the filter on, position is first a row number in visibleIndexes and is then mapped to
     * an index into items; for example, visibleIndexes [1,4] turns position 1 into items[4]. An
     * out-of-range position at either step gives null instead of throwing.
     */
    @Override
    public LookupItem getItem(int position) {
        if (filterEnabled) {
            if (position < 0 || position >= visibleIndexes.size()) {
                return null;
            }
            position = visibleIndexes.get(position);
        }
        if (position < 0 || position >= this.items.length) {
            return null;
        }
        return this.items[position];
    }

    /**
     * Every replacement of the array goes through here, so visibleIndexes is rebuilt against the
     * new array.
     */
    private void setItems(LookupItem[] items) {
        if (items == null) {
            this.items = new LookupItem[0];
        } else {
            this.items = items;
        }
        rebuildVisibleIndexes();
    }

    /**
     * Only switches the position mapping, because setItems and refreshExistence already keep
     * visibleIndexes current.
     */
    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
        if (hasItems) {
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the items, rebuilds the filter map and redraws, but leaves hasItems as it was.
     */
    public void updateItems(LookupItem[] items) {
        this.setItems(items);
        this.notifyDataSetChanged();
    }

    /**
     * Keeps the items not marked as existing; for example, exists flags [true,false,false] give
     * [1,2].
     */
    private void rebuildVisibleIndexes() {
        visibleIndexes.clear();
        for (int i = 0; i < items.length; i++) {
            if (!items[i].exists) {
                visibleIndexes.add(i);
            }
        }
    }

    /**
     * Counts items whose isOwned() is false across the whole array, ignoring the filter.
     */
    public int countNotOwned() {
        int c = 0;
        for (LookupItem b : this.items) {
            if (!b.isOwned()) {
                c++;
            }
        }
        return c;
    }

    /**
     * Returns zero while hasItems is false, the filtered count while the filter is on, and
     * otherwise the full array length.
     */
    @Override
    public int getCount() {
        if (!this.hasItems) {
            return 0;
        }
        if (filterEnabled) {
            return visibleIndexes.size();
        }
        return this.items.length;
    }

    /**
     * Reuses rowView when one is given, and attaches the checkbox listener only to a freshly
     * inflated row, so each view gets a single listener. The checkbox tag carries the adapter
     * position as a string, which toggleItem later parses back. A missing item is drawn from an
     * empty LookupItem.
     */
    @Override
    public View getView(int index, View rowView, ViewGroup parent) {
        TextView titleView;
        TextView contributorView;
        TextView codeView;
        TextView countView;
        CompoundButton checkView;
        ImageView coverView;
        boolean first = false;
        if (rowView == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = li.inflate(LayoutIds.listlookup_item, null);
            first = true;
        }
        //tag position of row in adapter
        rowView.setTag(index);

        titleView = (TextView) rowView.findViewById(ViewIds.field_title);
        contributorView = (TextView) rowView.findViewById(ViewIds.field_contributor);
        codeView = (TextView) rowView.findViewById(ViewIds.field_code);
        countView = (TextView) rowView.findViewById(ViewIds.field_count);
        checkView = (CompoundButton) rowView.findViewById(ViewIds.field_selected);
        coverView = (ImageView) rowView.findViewById(ViewIds.listitem_image);
        checkView.setTag("-1");

        // setup values
        LookupItem item = getItem(index);
        if (item == null) {
            item = new LookupItem();
        }
        // Stores the row on the item so updateStatusIcon can redraw that row's icon later. A
        // recycled view moves to whichever item bound it last.
        item.view = rowView;
        checkView.setTag("" + index);

        // The title is prefixed with the item's index, so index 3 with title "Dune" shows "3
        // Dune".
        titleView.setText(item.index + " " + item.title);
        contributorView.setText(item.contributor);
        codeView.setText(item.code);
        String count = "";
        // A zero count shows as empty text rather than "0".
        if (item.count != 0) {
            count += item.count;
        }
        countView.setText(count);
        checkView.setChecked(item.selected);
        if (first) {
            checkView.setClickable(true);
            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleItem(v, true);
                }
            });
        }
        updateStatusIcon(item);

        if (showImages) {
            // With no image reference, the cover is hidden if the row is already flagged hasImage
            // or no listener is set. Otherwise the view is marked as requested before the listener
            // is asked to fetch the image.
            if (item.image == null || item.image.length() == 0) {
                if (item.hasImage || coverListener == null) {
                    imageCache.hideView(coverView, item.index, "");
                } else {
                    imageCache.markRequested(coverView, item.index);
                    coverListener.onLoad(item, coverView); // load image for new list item
                }
            } else {
                loadCover(item, coverView); // update
            }
        } else {
            coverView.setTag("");
            coverView.setVisibility(View.GONE);
        }
        // The code field is always hidden, although its text is still set above.
        codeView.setVisibility(View.GONE);

        //return base row
        return rowView;
    }

    /**
     * A null cursor yields an empty list. Each row sets one field of the item at index olen +
     * column_index, and a row with id 99 raises olen to the number of items seen so far. For
     * example, after items 0 and 1 and then a separator, a row with column_index 0 goes to item 2.
     * Items with a blank title or blank media are dropped at the end.
     */
    public void loadFromCursor(MatrixCursor cursor) {
        if (cursor == null) {
            updateItems(new LookupItem[0]);
            return;
        }
        HashMap<Integer, LookupItem> lookup = new HashMap<Integer, LookupItem>();
        int cID = cursor.getColumnIndex("column_id");
        int cIX = cursor.getColumnIndex("column_index");
        int cVT = cursor.getColumnIndex("value_text");
        int olen = 0;
        boolean found = false;
        ArrayList<LookupItem> items = new ArrayList<LookupItem>();
        int id, i;
        String text;
        LookupItem item;
        for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
            id = cursor.getInt(cID);
            // a separator row starts a new block of item indexes
            if (id == 99) {
                // The offset is the count of distinct items seen so far, not the highest index
                // seen.
                olen = lookup.size();
                continue;
            }
            i = cursor.getInt(cIX);
            i = olen + i;
            text = cursor.getString(cVT);
            // Repeated rows for the same index update one item instead of creating another.
            if (lookup.containsKey(i)) {
                item = lookup.get(i);
            } else {
                item = new LookupItem();
                item.index = i;
                items.add(item);
                lookup.put(i, item);
                // delete cached cover image
                FileHelper.deleteFile(FileHelper.imageDir + "temp_" + item.index + ".jpg");
            }
            // Each column id fills one field. A row with any other id still creates its item but
            // sets nothing on it.
            if (id == 5) {
                item.image = text;
                // hasImage turns true only on non-empty text and is never reset to false here.
                if (text != null && text.length() > 0) {
                    item.hasImage = true;
                }
            } else if (id == 11) {
                item.code = text;
            } else if (id == 2) {
                item.title = text;
            } else if (id == 15) {
                item.contributor = text;
            } else if (id == 28) {
                item.media = text;
            } else if (id == 17) {
                // Id-17 rows carry no item data; they only record that some non-empty value was
                // seen.
                if (!found && text.length() > 0) {
                    found = true;
                }
            }
        }
        // drop items without title or media
        for (i = items.size() - 1; i >= 0; i--) {
            item = items.get(i);
            if (item == null) {
                items.remove(i);
            } else if (!lookup.containsKey(item.index)) {
                items.remove(i);
            } else if ((item.title == null || item.title.trim().length() == 0) || (item.media == null || item.media.trim().length() == 0)) {
                items.remove(i);
            }
        }
        LookupItem[] payload = new LookupItem[items.size()];
        items.toArray(payload);
        // Set before updateItems so the redraw it triggers already sees the new row count.
        hasItems = found;
        this.updateItems(payload);
    }

    /**
     * Clears name but not media, then collects id-15 texts into name and, when media is given,
     * id-28 texts into media. Returns true at the first id-17 row with non-empty text, leaving
     * only the rows read up to that point in the lists; otherwise it reads every row and returns
     * false.
     */
    public boolean readCursorLists(MatrixCursor cursor, ArrayList<String> name, ArrayList<String> media) {
        name.clear();
        int cID = cursor.getColumnIndex("column_id");
        int cVT = cursor.getColumnIndex("value_text");
        for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
            int id = cursor.getInt(cID);
            String text = cursor.getString(cVT);
            if (id == 15) {
                name.add(text);
            }
            if (id == 28 && media != null) {
                media.add(text);
            }
            if (id == 17 && (text != null && text.length() != 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each item, count and the lookup flags are reset, then the normalised code is looked up;
     * for shelf type 1 or a valid ISBN, the check digit is stripped first. If that finds nothing
     * and check_title is set, a title match count is used instead and matchedByTitle is set.
     * exists changes only when a lookup runs. visibleIndexes is rebuilt afterwards because exists
     * may have changed.
     */
    public void refreshExistence(Context ctx, boolean check_title) {
        ContentResolver cr = ctx.getContentResolver();
        for (int i = 0; i < this.items.length; i++) {
            LookupItem item = this.items[i];
            item.count = 0;
            item.lookedUp = false;
            item.matchedByTitle = false;
            String clean = BarcodeScanner.normalizeCode(item.code, true);
            if (PreferenceStore.shelfType == 1 || BookCodes.isValidIsbn(clean)) {
                clean = BarcodeScanner.stripCheckDigit(clean);
            }
            if (clean != null && clean.length() > 0) {
                item.lookedUp = true;
                item.count = ShelfUiHelper.lookupItemId(cr, clean, false, 0, "");
                item.exists = item.count > 0;
            }
            if (item.count == 0 && check_title) {
                item.lookedUp = true;
                item.matchedByTitle = true;
                item.count = ShelfUiHelper.countMatchingItems(cr, item.title, false, 0, "");
                item.exists = item.count > 0;
            }
        }
        rebuildVisibleIndexes();
        this.notifyDataSetChanged(); // update flags
    }

    /**
     * Counts across the whole array, ignoring the filter.
     */
    public int countSelected() {
        int c = 0;
        for (LookupItem item : this.items) {
            if (item.selected) {
                c++;
            }
        }
        return c;
    }

    /**
     * Needs the row that getView stored on the item, so items not yet bound are skipped. Selection
     * takes precedence over exists, so a selected existing item shows the chosen icon.
     */
    public void updateStatusIcon(LookupItem item) {
        View view = item.view;
        if (view == null) {
            return;
        }
        ImageView statusView = (ImageView) view.findViewById(ViewIds.field_owned);
        if (item.selected) {
            statusView.setImageDrawable(ThemeManager.getThemeDrawable(this.context, AttrIds.myDrawableIconChosen, DrawableIds.baseline_add_circle_outline_black_18));
        } else if (item.exists) {
            statusView.setImageDrawable(ThemeManager.getThemeDrawable(this.context, AttrIds.myDrawableIconExists, DrawableIds.baseline_check_black_18));
        } else {
            statusView.setImageDrawable(ThemeManager.getThemeDrawable(this.context, AttrIds.myDrawableIconNotExists, DrawableIds.baseline_clear_black_18));
        }
    }

    /**
     * The position comes from the checkbox tag set in getView, parsed with -1 as the fallback, so
     * an unparsable tag reaches getItem as -1 and the method returns without change. Because the
     * position goes through getItem, it is a filtered row number while the filter is on. With
     * updateview false, only the selected flag flips.
     */
    public void toggleItem(View view, boolean updateview) {
        // button reference changes when row is scrolled / view updated
        if (view == null) {
            return;
        }
        CompoundButton checkView = (CompoundButton) view;
        String rowTag = "" + checkView.getTag().toString();
        int rowIndex = CommonUtils.parseIntOrDefault(rowTag, -1);
        int index = rowIndex;

        LookupItem item = this.getItem(index);
        if (item == null) {
            return;
        }
        item.selected = !item.selected;
        if (updateview) {
            checkView.setChecked(item.selected);
            updateStatusIcon(item);
        }
    }

    /**
     * Selecting skips owned items, so they keep their current state, while clearing applies to
     * every item. Icons update for rows already bound, then the whole list redraws.
     */
    public void selectAll(boolean check) {
        if (this.items == null || this.items.length == 0) {
            return;
        }
        for (LookupItem item : this.items) {
            // skip existing items
            if (item.isOwned() && check) {
                continue;
            }
            item.selected = check;
            updateStatusIcon(item);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Goes to the shared static cache, so it affects every adapter.
     */
    public void setImageCallback(ActionRequest action) {
        this.imageCache.deliverResult(action);
    }

    /**
     * Sets the handler on the shared static cache, replacing the one given by any constructor.
     */
    public void setImageHandler(Handler image_handler) {
        this.imageCache.setHandler(image_handler);
    }
}
