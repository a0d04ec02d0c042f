package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.view.View;

/** The view of a line in its frame: it holds no text; the frame draws the line. */
public class CentralLineView extends View
{
    private float lineWidth;

    public CentralLineView(Context context)
    {
        super(context);
    }

    /** The line's width in pixels. */
    public void setLineWidth(Float width)
    {
        lineWidth = width == null ? 0 : width;
        setMinimumHeight(Math.round(lineWidth));
    }
}
