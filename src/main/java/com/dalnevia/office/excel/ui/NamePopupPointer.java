/*
 * Draws a popup pointer: an opaque light grey band across the lower third of the view, with a
 * triangular tip rising to the top edge, then outlines it in translucent black. The tip is centred
 * horizontally and shifted by centerOffset, which onDraw clamps so the tip stays inside the view.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class NamePopupPointer extends View {
    private Rect bounds = new Rect();
    private Path arrowPath = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Horizontal shift of the tip from the centre in pixels, where a positive value moves it
     * right; onDraw may overwrite it with a clamped value.
     */
    private int centerOffset = 0;

    public NamePopupPointer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initPaint();
    }

    public NamePopupPointer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Takes effect on the next draw, since the view is not invalidated here.
     */
    public void setCenterOffset(int offset) {
        this.centerOffset = offset;
    }

    private void initPaint() {
        try {
            // Translucent black with alpha 0x77; onDraw sets both of its colours itself on every
            // pass.
            this.paint.setColor(0x77000000);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            int saveCount = canvas.save();
            this.getDrawingRect(this.bounds);
            canvas.clipRect(this.bounds);

            arrowPath.reset();

            int height1 = bounds.height();
            int width1 = bounds.width();

            // The band is a third of the height and the tip's base a fifth of the width. For a 100
            // px wide view that gives width2 20, width2pos 40, width3pos 50 and width2H 10.
            int height2 = height1 / 3;
            int width2 = width1 / 5;

            int width2pos = (width1 - width2) / 2;
            int width3pos = width1 / 2;
            int width2H = width2 / 2;

            // Keep the pointer tip inside the view bounds
            if (width3pos + centerOffset < bounds.left + width2H) {
                // With bounds 0 to 100, the tip centre 50 + offset must stay within 10 to 90, so
                // the offset is clamped to -40 to 40 and written back to the field.
                centerOffset = bounds.left + width2H - width3pos;
            } else if (width3pos + centerOffset > bounds.right - width2H) {
                centerOffset = bounds.right - width2H - width3pos;
            }

            // The fill path runs along the bottom, up the band's right side, to the tip's right
            // base, up to the tip, down to its left base, and back down the band's left side.
            arrowPath.moveTo(bounds.left, bounds.bottom);
            arrowPath.lineTo(bounds.right, bounds.bottom);
            arrowPath.lineTo(bounds.right, bounds.bottom - height2);
            arrowPath.lineTo(bounds.right - width2pos + centerOffset, bounds.bottom - height2);
            arrowPath.lineTo(width3pos + centerOffset, bounds.top);
            arrowPath.lineTo(bounds.left + width2pos + centerOffset, bounds.bottom - height2);
            arrowPath.lineTo(bounds.left, bounds.bottom - height2);
            arrowPath.lineTo(bounds.left, bounds.bottom);
            arrowPath.close();

            paint.setColor(0xffe6e6e6);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(arrowPath, paint);

            paint.setColor(0x77000000);
            arrowPath.reset();
            // Repeats the fill's points but starts at the bottom-right corner and is not closed,
            // so the bottom edge is not stroked.
            arrowPath.moveTo(bounds.right, bounds.bottom);
            arrowPath.lineTo(bounds.right, bounds.bottom - height2);
            arrowPath.lineTo(bounds.right - width2pos + centerOffset, bounds.bottom - height2);
            arrowPath.lineTo(width3pos + centerOffset, bounds.top);
            arrowPath.lineTo(bounds.left + width2pos + centerOffset, bounds.bottom - height2);
            arrowPath.lineTo(bounds.left, bounds.bottom - height2);
            arrowPath.lineTo(bounds.left, bounds.bottom);

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(arrowPath, paint);

            // Restores the clip saved above so that it does not carry over into later drawing.
            canvas.restoreToCount(saveCount);
        } catch (Throwable e) {
        }
    }
}
