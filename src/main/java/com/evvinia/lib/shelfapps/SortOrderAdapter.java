/*
 * Builds the list of sortable columns for a selectable list, marks and reorders the entries named
 * in a saved sort-order string, and turns the current selection back into such a string. Each
 * entry is keyed by its column's power value as text, plus a series-title entry keyed "-99".
 * applySortOrder reloads entries from settings first, so earlier selections are reset. A sort
 * arrow on each row shows the direction; on selected rows, clicking it flips the direction and
 * notifies the change listener.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.ResourceText;

import java.util.HashMap;

public class SortOrderAdapter extends SelectableAdapter
{
    public boolean showSortButtons = true;

    // items by sort key
    private HashMap<String, SortOption> itemsByKey = new HashMap<String, SortOption>();

    public SortOrderAdapter(Context context, int viewId)
    {
        super(context, viewId);

        loadSortItems();
    }

    private void loadSortItems()
    {
        items.clear();
        itemsByKey.clear();

        addSortItem(ResourceText.getString(getContext(), StringResourceIds.menu_sort_series_title_text), -99, false);

        for (int colId : AppSettings.columnIds)
        {
            ItemState info = AppSettings.getColumn(colId);
            // Columns with no positive power, disabled columns and the listed kinds are left out.
            if(info.power <= 0) continue;
            if (!info.enabled) continue; // shown
            if (info.kind == 0) continue;
            if (info.kind == 6) continue;
            if (info.kind == 4) continue;
            if (info.kind == 13) continue;
            if (info.kind == 31) continue;
            if (info.kind == 5) continue;
            
            // Only a power of 6 starts descending; every other entry starts ascending.
            boolean descending = info.power == 6;
            
            addSortItem(info.label, info.power, descending);
        }
    }

    @Override
    protected void onBindView(View convertView, int position, boolean selected, SortOption item)
    {
        ImageView imageView = (ImageView) convertView.findViewById(ViewIds.field_sort);
        if (imageView == null) return;

        // The row position is stored on the arrow view so onItemClick can find its item.
        imageView.setTag(Integer.valueOf(position));

        if (!showSortButtons)
        {
            // 8 is View.GONE, and 0 below is View.VISIBLE.
            imageView.setVisibility(8);
            return;
        }
        if (selected)
        {
            imageView.setVisibility(0);

            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onItemClick(view);
                }
            });

        }

        imageView.setImageResource(item.descending ? DrawableIds.sort_desc : DrawableIds.sort_asc);
    }

    private void addSortItem(String title, int sortId, boolean descending)
    {
        SortOption item = new SortOption();

        item.label = title;
        item.sortKey = "" + sortId;

        item.descending = descending;
        item.selected = false;

        items.add(item);

        itemsByKey.put(item.sortKey, item);
    }

    private void onItemClick(View view)
    {
        // A tag that is not a number gives -1, which the range check rejects.
        int position = CommonUtils.parseIntOrDefault(view.getTag().toString(), -1);
        if ((position >= 0) && (position < super.getCount()))
        {
            SortOption item = getItem(position);

            // Only the direction changes; the selection and position stay as they are.
            item.descending = !item.descending;

            if (this.onChangeListener != null) this.onChangeListener.run();

            super.notifyDataSetChanged();
        }
    }

    public void applySortOrder(String sortOrder)
    {
        loadSortItems();

        String[] tokens = sortOrder.split(",");

        //select and position based on sort order
        for (int i = tokens.length - 1; i >= 0; i--)
        {
            // Tokens are walked from last to first and each match is moved to the front, so
            // selected items end up in token order. For example, "3,7-" moves 7 (descending) first
            // and then 3.
            String sortKey = tokens[i];
            boolean descending = sortKey.endsWith("-");
            if (sortKey.endsWith("-")) sortKey = sortKey.substring(0, sortKey.length() - 1);

            // Empty tokens, such as the single token from an empty string, are skipped, as are
            // unknown keys.
            if ((tokens[i].length() > 0) && itemsByKey.containsKey(sortKey))
            {
                SortOption item = itemsByKey.get(sortKey);
                item.selected = true;
                item.descending = descending;

                items.remove(item);
                items.add(0, item);
            }
        }
        super.notifyDataSetChanged();
    }

    public String getSortOrder()
    {
        // This reverses applySortOrder: selected items in list order, joined with commas, with "-"
        // after descending keys, e.g. "3,7-".
        String sortOrder = "";

        for (int i = 0; i < super.getCount(); i++)
        {
            SortOption item = getItem(i);

            if (item.selected)
            {
                if (sortOrder.length() != 0) sortOrder = sortOrder + ",";
                sortOrder = sortOrder + item.sortKey;
                if (item.descending) sortOrder = sortOrder + "-";
            }
        }
        return sortOrder;
    }
}
