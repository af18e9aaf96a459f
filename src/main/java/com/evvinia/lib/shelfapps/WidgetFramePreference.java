/*
 * A Preference that, on each bind, keeps the bound view and its android.R.id.widget_frame child,
 * then hands that frame, possibly null, to changeListener as the new value.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public class WidgetFramePreference extends Preference {
	public View boundView = null;
	public View widgetFrame = null;
	public OnPreferenceChangeListener changeListener = null;
	
    public WidgetFramePreference(Context context) {
        super(context);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        boundView = view;
        // Cleared first, so a null view leaves no frame from an earlier binding.
        widgetFrame = null;
        if (view != null) {
        	widgetFrame = view.findViewById(android.R.id.widget_frame);
        }
        
        if (changeListener != null) {
        	//pass the bound widget frame to the listener
        	changeListener.onPreferenceChange(this, widgetFrame);
        }
    }
}
