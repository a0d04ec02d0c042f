package com.dalnevia.office.fragment.msgcenter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * A count badge: a background picture (e.g. a red dot) in the top right corner of its bounds,
 * with text centred on it. After changing a field, update() applies it.
 */
public class BadgeDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint.FontMetrics fontMetrics;
    /** With autoSize the badge spans the whole bounds; otherwise it fits the text and padding. */
    public boolean autoSize = true;
    public float padding;
    public String text = "";

    private final Drawable background;
    private final Rect badgeBounds = new Rect();

    public BadgeDrawable(Context context, int backgroundResId) {
        background = ContextCompat.getDrawable(context, backgroundResId);
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        fontMetrics = paint.getFontMetrics();
    }

    /**
     * Works the badge rectangle out again from the bounds, text, text size and padding.
     */
    public void update() {
        Rect b = getBounds();
        fontMetrics = paint.getFontMetrics();
        if (autoSize) {
            badgeBounds.set(b);
        } else {
            float textHeight = fontMetrics.descent - fontMetrics.ascent;
            int size = (int) Math.ceil(Math.max(textHeight, paint.measureText(text != null ? text : "")) + 2 * padding);
            badgeBounds.set(b.right - size, b.top, b.right, b.top + size);
        }
        if (background != null) {
            background.setBounds(badgeBounds);
        }
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        update();
    }

    @Override
    public void draw(Canvas canvas) {
        if (background != null) {
            background.draw(canvas);
        }
        if (text != null && !text.isEmpty()) {
            float y = badgeBounds.exactCenterY() - (fontMetrics.ascent + fontMetrics.descent) / 2;
            canvas.drawText(text, badgeBounds.exactCenterX(), y, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (background != null) {
            background.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
