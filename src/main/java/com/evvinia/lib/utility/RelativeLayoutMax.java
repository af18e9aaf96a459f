/*
 * Adds optional width and height caps to a RelativeLayout, stored in pixels; 0 turns a cap off.
 * The caps come from the android maxHeight and maxWidth attributes in XML or from the dp setters.
 * During measuring, any incoming spec larger than its cap is swapped for an AT_MOST spec of the
 * cap's size before RelativeLayout measures its children.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutMax extends RelativeLayout {
  public int maxHeight = 0;
  public int maxWidth = 0;

  /**
   * Index 0 (maxHeight) and index 1 (maxWidth) must stay in step with the reads in
   * applyAttributes.
   */
  private static final int[] MAX_SIZE_ATTRS = new int[]{ android.R.attr.maxHeight, android.R.attr.maxWidth };

  public RelativeLayoutMax(Context context) {
    super(context);
    applyAttributes(context, null);
  }

  public RelativeLayoutMax(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs);
  }

  public RelativeLayoutMax(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(context, attrs);
  }

  public RelativeLayoutMax(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    applyAttributes(context, attrs);
  }

  private void applyAttributes(Context context, AttributeSet attrs) {
    maxHeight = 0;
    maxWidth = 0;

    // The attribute defaults of 0 leave both caps off when the attributes are absent.
    if (context != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, MAX_SIZE_ATTRS);
      maxHeight = a.getDimensionPixelSize(0, 0);
      maxWidth = a.getDimensionPixelSize(1, 0);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
    int specHeightMode = MeasureSpec.UNSPECIFIED;
    // Example: maxWidth 500 against an EXACTLY 1080 spec yields AT_MOST 500; an UNSPECIFIED spec
    // of size 0 is never capped.
    if (maxHeight > 0 && specHeightSize > maxHeight) {
      specHeightMode = MeasureSpec.AT_MOST;
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, specHeightMode);
    }

    final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
    int specWidthMode = MeasureSpec.UNSPECIFIED;
    if (maxWidth > 0 && specWidthSize > maxWidth) {
      specWidthMode = MeasureSpec.AT_MOST;
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, specWidthMode);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Converts dp to pixels; since no layout is requested here, the cap applies from the next
   * measure pass.
   */
  public void setMaxHeightDP(int dp) {
    maxHeight = UiHelper.dpToPx(getContext(), dp);
  }

  public void setMaxWidthDP(int dp) {
    maxWidth = UiHelper.dpToPx(getContext(), dp);
  }
}
