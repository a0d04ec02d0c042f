package com.dalnevia.android.ui;

import android.util.AttributeSet;
import android.view.View.MeasureSpec;

/**
 * Makes a layout square: both measure specs get the smaller of the two sizes the parent offers (a
 * side the parent leaves open takes the other one's size).
 */
public class SquareMeasureHelper
{
    public int widthMeasureSpec;
    public int heightMeasureSpec;

    public SquareMeasureHelper(AttributeSet attrs)
    {
    }

    public void measure(int widthSpec, int heightSpec)
    {
        boolean widthOpen = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED;
        boolean heightOpen = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED;
        if (widthOpen && heightOpen) {
            widthMeasureSpec = widthSpec;
            heightMeasureSpec = heightSpec;
            return;
        }
        int size = widthOpen ? MeasureSpec.getSize(heightSpec)
                : heightOpen ? MeasureSpec.getSize(widthSpec)
                : Math.min(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }
}
