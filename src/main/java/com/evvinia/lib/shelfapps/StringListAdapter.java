/*
 * Shows a list of titles, each with up to two optional info lines, taken from three parallel
 * arrays set through setItems.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StringListAdapter extends ArrayAdapter<String> {
    /**
     * Rows always inflate this layout; the resource passed to the constructor goes only to the
     * superclass.
     */
    private int layoutResId = R.layout.simple_action_item;

    public String[] titles = new String[]{};
    public String[] infos = new String[]{};
    public String[] extraInfos = new String[]{};

    public StringListAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * The adapter's items are the titles, so the row count is titles.length; infos and extraInfos
     * are indexed by the same position and must be at least that long.
     */
    public void setItems(String[] titles, String[] infos, String[] extraInfos) {
        this.titles = titles;
        this.infos = infos;
        this.extraInfos = extraInfos;

        super.clear();
        super.addAll(titles);

        super.notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        View view = v;

        //load if needed
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(layoutResId, null);
        }

        // title
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        textTitle.setText(titles[position]);

        // info
        TextView textInfo = (TextView) view.findViewById(R.id.textInfo);
        // A null entry hides its line; an empty string keeps the line visible but blank.
        textInfo.setVisibility(infos[position]==null?View.GONE:View.VISIBLE);
        textInfo.setText(infos[position]);

        // info2
        TextView textInfo2 = (TextView) view.findViewById(R.id.textInfo2);
        textInfo2.setVisibility(extraInfos[position]==null?View.GONE:View.VISIBLE);
        textInfo2.setText(extraInfos[position]);


        view.setTag(position);
        return view;
    }
}
