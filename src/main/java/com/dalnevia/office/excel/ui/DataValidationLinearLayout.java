/*
 * Paints a translucent filled rectangle with a border under a LinearLayout's children, one pixel
 * inside the view's drawing rect. The setters limit each color's alpha with a mask, and onDraw
 * fills and then strokes the same rect with one shared paint.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DataValidationLinearLayout extends LinearLayout
{
    private Paint paint = new Paint();
    private Rect rect = new Rect();
    private int rectBackgroundColor = 0x33888888;
    private int rectBorderColor = 0x88cacaca;

    public DataValidationLinearLayout(Context context)
    {
        super(context);
        // LinearLayout skips onDraw by default; this is what makes the rectangle appear, in every
        // constructor.
        setWillNotDraw(false);
    }

    public DataValidationLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public DataValidationLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * ANDing keeps only the alpha bits also set in 0x33, so alpha is at most 0x33 and the color
     * bytes stay: 0xFF123456 becomes 0x33123456.
     */
    public void setRectBackgroundColor(int color)
    {
//		Das erste Byte ist der Alpha Wert. Je niedriger desto mehr Transparens
        rectBackgroundColor = color & 0x33ffffff;
    }

    public int getRectBackgroundColor()
    {
        return rectBackgroundColor;
    }

    /**
     * Same masking with 0x88: 0xFF123456 becomes 0x88123456.
     */
    public void setRectBorderColor(int color)
    {
//		Das erste Byte ist der Alpha Wert. Je niedriger desto mehr Transparens
        rectBorderColor = color & 0x88ffffff;
    }

    public int getRectBorderColor()
    {
        return rectBorderColor;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);
            getDrawingRect(rect);
            // The rect is shrunk by one pixel on every side before both the fill and the stroke
            // pass.
            rect.left++;
            rect.right--;
            rect.top++;
            rect.bottom--;
            paint.setColor(rectBackgroundColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(rect, paint);
            //Rahmen
            paint.setColor(rectBorderColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, paint);
        } catch (Throwable t)
        {
            //Darf nicht absurczen
        }
    }
}
