/*
 * Draws a zoom: one slide fills the area while the other, drawn over it, is scaled about the
 * centre.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/** A zoom: the new slide grows from the middle (0, in) or the old one shrinks into it (1, out). */
public final class ZoomTransition extends SlideAnimation
{
    private final boolean in;

    public ZoomTransition(SlideImageView front, SlideImageView back, Rect viewBounds, byte direction, long duration)
    {
        super(front, back, viewBounds, duration);
        // Any direction but 0 zooms out; the base class keeps direction 0 here.
        this.in = direction == 0;
    }

    @Override
    protected void drawFrame(Canvas canvas, Rect area, float progress)
    {
        // Progress 0.25 gives a quarter-size new slide when zooming in, and a three-quarter-size
        // old slide when zooming out.
        float scale = in ? progress : 1f - progress;
        RectF place = new RectF(area.exactCenterX() - area.width() * scale / 2, area.exactCenterY() - area.height() * scale / 2,
                area.exactCenterX() + area.width() * scale / 2, area.exactCenterY() + area.height() * scale / 2);
        drawSlide(canvas, in ? from : to, area);
        drawSlide(canvas, in ? to : from, place);
    }
}
