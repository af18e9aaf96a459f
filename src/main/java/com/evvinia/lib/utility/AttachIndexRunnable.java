/*
 * Delayed step of the index attach: posted through a Handler, it holds the attach arguments and
 * passes them to the activity's UI thread through AttachIndexUiRunnable.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.widget.AbsListView;

final class AttachIndexRunnable implements Runnable {

	final Activity activity;
	final AbsListView listView; 
	final int color; 
	final CursorSectionIndexer indexer;

	AttachIndexRunnable(Activity act, AbsListView lv, int c, CursorSectionIndexer i) {
		activity = act;
		listView = lv;
		color = c;
		indexer = i;
	}


	@Override
	public void run() {
		activity.runOnUiThread( new AttachIndexUiRunnable(this) );
	}
}
