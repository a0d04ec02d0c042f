package com.dalnevia.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A drawable that shows a text in the given paint (e.g. the unit after a number in a field), moved
 * by an offset within its bounds.
 */
public class TextDrawable extends Drawable
{
    private final Paint paint;
    private String text;
    private float offsetX;
    private float offsetY;
    /** The text is drawn in the middle of the bounds (placed by updateTextLayout). */
    private boolean centered;

    public TextDrawable(String text, Paint paint)
    {
        this.text = text;
        this.paint = new Paint(paint);
    }

    /** The text in the given size (pixels) and the default paint. */
    public TextDrawable(String text, float textSize)
    {
        this.text = text;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
    }

    public void setTextColor(int color)
    {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface)
    {
        paint.setTypeface(typeface);
    }

    public void centerText()
    {
        centered = true;
    }

    /** Places a centred text in the bounds again, after they, its size or its typeface changed. */
    public void updateTextLayout()
    {
        if (!centered)
            return;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        offsetX = (getBounds().width() - paint.measureText(text)) / 2;
        offsetY = (getBounds().height() - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
        invalidateSelf();
    }

    public void setText(String text)
    {
        this.text = text;
        invalidateSelf();
    }

    /** The width of the text in this drawable's paint. */
    public float measureText(String text)
    {
        return paint.measureText(text);
    }

    public void setOffsetX(float offsetX)
    {
        this.offsetX = offsetX;
        invalidateSelf();
    }

    public void setOffsetY(float offsetY)
    {
        this.offsetY = offsetY;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawText(text, getBounds().left + offsetX, getBounds().top + offsetY, paint);
    }

    @Override
    public int getIntrinsicWidth()
    {
        return (int) Math.ceil(paint.measureText(text));
    }

    @Override
    public int getIntrinsicHeight()
    {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        return metrics.descent - metrics.ascent;
    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }
}
