/*
 * Reveals the new slide in equal pie sectors round the centre, one per spoke, each widening
 * clockwise from its own starting angle.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A wheel: the new slide shows behind spokes turning round the middle (the direction is their number). */
public final class WheelTransition extends SlideAnimation
{

    public WheelTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, byte direction, long duration)
    {
        super(front, back, viewBounds, duration, direction);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        // Zero or negative directions still give one spoke.
        int spokes = Math.max(1, direction);
        // The diagonal radius reaches every corner.
        float r = (float) Math.hypot(area.width(), area.height());
        RectF oval = new RectF(area.exactCenterX() - r, area.exactCenterY() - r, area.exactCenterX() + r, area.exactCenterY() + r);
        float sweep = 360f / spokes * progress;
        for (int i = 0; i < spokes; i++)
        {
            outline.moveTo(area.exactCenterX(), area.exactCenterY());
            // Four spokes at progress 0.5: sectors start at top, right, bottom and left, each 45°
            // wide.
            outline.arcTo(oval, -90f + i * 360f / spokes, sweep);
            outline.close();
        }
    }
}
