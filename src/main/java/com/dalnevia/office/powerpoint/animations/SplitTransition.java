/*
 * Reveals the new slide as a band from the centre growing outwards, or as two bands from opposite
 * edges growing inwards; bit 2 of the direction makes the bands vertical strips split across x,
 * and bit 1 picks inwards.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A split: the new slide shows from the middle outwards or from the sides inwards, across or down. */
public final class SplitTransition extends SlideAnimation
{

    public SplitTransition(SlideImageView front, SlideImageView back, Rect viewBounds, byte direction, RectF slideBounds, long duration)
    {
        super(front, back, viewBounds, duration, direction);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        boolean vertical = (direction & 2) != 0;
        boolean outwards = (direction & 1) == 0;
        // Each band grows up to half the split extent, so at progress 1 either variant covers the
        // area.
        float half = (vertical ? area.width() : area.height()) / 2f;
        float c = vertical ? area.exactCenterX() : area.exactCenterY();
        if (outwards)
        {
            // Vertical, width 800 from 0, progress 0.25: r is 100, showing x 300 to 500.
            float r = half * progress;
            if (vertical)
                outline.addRect(c - r, area.top, c + r, area.bottom, Path.Direction.CW);
            else
                outline.addRect(area.left, c - r, area.right, c + r, Path.Direction.CW);
        }
        else
        {
            // Inwards, the same r grows from both edges at once.
            float r = half * progress;
            if (vertical)
            {
                outline.addRect(area.left, area.top, area.left + r, area.bottom, Path.Direction.CW);
                outline.addRect(area.right - r, area.top, area.right, area.bottom, Path.Direction.CW);
            }
            else
            {
                outline.addRect(area.left, area.top, area.right, area.top + r, Path.Direction.CW);
                outline.addRect(area.left, area.bottom - r, area.right, area.bottom, Path.Direction.CW);
            }
        }
    }
}
