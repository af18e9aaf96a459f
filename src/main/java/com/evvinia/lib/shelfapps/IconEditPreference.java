/*
 * A preference row that shows two icon slots: a yes slot driven by iconSet.stage and a no slot
 * driven by iconSet.extra, each shown either as an emoji image or as fallback text. onBindView
 * keeps the bound row so that updateIcons can redraw it later.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public class IconEditPreference extends Preference {
    //holds set of icons which displays into this preference
    public ItemState iconSet;
    public boolean showNoIcon = true;

    public View boundView = null;

    public IconEditPreference(Context ctx) {
        super(ctx);
    }

    /**
     * Does nothing until iconSet is set and a row is bound. Call it again after changing iconSet
     * or showNoIcon. Missing child views are skipped one by one.
     */
    public void updateIcons() {
        if(iconSet==null) return;
        if(boundView == null) return;
        View control = boundView.findViewById(android.R.id.widget_frame);
        if(control!=null){
            View actionText = control.findViewById(R.id.edit_icon_yes_text);
            if(actionText!=null){
                // Stage 0 shows the text and hides the image; any other stage is used as the image
                // resource and shows it.
                actionText.setVisibility(iconSet.stage == 0 ?View.VISIBLE : View.GONE);
            }

            View actionIcon = control.findViewById(R.id.edit_icon_yes_image);
            if(actionIcon!=null){
                ImageEmojiView emojiView = ((ImageEmojiView)actionIcon);
                emojiView.setImageResource(iconSet.stage);
                actionIcon.setVisibility(iconSet.stage == 0 ?View.GONE : View.VISIBLE);
            }

            View noActionText = control.findViewById(R.id.edit_icon_no_text);
            if(noActionText!=null){
                // The no text shows only when extra is 0 and showNoIcon is true.
                noActionText.setVisibility(iconSet.extra == 0 && showNoIcon ?View.VISIBLE : View.GONE);
            }

            View noActionIcon = control.findViewById(R.id.edit_icon_no_image);
            if(noActionIcon!=null){
                ImageEmojiView emojiView = ((ImageEmojiView)noActionIcon);
                emojiView.setImageResource(iconSet.extra);
                // The no image is visible only when extra is nonzero and showNoIcon is true, the
                // inverse of the text rule above.
                noActionIcon.setVisibility(iconSet.extra == 0 || !showNoIcon ?View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.boundView = view;

        updateIcons();
    }

}
