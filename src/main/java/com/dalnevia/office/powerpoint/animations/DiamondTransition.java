/*
 * Reveals the new slide inside a diamond centered on the area, whose half-diagonals grow linearly
 * with progress.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A diamond: the new slide shows in a diamond growing from the middle. */
public final class DiamondTransition extends SlideAnimation
{

    public DiamondTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, long duration)
    {
        super(front, back, viewBounds, duration);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        // The half-diagonals reach the full width and height at progress 1. At that size the
        // diamond's sides pass exactly through the area's corners, so nothing stays hidden.
        float rx = area.width() * progress;
        float ry = area.height() * progress;
        outline.moveTo(area.exactCenterX(), area.exactCenterY() - ry);
        outline.lineTo(area.exactCenterX() + rx, area.exactCenterY());
        outline.lineTo(area.exactCenterX(), area.exactCenterY() + ry);
        outline.lineTo(area.exactCenterX() - rx, area.exactCenterY());
        outline.close();
    }
}
