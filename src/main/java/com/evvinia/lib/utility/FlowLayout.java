/*
 * Lays out visible children left to right, starting a new row when the next child plus its margins
 * and the right padding would pass the row width. onMeasure measures each child and runs the
 * placement walk only to find the total height. onLayout repeats the same walk to position the
 * children, so the two loops must stay identical or the measured height will not match the
 * placement. Children must carry FlowLayoutParams for their margins, so incoming params are
 * converted.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
  public FlowLayout(Context context) {
    super(context);
  }

  public FlowLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    // Margins are kept when the source has them; plain LayoutParams keep only width and height, so
    // their margins are zero.
    if (p instanceof FlowLayoutParams) {
      return new FlowLayoutParams((FlowLayoutParams) p);
    } else if (p instanceof ViewGroup.MarginLayoutParams) {
      return new FlowLayoutParams((MarginLayoutParams) p);
    }
    return new FlowLayoutParams(p.width, p.height);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof FlowLayoutParams;
  }

  @Override
  protected FlowLayoutParams generateDefaultLayoutParams() {
    return new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT,
        FlowLayoutParams.WRAP_CONTENT);
  }

  @Override
  public FlowLayoutParams generateLayoutParams(AttributeSet attrs) {
    return new FlowLayoutParams(getContext(), attrs);
  }

  @Override
  public boolean shouldDelayChildPressedState() {
    // Pressed state is shown immediately on touch down instead of being delayed.
    return false;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int childTop;
    int childLeft;

    // Where right end of child should go
    boolean firstOfRow = true;
    // The wrap limit is the layout's own width; the test below subtracts the right padding from
    // it.
    int childRowRight = r - l;

    // Holds the lowest bottom edge, including the bottom margin, of any child placed so far; a
    // wrapped child starts there.
    int rowTop = 0;
    // Bottom position of tallest child on current row

    for (int i = 0; i < getChildCount(); i ++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }

      int width = child.getMeasuredWidth();
      int height = child.getMeasuredHeight();
      FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

      childLeft = paddingLeft + lp.leftMargin;
      childTop = paddingTop + lp.topMargin;

      // The first visible child never wraps, even if it is wider than the row. Example: at width
      // 300 with no padding or margins, children of width 120 land at x = 0 and x = 120, and the
      // third (240 + 120 > 300) moves to x = 0 on a new row below the tallest of the first two.
      if (childLeft + width + lp.rightMargin + getPaddingRight() > childRowRight) {
        if (!firstOfRow) {
          childLeft = getPaddingLeft() + lp.leftMargin;
          childTop = rowTop + lp.topMargin;
        }
      }
      // the next child starts from this row's top
      paddingTop = childTop - lp.topMargin;

      // The vertical cursor has just been set to this child's row top, so later children on the
      // same row share it.
      child.layout(childLeft, childTop, childLeft + width, childTop + height);

      // The horizontal cursor now points past this child's right margin.
      paddingLeft = childLeft + width + lp.rightMargin;

      if (childTop + height + lp.bottomMargin > rowTop) {
        rowTop = childTop + height + lp.bottomMargin;
      }

      firstOfRow = false;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int top = getPaddingTop();
    int paddingLeft = getPaddingLeft();
    int childTop;
    int childLeft;

    // Where right end of child should go
    boolean firstOfRow = true;
    // With an unspecified width, rows wrap at 100 px and that is also the width reported.
    int rowRight = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 100 : MeasureSpec.getSize(widthMeasureSpec);
    int childRowRight = rowRight;
    int width = 0;
    int height = 0;
    int rowTop = 0;


    for (int i = 0; i < getChildCount(); i ++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      // Children receive the parent's specs with no padding or margin deducted.
      child.measure(
          getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width),
          getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height)
      );
      width = child.getMeasuredWidth();
      height = child.getMeasuredHeight();
      FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
      childLeft = paddingLeft + lp.leftMargin;
      childTop = top + lp.topMargin;

      if (childLeft + width + lp.rightMargin + getPaddingRight() > childRowRight) {
        if (!firstOfRow) {
          childLeft = getPaddingLeft() + lp.leftMargin;
          childTop = rowTop + lp.topMargin;
        }
      }
      // the next child starts from this row's top
      top = childTop - lp.topMargin;

      paddingLeft = childLeft + width + lp.rightMargin;

      if (childTop + height + lp.bottomMargin > rowTop) {
        rowTop = childTop + height + lp.bottomMargin;
      }

      firstOfRow = false;
    }

    // Height is the lowest child bottom plus the bottom padding; the width reported is the wrap
    // width, not the widest row, and resolveSize then fits both to the specs.
    int measureHeight = rowTop + getPaddingBottom();
    int resolvedWidth = ViewGroup.resolveSize(rowRight, widthMeasureSpec);
    int resolvedHeight = ViewGroup.resolveSize(measureHeight, heightMeasureSpec);
    setMeasuredDimension(resolvedWidth, resolvedHeight);
  }

  /**
   * Per-child layout information associated with FlowLayout.
   */
  public static class FlowLayoutParams extends ViewGroup.MarginLayoutParams {
    public FlowLayoutParams(Context c, AttributeSet attrs) {
      super(c, attrs);
    }

    public FlowLayoutParams(int width, int height) {
      super(width, height);
    }

    public FlowLayoutParams(MarginLayoutParams source) {
      super(source);
    }

    public FlowLayoutParams(FlowLayoutParams source) {
      super((MarginLayoutParams)source);
    }
  }
}
