/*
 * Shows a vertical strip of section labels from a SectionIndexer, spread evenly over its height,
 * and scrolls a bound list when the strip is touched or dragged. bindListView stores the list and
 * the indexer, and rebuildSections copies the labels into a string array. Both drawing and touch
 * handling use that array, so rebuildSections must be called again when the sections change. The
 * strip's width is fixed by onMeasure, while its height comes from the parent.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SectionIndexer;

public class ListIndexSelector extends View {
  /**
   * Vertical inset at each end; the usable height is the measured height minus twice this value.
   */
  public int sidePadding = 5;
  /**
   * These colors and textSize reach the Paint only in initPaint, which the constructors run, so
   * changing them later needs another initPaint call.
   */
  public int textColor = 0xFFA6A9AA;
  public int backgroundColor = 0x44FFFFFF;
  public int textSize = 20;
  public boolean showLeftBorder = false;
  public boolean showBottomBorder = false;
  public boolean showTopBorder = false;
  public boolean showRightBorder = false;
  /** The strip stays drawn while the list is idle (the only mode this view has). */
  public boolean alwaysVisible = true;

  private SectionIndexer indexer = null;
  private AbsListView listView = null;
  private Paint paint = null;
  private String[] sections = new String[0];

  public ListIndexSelector(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaint();
  }

  public ListIndexSelector(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  public ListIndexSelector(Context context) {
    super(context);
    initPaint();
  }

  private float getDrawHeight() {
    return getMeasuredHeight() - sidePadding * 2.0f;
  }

  /**
   * Returns false, changing nothing, for a null list. A null indexer is taken from the list's
   * adapter, which must then implement SectionIndexer. The result is false when no indexer ends up
   * set.
   */
  public boolean bindListView(AbsListView listView, SectionIndexer indexer) {
    // if list == null, dont change anything
    if (listView == null) {
      return false;
    }
    this.listView = listView;
    // if indexer == null, use the list's adapter
    if (indexer == null && listView != null) {
      indexer = (SectionIndexer)listView.getAdapter();
    }
    return setIndexer(indexer);
  }

  public void initPaint() {
    this.setBackgroundColor(backgroundColor);
    paint = new Paint();
    paint.setColor(textColor);
    paint.setTextSize(textSize);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  public SectionIndexer getIndexer() {
    return indexer;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (indexer == null || sections.length == 0) {
      super.onDraw(canvas);
      return;
    }
    int bottom = getHeight() - 1;
    int right = getWidth() - 1;

    // calculate vertical step and offset of first letter
    float drawHeight = getDrawHeight();

    float step = drawHeight / sections.length;
    float centerX = getMeasuredWidth() / 2.0f;
    // Labels are centered in their slots, starting twice the side padding from the top.
    float offset = sidePadding * 2.0f + step / 2;

    // draw sections
    int n = 1;
    // Picks the smallest skip n for which n slots are at least 1.2 text heights. Example: height
    // 410 and padding 5 give 400 px; 26 sections give a slot of about 15.4 px; text size 20 needs
    // 24 px, so n = 2 and every second label is drawn, shifted down half a slot.
    while (n * step < textSize * 1.2) {
      n++;
    }
    if (n % 2 == 0) {
      offset += step / 2;
    }
    for (int c = 0; c < sections.length; c += n) {
      canvas.drawText(String.valueOf(sections[c]), centerX, step * c + offset, paint);
    }

    if (showLeftBorder) {
      canvas.drawLine(0, 0, 0, bottom, paint);
    }
    if (showRightBorder) {
      canvas.drawLine(right, 0, right, bottom, paint);
    }
    if (showTopBorder) {
      canvas.drawLine(0, 0, right, 0, paint);
    }
    if (showBottomBorder) {
      canvas.drawLine(0, bottom, right, bottom, paint);
    }
    super.onDraw(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width is always forced to EXACTLY the minimum width, or 30 dp when none is set.
    super.onMeasure(getMinimumWidth() == 0 ?
        MeasureSpec.makeMeasureSpec(UiHelper.dpToPx(this.getContext(), 30), MeasureSpec.EXACTLY)
        : MeasureSpec.makeMeasureSpec(getMinimumWidth(), MeasureSpec.EXACTLY)
        , heightMeasureSpec
    );
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    if (indexer == null || sections.length == 0) {
      return false;
    }

    // Maps y linearly onto section indexes: with 400 px of usable height and 26 sections, y = 205
    // gives 195 / 400 * 26 = 12.675, so section 12.
    int pos = (int)event.getY() - sidePadding * 2;
    float drawHeight = getDrawHeight();
    float c = pos;
    c = c / drawHeight * sections.length;

    if (event.getAction() == MotionEvent.ACTION_DOWN
        || event.getAction() == MotionEvent.ACTION_MOVE) {
      int position = indexer.getPositionForSection((int)c);
      // When the indexer reports -1, the touch is consumed without scrolling.
      if (position  == -1) {
        return true;
      }
      listView.setSelection(position);
    }
    return true;
  }

  public boolean setIndexer(SectionIndexer indexer) {
    this.indexer = indexer;
    return rebuildSections();
  }

  /**
   * Returns false and clears the labels when there is no indexer; otherwise each section object's
   * toString becomes its label.
   */
  public boolean rebuildSections() {
    if (indexer == null) {
      sections = new String[0];
      return false;
    }
    Object[] objectSections = indexer.getSections();
    sections = new String[objectSections.length];
    for (int n = 0; n < objectSections.length; n++) {
      sections[n] = objectSections[n].toString();
    }
    return true;
  }
}
