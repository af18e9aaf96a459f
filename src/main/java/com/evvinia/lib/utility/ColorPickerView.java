/*
 * Draws a square color wheel: a ring painted with a sweep gradient over eight fixed colors, with a
 * disc in the middle filled with the selected color. onMeasure stores the side length, and
 * getRadius derives from it both the drawing geometry and the touch geometry. A touch or drag
 * outside the inner half of the radius turns its angle into a 0..1 position. colorAt interpolates
 * the same color stops at that position, updates the disc, redraws and fires performClick.
 * setColor sets the disc color directly.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
  private Paint ringPaint;
  private Paint centerPaint;
  /**
   * Starts at 0, which as an ARGB int is fully transparent, so the disc is invisible until a color
   * is picked or set.
   */
  public int selectedColor = 0;
  private int[] colors;

  public Boolean fitWidth = true;
  public Boolean fitHeight = false;
  private int measuredSize = 0;

  ColorPickerView(Context c) {
    super(c);
    initPaints();
  }

  public ColorPickerView(Context c, AttributeSet attrs) {
    super(c, attrs);
    initPaints();
  }

  public ColorPickerView(Context c, AttributeSet attrs, int defStyle) {
    super(c, attrs, defStyle);
    initPaints();
  }

  protected void initPaints() {
    colors = new int[]{
        0xFFFFFFFF,
        0xFF000000,
        0xFF0000FF,
        0xFF00FFFF,
        0xFF00FF00,
        0xFFFF00FF,
        0xFFFF0000,
        0xFFFFFF00
    };

    // The gradient is centered at the origin because onDraw first translates the canvas to the
    // view's center; with null positions the eight colors are spread evenly around the circle.
    Shader s = new SweepGradient(0, 0, colors, null);

    ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ringPaint.setShader(s);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(32);

    centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    centerPaint.setColor(selectedColor);
    centerPaint.setStrokeWidth(5);
  }

  protected int getRadius() {
    // Falls back to 10 before the first measure pass has stored a size.
    return measuredSize > 0 ? measuredSize / 2 : 10;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int r = getRadius();

    canvas.translate(r, r);
    // The stroke is 45% of the radius, and the oval is inset by half the stroke so the ring's
    // outer edge touches the bounds: with r = 100, the stroke is 45, the oval spans -77.5..77.5
    // and the disc radius is 45.
    ringPaint.setStrokeWidth( (int)(r * 0.45) );
    float r2 = (int)(ringPaint.getStrokeWidth() );
    canvas.drawOval(new RectF(-r + r2 / 2, -r + r2 / 2,
        r - r2 / 2, r - r2 / 2), ringPaint);
    canvas.drawCircle(0, 0, r2, centerPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // Whatever the flags are, the final size below is the smaller of the two spec sizes, so a
    // 400x600 spec yields 400x400.
    if (!fitWidth || !fitHeight) {
      if (fitWidth) {
        width = width < height ? width : height;
      } else if (fitHeight ) {
        height = height < width ? height : width;
      }
    }

    int s = width < height ? width : height;
    measuredSize = s;
    this.setMeasuredDimension(s, s);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int r = getRadius();
    float x = event.getX() - r;
    float y = event.getY() - r;

    float c = (float) (Math.sqrt(x * x + y * y));
    // r / 2 is integer division; touches inside this zone, which is slightly larger than the drawn
    // disc, are consumed without changing the color.
    boolean inCenter = (c <= r / 2);
    if (inCenter) {
      return true;
    }
    // Only DOWN and MOVE (and any other non-UP action) pick a color; lifting the finger keeps the
    // last one.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      return true;
    } else {
      float angle = (float) Math.atan2(y, x);
      // no negative angle
      float unit = angle / 6.283185F;
      if (unit < 0) {
        unit += 1;
      }

      selectedColor = colorAt(colors, unit);
      centerPaint.setColor(selectedColor);
      invalidate();
      super.performClick();
    }
    return true;
  }

  @SuppressWarnings("unused")
  public void setColor(int color) {
    selectedColor = color;
    centerPaint.setColor(selectedColor);
    invalidate();
  }

  private int lerpChannel(int start, int end, float t) {
    // Rounds the interpolated channel; for example, going from 255 to 0 at t = 0.5 gives 255 +
    // round(-127.5) = 128.
    return start + Math.round(t * (end - start));
  }

  /**
   * Maps 0..1 onto the segments between adjacent stops: with 8 colors, 0.5 scales to 3.5, which
   * blends stops 3 and 4 halfway, cyan to green, giving 0xFF00FF80. Positions at or beyond the
   * ends clamp to the first or last color.
   */
  private int colorAt(int[] sourceColors, float unit) {
    if (unit <= 0) {
      return sourceColors[0];
    }
    if (unit >= 1) {
      return sourceColors[sourceColors.length - 1];
    }

    float scaledPosition = unit * (sourceColors.length - 1);
    int index = (int) scaledPosition;
    float localT = scaledPosition - index;
    int startColor = sourceColors[index];
    int endColor = sourceColors[index + 1];

    int alpha = lerpChannel(Color.alpha(startColor), Color.alpha(endColor), localT);
    int red = lerpChannel(Color.red(startColor), Color.red(endColor), localT);
    int green = lerpChannel(Color.green(startColor), Color.green(endColor), localT);
    int blue = lerpChannel(Color.blue(startColor), Color.blue(endColor), localT);

    return Color.argb(alpha, red, green, blue);
  }
}
