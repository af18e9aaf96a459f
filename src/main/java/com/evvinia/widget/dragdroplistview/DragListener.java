/*
 * Receives drag events from DragNDropListView; onItemMovedInList actually gets the drag image's x
 * and y coordinates.
 */
package com.evvinia.widget.dragdroplistview;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onItemMoved(int fromIndex, int toIndex);
	void onStartDrag(View view);
	void onStopDrag(View view);
	void onItemMovedInList(int fromIndex, int toIndex, ListView view);
}
