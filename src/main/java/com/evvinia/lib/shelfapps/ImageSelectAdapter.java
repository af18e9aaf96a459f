/*
 * Adapter for an icon picker. Each position shows the entry of imageResIds at that index, either
 * as an ImageEmojiView or, in the plain layout, as an image, with position 0 shown as text
 * instead.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageSelectAdapter extends ArrayAdapter<Integer> {

    public Integer[] imageResIds = new Integer[]{};
    public boolean emojiMode = false;

    public ImageSelectAdapter(Context context, Integer[] imageResIds, boolean emojiMode) {
        super(context,0, imageResIds);
        this.imageResIds = imageResIds;
        this.emojiMode = emojiMode;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        View view = v;
        //load if needed
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(emojiMode) {
                //load emoji layout
                view = new ImageEmojiView(getContext());
            } else {
                //load simple view
                view = layoutInflater.inflate(R.layout.icon_select_item, null);
            }
        }

        // The position is stored as the view's tag so the row's index can be read from the view
        // itself.
        view.setTag(position);
        //set values
        ImageView imgView = (ImageView) view.findViewById(R.id.image_to_select);

        TextView txtView = (TextView) view.findViewById(R.id.image_text);
        // Emoji mode casts the row view to ImageEmojiView, so a recycled view must come from this
        // adapter in emoji mode.
        if(emojiMode) {
            //draw emoji view
            ((ImageEmojiView)view).setImageResource(imageResIds[position]);
        } else {
            //draw text or image
            if(position>0&&position<imageResIds.length) {
                // Only positions 1 to length-1 reach this branch; with three ids, position 1 shows
                // the second image and position 0 shows the text.
                imgView.setImageResource(imageResIds[position]);
                imgView.setVisibility(View.VISIBLE);
                txtView.setVisibility(View.GONE);
            } else {
                imgView.setVisibility(View.GONE);
                txtView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

}
