/*
 * Draws one tile of a MultipleChartPreview: an optional title line, then the provider's drawing of
 * the preview at its index in the space left below. A selected or focused tile is framed, and a
 * click reports the index back to the provider. The tile's height follows the width set through
 * setCalculatedWidth.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * One cell of a MultipleChartPreview: the provider draws preview index into it, under its title;
 * a selected cell is framed, and a click picks the preview.
 */
public class ChartPreviewView extends View implements View.OnClickListener {

    /**
     * The provider supplies the title and the drawing and receives the click; the view keeps only
     * its index.
     */
    private final MultipleChartPreview.DataProvider provider;
    private final int index;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    /**
     * 0 until the table sets a width; the default measuring applies until then.
     */
    private int calculatedWidth;

    public ChartPreviewView(MultipleChartPreview.DataProvider provider, int index, Context context) {
        super(context);
        this.provider = provider;
        this.index = index;
        setFocusable(true);
        setClickable(true);
        setOnClickListener(this);
    }

    /** The width the table gives each cell (the height keeps the cell's 20:11 shape). */
    public void setCalculatedWidth(int width) {
        // A layout pass is requested only when the width changes.
        if (calculatedWidth != width) {
            calculatedWidth = width;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (calculatedWidth > 0) {
            // A width of 200 gives a height of 110.
            setMeasuredDimension(calculatedWidth, calculatedWidth * 11 / 20);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onClick(View view) {
        provider.onPreviewSelected(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding, text size and stroke width are in dp, scaled by density.
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (4 * density);
        String title = provider.getPreviewTitle(index);
        int top = pad;
        if (title != null && title.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(11 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent() is negative, so pad - ascent places the top of the text at pad.
            canvas.drawText(title, getWidth() / 2f, pad - paint.ascent(), paint);
            // The preview starts below the title, 1.3 text heights further down.
            top += (int) (paint.getTextSize() * 1.3f);
        }
        bounds.set(pad, top, getWidth() - pad, getHeight() - pad);
        provider.drawPreview(index, canvas, bounds);
        // A selected tile gets a green frame and a focused one a grey frame, with selection taking
        // precedence.
        if (isSelected() || isFocused()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(isSelected() ? 0xFF217346 : Color.GRAY);
            canvas.drawRect(density, density, getWidth() - density, getHeight() - density, paint);
            // The fill style is restored so the next draw's title is not stroked.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
