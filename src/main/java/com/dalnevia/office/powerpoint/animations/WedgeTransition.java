/*
 * Reveals the new slide in a pie wedge from the centre, opening from the top to both sides.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A wedge: the new slide shows in a widening wedge from the top of the middle. */
public final class WedgeTransition extends SlideAnimation
{

    public WedgeTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, long duration)
    {
        super(front, back, viewBounds, duration);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        // A radius of the diagonal puts every corner inside the circle.
        float r = (float) Math.hypot(area.width(), area.height());
        RectF oval = new RectF(area.exactCenterX() - r, area.exactCenterY() - r, area.exactCenterX() + r, area.exactCenterY() + r);
        outline.moveTo(area.exactCenterX(), area.exactCenterY());
        // Progress 0.5 starts at -180° and sweeps 180° clockwise through the top, showing the top
        // half.
        outline.arcTo(oval, -90f - 180f * progress, 360f * progress);
        outline.close();
    }
}
