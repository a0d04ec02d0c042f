package com.dalnevia.office.powerpoint;

import android.content.Context;

/** The text view of an auto shape: its text inside the shape's outline, which is as wide as the line. */
public class SlideEditAutoShape extends CentralTextView
{
    private float lineWidth;

    public SlideEditAutoShape(Context context, TextFormatter formatter, SlideViewV2 slideView)
    {
        super(context, formatter, slideView);
    }

    /** The outline's width in pixels: the text keeps inside it. */
    public void setLineWidth(Float width)
    {
        lineWidth = width == null ? 0 : width;
        int inset = Math.round(lineWidth);
        setPadding(inset, inset, inset, inset);
        requestLayout();
    }
}
