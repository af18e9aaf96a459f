/*
 * Extends ListView so a row can be dragged to a new position. A touch down on the row's
 * dragHandleId view, or, with no handle, inside the x band dragStartX..dragEndX, sets isDragging,
 * which routes the following events here instead of to normal list handling. A bitmap snapshot of
 * the row is added as a floating window through WindowManager and follows the finger. On release
 * the image is removed and, when both ends lie on rows, moveItem reorders dragItems and tells the
 * DragListener.
 */
package com.evvinia.widget.dragdroplistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class DragNDropListView<T> extends ListView {
	/**
	 * Backing list reordered in place by moveItem; when null only the listener is told.
	 */
	public ArrayList<T> dragItems = null;
	public boolean hideDraggedItem = false;
	/**
	 * When nonzero, drags start only from this child view of the row, and the x band is ignored.
	 */
	public int dragHandleId = 0;
	/**
	 * The defaults accept any x; a negative dragEndX means no right limit, e.g. 0 and 80 allow
	 * only the left 80 pixels.
	 */
	public int dragStartX = -1;
	public int dragEndX = -1;

	private boolean isDragging;
	/**
	 * Chosen so the image top lands on the row's screen top; see the trace in onTouchEvent.
	 */
	private int dragOffsetY;
	private ImageView dragImage;
	/**
	 * Adapter positions, not child indexes.
	 */
	private int dragFromPosition;
	private int dragToPosition;
	private DragListener dragListener;

	public DragNDropListView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	/**
	 * Callers always pass x 0; the listener gets these coordinates, not item indexes.
	 */
	private void updateDragImage(int x, int y) {
		if (dragImage != null) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) dragImage.getLayoutParams();
			lp.x = x;
			lp.y = y - dragOffsetY;
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(dragImage, lp);

			notifyItemMoved(x, y, this);
		}
	}

	/**
	 * Takes a child index (position minus first visible position) and first removes any image left
	 * from an earlier drag.
	 */
	private void startDrag(int itemIndex, int y) {
		removeDragImage(itemIndex);

		View item = getChildAt(itemIndex);

		if (item == null) return;

		item.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = y - dragOffsetY;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		// Not touchable or focusable, so touches keep reaching the list beneath.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE  
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS; 
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;

		Context context = getContext();
		ImageView viewImage = new ImageView(context);
		viewImage.setImageBitmap(bitmap);
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(viewImage, layoutParams);
		dragImage = viewImage;
		notifyStartDrag(item);
	}

	/**
	 * Get the index of the child view for the provided coordinates.
	 * This method only works within the bounds of the current
	 * listview's child views.
	 *
	 * @param x the x coordinate to reference
	 * @param y the y coordinate to reference
	 * @return The int index of the child view that contains the
	 * coordinates. <code>INVALID_POSITION</code> if the coordinates
	 * are outside of this view's visible bounds.
	 */
	public int pointToChildIndex(int x, int y) {
		// pointToPosition returns -1 off the rows; otherwise the adapter position becomes a child
		// index, e.g. position 12 with first visible 10 gives 2.
		int position = pointToPosition(x, y);

		if (position != -1) {
			return position - getFirstVisiblePosition();
		}

		return position;
	}

	/**
	 * Get the view for a specific child inside the view. This method only works within
	 * the bounds of the current listview's child views.
	 * @param x the x coordinate to reference
	 * @param y the y coordinate to reference
	 * @return The View that contains the provided coordinates.
	 * Null if the coordinates are outside of this view's visible
	 * bounds.
	 */
	public View getChildAtPoint(int x, int y) {
		final int itemPosition = pointToChildIndex(x, y);

		return (itemPosition != -1) ? getChildAt(itemPosition) : null;
	}

	/**
	 * Removes then reinserts, so 'to' indexes the shortened list: moving 1 to 3 in [a,b,c,d] gives
	 * [a,c,d,b]. An out-of-range from returns without telling the listener; the listener is called
	 * even when dragItems is null.
	 */
	public void moveItem(int from, int to) {
		if (dragItems != null) {
			if (from < 0 || to < 0 || from >= dragItems.size()) return;

			T temp = dragItems.get(from);
			dragItems.remove(from);
			dragItems.add(to, temp);
		}

		if (dragListener != null)
			dragListener.onItemMoved(from, to);

		invalidateViews();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			if (dragHandleId != 0) {
				View item = getChildAtPoint(eventX, eventY);
				if (item != null) {
					View spinner = item.findViewById(dragHandleId);
					if (spinner != null) {
						Rect rect = new Rect();
						// getHitRect is parent-relative, so the rect is moved to the handle's
						// screen position and compared with the raw screen touch point.
						spinner.getHitRect(rect);

						int[] locationOnScreen = new int[2];
						spinner.getLocationOnScreen(locationOnScreen);
						rect.offsetTo(locationOnScreen[0], locationOnScreen[1]);

						if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
							isDragging = true;
						}
					}
				}
			} else if (eventX >= dragStartX && (dragEndX < 0 || eventX <= dragEndX)) {
				isDragging = true;
			}
		}

		// Without a drag, normal scrolling and clicks apply.
		if (!isDragging) {
			return super.onTouchEvent(event);
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A down outside any row shows no image, but the drag state lasts until the gesture
			// ends.
			dragFromPosition = pointToPosition(eventX, eventY);
			if (dragFromPosition != -1) {
				final int firstVisiblePosition = dragFromPosition - getFirstVisiblePosition();
				// Trace: eventY 150, row top 120 and raw Y 400 give 30 - 250 = -220, so the image
				// y of 150 + 220 = 370 is the row's screen top.
				dragOffsetY = eventY - getChildAt(firstVisiblePosition).getTop();
				dragOffsetY -= ((int) event.getRawY()) - eventY;
				startDrag(firstVisiblePosition, eventY);
				updateDragImage(0, eventY);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			updateDragImage(0, eventY);
			break;
		case MotionEvent.ACTION_UP:
		// Up and every other action, such as cancel, end the drag.
		default:
			isDragging = false;

			dragToPosition = pointToPosition(eventX, eventY);

			// Converts the start position to its current child index for the stop notification.
			removeDragImage(dragFromPosition - getFirstVisiblePosition());

			// Dropping on the start row still calls moveItem, which reinserts it in place.
			if (dragFromPosition != -1 && dragToPosition != -1)
				moveItem(dragFromPosition, dragToPosition);
		}

		return true;
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	public void setDragValues(ArrayList<T> items) {
		dragItems = items;
	}

	private void removeDragImage(int index) {
		if (dragImage != null) {
			// notifyStopDrag shows the row again, undoing hideDraggedItem.
			notifyStopDrag(getChildAt(index));

			dragImage.setVisibility(View.GONE);
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragImage);
			dragImage.setImageDrawable(null);
			dragImage = null;
		}
	}

	public void notifyStopDrag(View selectedView) {
		selectedView.setVisibility(View.VISIBLE);
		if (dragListener != null)
			dragListener.onStopDrag(selectedView);
	}

	public void notifyStartDrag(View selectedView) {
		if (hideDraggedItem)
			selectedView.setVisibility(View.INVISIBLE);
		if (dragListener != null)
			dragListener.onStartDrag(selectedView);
	}

	public void notifyItemMoved(int x, int y, ListView list) {
		if (dragListener != null)
			dragListener.onItemMovedInList(x, y, list);
	}
}
