/*
 * Runs on the UI thread and performs the index attach with the arguments held by its
 * AttachIndexRunnable.
 */
package com.evvinia.lib.utility;

class AttachIndexUiRunnable implements Runnable {
	final AttachIndexRunnable outer;
	AttachIndexUiRunnable(AttachIndexRunnable ref) {
		outer = ref;
	}
	@Override
	public void run() {
		CursorSectionIndexer.attachIndexSelector(outer.activity, outer.listView, outer.color, outer.indexer);
	}
}
