package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells whether a touch point (in its own coordinates) falls inside it or
 * inside one of its descendants; the border button layouts decide on it which touches they take.
 */
public class HitTestRelativeLayout extends RelativeLayout
{
    private final Rect hitRect = new Rect();

    public HitTestRelativeLayout(Context context)
    {
        super(context);
    }

    public HitTestRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HitTestRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isPointInside(float x, float y)
    {
        return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
    }

    /** False for a null view. */
    public boolean isPointInsideView(float x, float y, View view)
    {
        if (view == null)
            return false;
        view.getDrawingRect(hitRect);
        offsetDescendantRectToMyCoords(view, hitRect);
        return hitRect.contains((int) x, (int) y);
    }
}
