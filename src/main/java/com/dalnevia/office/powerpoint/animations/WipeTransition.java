/*
 * Reveals the new slide as a rectangle growing from one edge across the area; the low two bits of
 * the direction pick the edge.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A wipe: the new slide shows from one side to the other (the direction it moves). */
public final class WipeTransition extends SlideAnimation
{

    public WipeTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, byte direction, long duration)
    {
        super(front, back, viewBounds, duration, direction);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        int d = direction & 3;
        float w = area.width() * progress;
        float h = area.height() * progress;
        // Direction 0 grows from the right edge, 2 from the left, 1 from the bottom and 3 from the
        // top; width 800 at progress 0.25 with direction 0 shows x 600 to 800.
        if (d == 0)
            outline.addRect(area.right - w, area.top, area.right, area.bottom, Path.Direction.CW);
        else if (d == 2)
            outline.addRect(area.left, area.top, area.left + w, area.bottom, Path.Direction.CW);
        else if (d == 1)
            outline.addRect(area.left, area.bottom - h, area.right, area.bottom, Path.Direction.CW);
        else
            outline.addRect(area.left, area.top, area.right, area.top + h, Path.Direction.CW);
    }
}
