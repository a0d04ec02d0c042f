/*
 * Reveals the new slide in a cross centered on the area. One band spans the full height and
 * widens, and the other spans the full width and grows taller.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A plus: the new slide shows in a cross growing from the middle. */
public final class PlusTransition extends SlideAnimation
{

    public PlusTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, long duration)
    {
        super(front, back, viewBounds, duration);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        // The half-sizes reach half the area at progress 1, so each of the two bands then covers
        // the whole area.
        float rx = area.width() / 2f * progress;
        float ry = area.height() / 2f * progress;
        outline.addRect(area.exactCenterX() - rx, area.top, area.exactCenterX() + rx, area.bottom, Path.Direction.CW);
        outline.addRect(area.left, area.exactCenterY() - ry, area.right, area.exactCenterY() + ry, Path.Direction.CW);
    }
}
