/*
 * RecyclerView that reads android:maxWidth from its attributes and caps the width spec at that
 * value while measuring. Without the attribute it measures as a plain RecyclerView.
 */
package com.dalnevia.android.ui.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/** A list that grows with its items up to the width its layout gives as android:maxWidth. */
public class MaxWidthRecyclerView extends RecyclerView
{
    private final int maxWidth;

    public MaxWidthRecyclerView(Context context)
    {
        this(context, null);
    }

    public MaxWidthRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxWidth });
        // Integer.MAX_VALUE marks that no maxWidth was given.
        maxWidth = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        if (maxWidth != Integer.MAX_VALUE)
        {
            int size = View.MeasureSpec.getSize(widthSpec);
            int mode = View.MeasureSpec.getMode(widthSpec);
            // An unbounded width, or any width above the cap, becomes at most maxWidth. For
            // example, an EXACTLY 900px spec with maxWidth 600 becomes AT_MOST 600.
            if (mode == View.MeasureSpec.UNSPECIFIED || size > maxWidth)
                widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
