/*
 * A LinearLayout that forces an exact height chosen by the current orientation. Both heights start
 * at -1, which means no override. On the first attach, a positive layout-params height is copied
 * into both, and each setter changes one height and requests a layout. onMeasure reads the
 * orientation from resources at every measure, so after a rotation the next layout uses the other
 * height.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A linear layout with one height in portrait and another in landscape (the toolbar's tab row);
 * both start as the layout's height.
 */
public class HeightByOrientationLinearLayout extends LinearLayout
{
    private int heightPortrait = -1;
    private int heightLandscape = -1;

    public HeightByOrientationLinearLayout(Context context)
    {
        super(context);
    }

    public HeightByOrientationLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // This runs only while the portrait height is unset, so a height set earlier survives a
        // later attach. MATCH_PARENT, WRAP_CONTENT and 0 are not copied.
        if (heightPortrait < 0 && getLayoutParams() != null && getLayoutParams().height > 0) {
            heightPortrait = getLayoutParams().height;
            heightLandscape = getLayoutParams().height;
        }
    }

    public int getHeightPortrait()
    {
        return heightPortrait;
    }

    public int getHeightLandscape()
    {
        return heightLandscape;
    }

    public void setHeightPortrait(int height)
    {
        heightPortrait = height;
        requestLayout();
    }

    public void setHeightLandscape(int height)
    {
        heightLandscape = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int height = landscape ? heightLandscape : heightPortrait;
        // A negative height leaves the parent's measure spec unchanged.
        if (height >= 0)
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
