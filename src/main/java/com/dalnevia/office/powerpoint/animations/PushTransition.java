/*
 * Draws a push: both slides move in the direction together, the new one entering from the opposite
 * side.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/** A push: the new slide pushes the old one out in the direction. */
public final class PushTransition extends SlideAnimation
{

    public PushTransition(SlideImageView front, SlideImageView back, Rect viewBounds, byte direction, long duration)
    {
        super(front, back, viewBounds, duration, direction & 7);
    }

    @Override
    protected void drawFrame(Canvas canvas, Rect area, float progress)
    {
        float w = area.width() * DX[direction];
        float h = area.height() * DY[direction];
        RectF old = new RectF(area);
        old.offset(w * progress, h * progress);
        drawSlide(canvas, from, old);
        RectF place = new RectF(area);
        // The new slide trails the old by one full size and lands in place at progress 1;
        // direction 0, width 800, progress 0.25 puts it at x 600.
        place.offset(-w * (1f - progress), -h * (1f - progress));
        drawSlide(canvas, to, place);
    }
}
