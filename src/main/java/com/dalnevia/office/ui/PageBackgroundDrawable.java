/*
 * Draws a page's paper as a white fill across its bounds with a grey one-pixel outline on top.
 * Alpha and colour filter go to both paints, so the two always change together.
 */
package com.dalnevia.office.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A page's paper: white with a thin grey edge.
 */
public class PageBackgroundDrawable extends Drawable
{
    private final Paint paper = new Paint();
    private final Paint edge = new Paint();

    public PageBackgroundDrawable()
    {
        paper.setColor(Color.WHITE);
        edge.setColor(Color.rgb(0xb0, 0xb0, 0xb0));
        edge.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect b = getBounds();
        canvas.drawRect(b, paper);
        // The right and bottom are pulled in by one because bounds end before those edges, so the
        // outline's last column and row stay inside the page.
        canvas.drawRect(b.left, b.top, b.right - 1, b.bottom - 1, edge);
    }

    @Override
    public void setAlpha(int alpha)
    {
        paper.setAlpha(alpha);
        edge.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paper.setColorFilter(colorFilter);
        edge.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }
}
