package com.dalnevia.android.ui.tworowsmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The separator drawn between groups of a toolbar row, beside the separator item's view.
 */
@SuppressLint("ViewConstructor")
public class PropertyFlags extends View
{
    /** The separator item's view this one is drawn for. */
    public final View itemView;

    public PropertyFlags(Context context, Drawable separator, View itemView)
    {
        super(context);
        this.itemView = itemView;
        setBackground(separator);
        setFocusable(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable d = getBackground();
        int width = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 1;
        setMeasuredDimension(width, View.MeasureSpec.getSize(heightMeasureSpec));
    }
}
