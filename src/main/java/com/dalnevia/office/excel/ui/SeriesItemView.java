/*
 * Draws one series row itself in onDraw: a shaded background when the row is selected, a square
 * colour swatch inset by 8 dp, and then the name in the text colour, centred vertically. Each
 * setter stores its value and calls invalidate, so the row redraws with it.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A row of the chart dialog's series list: the series' colour swatch and name; a selected row is
 * shaded. The text colour is the list's (BlockScrollView.setTextColor).
 */
public class SeriesItemView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String name;
    private int color;
    /**
     * Opaque black until setTextColor is called.
     */
    private int textColor = 0xFF000000;

    public SeriesItemView(Context context, String name, int color) {
        super(context);
        this.name = name;
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        if (isSelected()) {
            // A translucent colour, so the selected row is tinted rather than covered.
            paint.setColor(0x4D217346);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        float pad = 8 * density;
        // The swatch side is the height less the top and bottom padding; a 48 px row at density 1
        // gives a 32 px square.
        float size = getHeight() - 2 * pad;
        paint.setColor(color);
        canvas.drawRect(pad, pad, pad + size, pad + size, paint);
        paint.setColor(textColor);
        paint.setTextSize(16 * density);
        // The text starts one pad after the swatch. Shifting the baseline by half of ascent plus
        // descent centres the glyphs vertically, and a null name draws as empty text.
        canvas.drawText(name != null ? name : "", 2 * pad + size, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
