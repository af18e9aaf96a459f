/*
 * Lists the enabled edit fields in their configured order as entries keyed by power value, with
 * all image-type fields folded into one entry. applySelection moves the listed keys to the top in
 * the given order, and joinSelectedIds writes the current order back as a comma-separated string.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.evvinia.lib.utility.ResourceText;

import java.util.HashMap;

public class ShelfListAdapter extends SelectableAdapter {
    /**
     * Maps each key string to its entry in items; rebuildEntries refills both together.
     */
    private HashMap<String,SortOption> entriesById = new HashMap<String,SortOption>();
    
    public ShelfListAdapter(Context context, int viewId) {
        super(context, viewId);
        this.rebuildEntries();
    }

    /**
     * Fields whose power is zero or less, or that are disabled, are left out. The first field with
     * power 3, 4, 5, 6, 20 or 22 becomes a single entry named after the image block, keeping that
     * field's power as its key, and later such fields are skipped.
     */
    private void rebuildEntries() {
        super.items.clear();
        this.entriesById.clear();
        String[] ordered_ids = AppSettings.getEditFieldOrder(super.getContext());
        String name_text;
        int power_value;
        boolean image_field = false;
        for (int i = 0; i < ordered_ids.length; i++) {
            ItemState fld = AppSettings.getColumn(Integer.parseInt(ordered_ids[i]));
            power_value = fld.power;
            name_text = fld.label;
            power_value = power_value > 0 && fld.enabled ? power_value : 0;
            if (power_value <= 0) {
                continue;
            }
            // all image fields share a single entry
            if (power_value == 5
                        || power_value == 3
                        || power_value == 4
                        || power_value == 20
                        || power_value == 22
                        || power_value == 6) {
                if (image_field) {
                    continue;
                }
                image_field = true;
                name_text = ResourceText.getString(super.getContext(), StringResourceIds.nameof_image_block);
            }
            this.addEntry(name_text, fld.power);
        }    
    }
    
    /**
     * Hides the selection checkbox on every bound row.
     */
    @Override
    protected void onBindView(View row, int position, boolean selected, SortOption item) {
        CompoundButton selectionField = row.findViewById(ViewIds.field_selected);
        selectionField.setVisibility(View.GONE);
    }
    
    /**
     * Every entry starts selected. Two fields with the same power share a key, and the map keeps
     * the later one.
     */
    private void addEntry(String text, int key) {
        SortOption o = new SortOption();
        o.label = text;
        o.sortKey = key + "";
        o.selected = true;
        super.items.add(o);
        this.entriesById.put(o.sortKey, o);
    }

    /**
     * Rebuilds first, so unlisted entries keep their field order below the listed ones. Moving ids
     * to the front from last to first leaves them in the given order: with "7,2", key 2 goes to
     * the top first and then 7 above it. Empty or unknown ids are ignored.
     */
    public void applySelection(String ids) {
        this.rebuildEntries();
        String[] list = ids.split(",");
        String key;
        SortOption selected;
        for (int i = list.length-1; i >= 0; i--) {
            key = list[i];
            if (list[i].length() > 0 && this.entriesById.containsKey(key)) {
                selected = (SortOption)this.entriesById.get(key);
                selected.selected = true;
                super.items.remove(selected);
                super.items.add(0, selected);
            }
        }
        super.notifyDataSetChanged();
    }
    
    /**
     * Joins the key of every row in display order, selected or not, for example "7,2,9"; an empty
     * adapter gives an empty string.
     */
    public String joinSelectedIds() {
        String value = "";
        SortOption option;
        for(int i = 0; i < super.getCount(); i++) {
            option = super.getItem(i);
            if(value.length() != 0) {
                value += ",";
            }
            value += option.sortKey;
        }
        return value;
    }
    
}
