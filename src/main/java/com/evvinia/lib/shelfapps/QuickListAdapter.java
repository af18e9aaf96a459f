/*
 * Feeds list rows from a MatrixCursor that the adapter owns. setCursor closes any previous cursor,
 * looks up column indices by name and refreshes the list, and getView moves the cursor to each row
 * to fill in its title, series text, image and optional colors. The cursor is one shared object
 * whose position getItem, getItemId and getView all move, so values read through getItem must be
 * taken before the next of these calls. Row colors come from a "background,foreground" integer
 * pair parsed by TitleParser.parseIntPair.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import app.drawer.ThemeManager;

public class QuickListAdapter extends BaseAdapter {
    private Context context=null;

    /**
     * Indices into the current cursor; getColumnIndex gives -1 for a missing column, and
     * closeCursor resets all of them to 0.
     */
    public int idColumn=0;
    public int titleColumn=0;
    public int seriesColumn=0;
    public int imageColumn=0;
    public int colorColumn=0;

    private MatrixCursor cursor=null;
    private ImageLoader imageLoader;

    public QuickListAdapter(Context context,ImageLoader imageLoader,MatrixCursor c) {
        super();
        this.context=context;
        this.imageLoader=imageLoader;
        this.setCursor(c);
    }

    public void setCursor(MatrixCursor newCursor) {
        // Passing null empties the list because getCount then returns 0; the list is notified
        // either way.
        closeCursor();
        cursor=newCursor;
        //map all columns
        if(cursor!=null) {

            //always is called _id
            this.idColumn = cursor.getColumnIndex("_id");
            this.titleColumn = this.cursor.getColumnIndex("_title");
            this.seriesColumn = cursor.getColumnIndex("series");
            this.imageColumn = cursor.getColumnIndex("image");
            this.cursor.getColumnIndex("shelf");
            this.colorColumn = cursor.getColumnIndex("color");
        }

        //invalidates list view
        notifyDataSetChanged();
    }

    public void closeCursor() {
        // Calling it again after a close, or before any cursor is set, does nothing.
        if(cursor==null) return;//already closed
        //reset columns
        idColumn=0;
        titleColumn=0;
        seriesColumn=0;
        imageColumn=0;
        colorColumn=0;

        cursor.close();
        cursor=null;
    }

    @Override
    public int getCount() {
        if(cursor!=null)
            return cursor.getCount();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if(cursor!=null) {
            // The returned item is the shared cursor itself, left at this position.
            cursor.moveToPosition(position);
            return cursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if(cursor!=null) {
            cursor.moveToPosition(position);
            return cursor.getLong(idColumn);
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        boolean newView=false;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.quicklist_item, null);
            newView = true;
        }


        //null means already closed
        if (cursor == null) return rowView;

        //set tag
        rowView.setTag(
                Integer.valueOf(position)
        );

        ImageView imageView = (ImageView) rowView.findViewById(R.id.quicklist_image);
        TextView nameView = (TextView) rowView.findViewById(R.id.quicklist_title);
        TextView seriesView = (TextView) rowView.findViewById(R.id.quicklist_series);

        String url = null;
        boolean has_image = false;

        // This "#position" placeholder stays when the position is outside the cursor, for example
        // when rows were removed after getCount was read.
        nameView.setText("#" + position);
        if (position >= 0 && position < cursor.getCount()) {
            cursor.moveToPosition(position);
            long id = cursor.getLong(idColumn);
            url = cursor.getString(imageColumn);
            has_image = imageLoader.loadImage(context, imageView, url, id, true);

            nameView.setText(cursor.getString(titleColumn));
            seriesView.setText(cursor.getString(seriesColumn));
            // The series line is hidden only when the image loader reports an image for the row.
            seriesView.setVisibility(has_image ? View.GONE : View.VISIBLE);
            rowView.setVisibility(View.VISIBLE);
        }//else could be deleted in the middle of execution

        float textSize = 12;

        // Text shrinks from 12 to 10 sp only when the row has a non-empty image URL and both
        // display settings are on.
        if (url != null && url.length() != 0 && AppSettings.showListImages && AppSettings.getColumn(5).enabled) {
            textSize = 10;
        }

        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        seriesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        //get theme color first for border
        int border = ThemeManager.getBackgroundColor(context);
        if(AppSettings.getColumn(20).enabled) {
            // A missing or unparsable pair gives {0, 0}, so the background becomes transparent and
            // the text takes the theme background color, which is also the border color.
            int[] cols= TitleParser.parseIntPair(cursor.getString(colorColumn));
            // mutate() keeps these color changes from reaching other rows that share the same
            // drawable state.
            GradientDrawable shape = (GradientDrawable)rowView.getBackground().mutate();
            shape.setColor(cols[0] != 0 ?
                    cols[0] : Color.TRANSPARENT);
            shape.setStroke(1, border);
            rowView.setBackgroundDrawable(shape);

            int fore = cols[1] != 0 ? cols[1] :
                border;

            seriesView.setTextColor(fore);
            nameView.setTextColor(fore);

        }
        else if(newView)
        {
            //set border color
            GradientDrawable shape = (GradientDrawable)rowView.getBackground().mutate();
            // With coloring off, only a freshly inflated row gets its border here; a recycled row
            // keeps the background it already has.
            shape.setStroke(1, border);
            rowView.setBackgroundDrawable(shape);
        }

        return rowView;
    }

    public boolean hasCursor() {
        return cursor!=null;
    }
}
