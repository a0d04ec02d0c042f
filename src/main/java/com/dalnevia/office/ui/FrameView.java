package com.dalnevia.office.ui;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame around an object on a page: it holds the object's view and the control points of its
 * geometry (the adjust handles of a shape), each at a fraction of the frame's width and height.
 */
public abstract class FrameView extends ViewGroup
{
    /** A control point: where it is, as fractions of the frame's width and height. */
    public static final class ControlPoint
    {
        public float xFraction;
        public float yFraction;

        public ControlPoint(float xFraction, float yFraction)
        {
            this.xFraction = xFraction;
            this.yFraction = yFraction;
        }
    }

    /** The object's control points, in the geometry's order. */
    public final List<ControlPoint> controlPoints = new ArrayList<ControlPoint>();

    public FrameView(Context context)
    {
        super(context);
    }

    /** The control points were set anew: they are drawn again. */
    public void onControlPointsChanged()
    {
        invalidate();
    }

    /** A control point is dragged to a place (fractions of the frame). */
    public void setPointPosition(int pointIndex, float xFraction, float yFraction)
    {
        ControlPoint point = controlPoints.get(pointIndex);
        point.xFraction = xFraction;
        point.yFraction = yFraction;
    }

    /** The drag of a control point ended: the object takes its new place; skipCommand keeps it out of the history. */
    public void commitPoint(boolean skipCommand)
    {
    }
}
