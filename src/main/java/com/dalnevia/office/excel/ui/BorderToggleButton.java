/*
 * Each setter stores a style or colour in the slot of its side and asks for a redraw. onDraw first
 * paints the cell outline in a light grid colour, adding the centre lines when their flags are
 * set. It then draws one line for each side whose style is non-zero, diagonals included. The used
 * flag switches every drawn line between its own colour at two density pixels and light grey at
 * one pixel, so the slots' values stay put while a toggle is off.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One toggle of the border dialogs: a small cell picture whose lines are the borders it stands
 * for. Used, they are drawn in their colour and width; unused, thin and light grey. With the
 * center flags set the picture is a 2x2 block, so inner lines can be shown.
 */
public class BorderToggleButton extends View
{
    /**
     * These are the indexes into borders and colors; the eight constants match the eight slots of
     * each array.
     */
    private static final int LEFT = 0, RIGHT = 1, TOP = 2, BOTTOM = 3, DIAGONAL0 = 4, DIAGONAL1 = 5,
            CENTER_VERTICAL = 6, CENTER_HORIZONTAL = 7;
    private static final int UNUSED_COLOR = 0xFFC8C8C8;
    private static final int GRID_COLOR = 0xFFE6E6E6;

    /**
     * A zero style skips that side in line(), so a new button shows only the grid until styles are
     * set.
     */
    private final short[] borders = new short[8];
    /**
     * A side's colour shows only while used is true; until set it is 0, a fully transparent ARGB
     * value.
     */
    private final int[] colors = new int[8];
    private boolean used;
    private boolean centerVerticalUsed;
    private boolean centerHorizontalUsed;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BorderToggleButton(Context context)
    {
        super(context);
    }

    public BorderToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BorderToggleButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isUsed()
    {
        return used;
    }

    public void setUsed(boolean used)
    {
        this.used = used;
        invalidate();
    }

    public void setCenterVerticalUsed(boolean used)
    {
        centerVerticalUsed = used;
        invalidate();
    }

    public void setCenterHorizontalUsed(boolean used)
    {
        centerHorizontalUsed = used;
        invalidate();
    }

    public void setLeftBorder(short style) { setBorder(LEFT, style); }
    public void setRightBorder(short style) { setBorder(RIGHT, style); }
    public void setTopBorder(short style) { setBorder(TOP, style); }
    public void setBottomBorder(short style) { setBorder(BOTTOM, style); }
    public void setDiagonal0Border(short style) { setBorder(DIAGONAL0, style); }
    public void setDiagonal1Border(short style) { setBorder(DIAGONAL1, style); }
    public void setCenterVerticalBorder(short style) { setBorder(CENTER_VERTICAL, style); }
    public void setCenterHorizontalBorder(short style) { setBorder(CENTER_HORIZONTAL, style); }

    public void setLeftColor(int color) { setColor(LEFT, color); }
    public void setRightColor(int color) { setColor(RIGHT, color); }
    public void setTopColor(int color) { setColor(TOP, color); }
    public void setBottomColor(int color) { setColor(BOTTOM, color); }
    public void setDiagonal0Color(int color) { setColor(DIAGONAL0, color); }
    public void setDiagonal1Color(int color) { setColor(DIAGONAL1, color); }
    public void setCenterVerticalColor(int color) { setColor(CENTER_VERTICAL, color); }
    public void setCenterHorizontalColor(int color) { setColor(CENTER_HORIZONTAL, color); }

    private void setBorder(int side, short style)
    {
        borders[side] = style;
        invalidate();
    }

    private void setColor(int side, int color)
    {
        colors[side] = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float w = getWidth(), h = getHeight();
        // The picture is inset by a sixth of the shorter side. For a 60x48 view the inset is 8, so
        // the cell runs from (8,8) to (52,40) and its centre is (30,24).
        float inset = Math.min(w, h) / 6f;
        float l = inset, t = inset, r = w - inset, b = h - inset;
        float cx = (l + r) / 2f, cy = (t + b) / 2f;
        // The cells the borders belong to, in a light grid.
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(GRID_COLOR);
        canvas.drawRect(l, t, r, b, paint);
        // Inner grid lines appear only in the 2x2 mode, so a single-cell picture has no middle
        // lines.
        if (centerVerticalUsed)
            canvas.drawLine(cx, t, cx, b, paint);
        if (centerHorizontalUsed)
            canvas.drawLine(l, cy, r, cy, paint);
        // Border lines are drawn over the grid, and later sides overlap earlier ones where they
        // meet.
        line(canvas, LEFT, l, t, l, b);
        line(canvas, RIGHT, r, t, r, b);
        line(canvas, TOP, l, t, r, t);
        line(canvas, BOTTOM, l, b, r, b);
        line(canvas, DIAGONAL0, l, t, r, b);
        line(canvas, DIAGONAL1, l, b, r, t);
        // Centre borders are skipped without their flags, even when a style was set for them.
        if (centerVerticalUsed)
            line(canvas, CENTER_VERTICAL, cx, t, cx, b);
        if (centerHorizontalUsed)
            line(canvas, CENTER_HORIZONTAL, l, cy, r, cy);
    }

    private void line(Canvas canvas, int side, float x0, float y0, float x1, float y1)
    {
        if (borders[side] == 0)
            return;
        paint.setColor(used ? colors[side] : UNUSED_COLOR);
        // Colour and width are set again for each line because the shared paint still holds the
        // grid's values or the previous line's.
        paint.setStrokeWidth(used ? getResources().getDisplayMetrics().density * 2f : 1f);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }
}
