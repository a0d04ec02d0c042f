/*
 * Draws a box with a gray dashed guide grid, made of the four edges and two centre lines, and then
 * solid black lines for each border bit set in borderMask. Bits also cover two diagonals. The
 * measured size is rounded down to a multiple of 13, and the stroke width is one thirteenth of the
 * view width. Changing the mask through setBorderToDraw redraws the view.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BorderIconView extends View {

    private Rect bounds;
    private Paint paint;

    private LineMode lineMode;

    private int viewWidth;
    private int viewHeight;
    private int strokeWidth;
    private int halfStroke;
    private int strokeRemainder;

    private int borderMask;
    private DashPathEffect dashEffect;

    public enum LineMode {
        NORMAL,
        DASHED
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a width of 130 gives a 10 px stroke and dashes of 10 px on, 10 px off. draw
        // switches back to the dashed mode on every pass, so the new dash effect is applied on the
        // next frame.
        strokeWidth = w / 13;

        paint.setStrokeWidth(strokeWidth);
        dashEffect = new DashPathEffect(new float[]{strokeWidth, strokeWidth}, 0);
    }

    public BorderIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BorderIconView(Context context) {
        super(context);
        init();
    }

    private void init() {

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        lineMode = LineMode.NORMAL;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // getMeasuredWidth is 0 before the first measure pass, so the real stroke and dash values
        // come from onSizeChanged.
        this.strokeWidth = getMeasuredWidth();
        dashEffect = new DashPathEffect(new float[]{strokeWidth, strokeWidth}, 0);

        bounds = new Rect();
    }

    /**
     * The bits are 0x2 left, 0x4 top, 0x8 right, 0x10 bottom, 0x20 middle horizontal, 0x40 middle
     * vertical, 0x80 and 0x100 the two diagonals. For example, 0x1E draws all four edges.
     */
    public void setBorderToDraw(int mask) {
        borderMask = mask;
        invalidate();
    }

    public int getBorderMask() {
        return borderMask;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Rounds each side down to a multiple of 13. For example, 100 becomes 91.
        if (w % 13 != 0) {
            w = w / 13 * 13;
        }
        if (h % 13 != 0) {
            h = h / 13 * 13;
        }

        setMeasuredDimension(w, h);
    }


    private void setLine(LineMode drawLineStyle) {
        // The paint is only touched when the mode actually changes.
        if (lineMode != drawLineStyle) {
            lineMode = drawLineStyle;
            switch (lineMode) {
                case NORMAL:
                    if(paint != null) {
                        paint.setPathEffect(null);
                        paint.setColor(Color.BLACK);
                    }
                    break;
                case DASHED:
                    if(paint != null) {
                        paint.setPathEffect(dashEffect);
                        paint.setColor(Color.GRAY);
                    }
                    break;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {

        getDrawingRect(bounds);
        viewWidth = bounds.width();
        viewHeight = bounds.height();

        // Edge lines are centred half a stroke inside the bounds, and an odd stroke moves the far
        // edges one more pixel inward. For example, a stroke of 7 on a width of 91 puts the left
        // line at x=3 and the right line at x=87.
        halfStroke = strokeWidth / 2;
        strokeRemainder = strokeWidth % 2;

        //draw dashed lines
        setLine(LineMode.DASHED);

        canvas.drawLine(halfStroke, 0, halfStroke, viewHeight, paint);
        canvas.drawLine(0, halfStroke, viewWidth, halfStroke, paint);
        canvas.drawLine(viewWidth - halfStroke - strokeRemainder, 0, viewWidth - halfStroke - strokeRemainder, viewHeight, paint);
        canvas.drawLine(0, viewHeight - halfStroke - strokeRemainder, viewWidth, viewHeight - halfStroke - strokeRemainder, paint);
        canvas.drawLine(0, viewHeight / 2, viewWidth, viewHeight / 2, paint);
        canvas.drawLine(viewWidth / 2, 0, viewWidth / 2, viewHeight, paint);

        setLine(LineMode.NORMAL);

        //left border line
        if ((borderMask & 0x2) != 0) {
            // draw the left border line at half a stroke away
            canvas.drawLine(halfStroke, 0, halfStroke, viewHeight, paint);
        }
        //top border line
        if ((borderMask & 0x4) != 0) {
            canvas.drawLine(0, halfStroke, viewWidth, halfStroke, paint);
        }
        //right border line
        if ((borderMask & 0x8) != 0) {
            canvas.drawLine(viewWidth - halfStroke - strokeRemainder, 0, viewWidth - halfStroke - strokeRemainder, viewHeight, paint);
        }
        //bottom border line
        if ((borderMask & 0x10) != 0) {
            canvas.drawLine(0, viewHeight - halfStroke - strokeRemainder, viewWidth, viewHeight - halfStroke - strokeRemainder, paint);
        }
        //middle horizontal line
        if ((borderMask & 0x20) != 0) {
            canvas.drawLine(0, viewHeight / 2, viewWidth, viewHeight / 2, paint);
        }
        //middle vertical line
        if ((borderMask & 0x40) != 0) {
            canvas.drawLine(viewWidth / 2, 0, viewWidth / 2, viewHeight, paint);
        }
        //diagonal top-left - bottom-right line
        if ((borderMask & 0x80) != 0) {
            // Unlike the other lines, the diagonals run corner to corner with no half-stroke
            // inset.
            canvas.drawLine(0, 0, viewWidth, viewHeight, paint);
        }
        //diagonal bottom-left - top-right line
        if ((borderMask & 0x100) != 0) {
            canvas.drawLine(0, viewHeight, viewWidth, 0, paint);
        }
    }

}
