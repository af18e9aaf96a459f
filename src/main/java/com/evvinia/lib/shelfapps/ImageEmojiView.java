package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Image view for a tag icon, which is either a drawable resource id or an emoji code point (see
 * AppSettings.codePointToText). 0 shows nothing.
 */
public class ImageEmojiView extends AppCompatImageView {

    private CharSequence emoji = null;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public ImageEmojiView(Context context) {
        super(context);
    }

    public ImageEmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        // Resource ids carry a package byte (0x7f...); code points stay below 0x110000.
        if (resId != 0 && Math.abs(resId) <= Character.MAX_CODE_POINT) {
            emoji = AppSettings.codePointToText(resId);
            setImageDrawable(null);
        } else {
            emoji = null;
            if (resId == 0) setImageDrawable(null);
            else super.setImageResource(resId);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (emoji == null) return;
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        paint.setTextSize(h * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        float y = getPaddingTop() + h / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(emoji, 0, emoji.length(), getWidth() / 2f, y, paint);
    }
}
