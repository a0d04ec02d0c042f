/*
 * Reveals the new slide inside a circle centered on the area, whose radius grows linearly with
 * progress.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A circle: the new slide shows in a circle growing from the middle. */
public final class CircleTransition extends SlideAnimation
{

    public CircleTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, long duration)
    {
        super(front, back, viewBounds, duration);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        // Half the diagonal is the radius that reaches the corners, so at progress 1 the whole
        // area is shown.
        float r = (float) Math.hypot(area.width(), area.height()) / 2f * progress;
        outline.addCircle(area.exactCenterX(), area.exactCenterY(), r, Path.Direction.CW);
    }
}
