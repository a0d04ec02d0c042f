/*
 * Sizes a ContentView so its height follows its width by a ratio, and setHeightToWidthRatio asks
 * for a new layout.
 */
package com.fenlerel.pdf.ui.content;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A content view as high as a part of its width.
 */
public class AutoSizeContentView extends ContentView
{
    private float heightToWidthRatio = 0.5f;

    public AutoSizeContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final void setHeightToWidthRatio(float ratio)
    {
        heightToWidthRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored: with width 401 and the default 0.5, the view measures 401 by
        // 200, since the cast drops the fraction.
        setMeasuredDimension(width, (int) (width * heightToWidthRatio));
    }
}
