/*
 * Draws a pull: the new slide lies still while the old one, drawn over it, slides off in the
 * direction.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/** A pull: the old slide moves away in the direction and uncovers the new one. */
public final class PullTransition extends SlideAnimation
{

    public PullTransition(SlideImageView front, SlideImageView back, Rect viewBounds, byte direction, long duration)
    {
        // Masking with 7 keeps the direction within the eight DX/DY entries.
        super(front, back, viewBounds, duration, direction & 7);
    }

    @Override
    protected void drawFrame(Canvas canvas, Rect area, float progress)
    {
        float w = area.width() * DX[direction];
        float h = area.height() * DY[direction];
        drawSlide(canvas, to, area);
        RectF old = new RectF(area);
        // Width 800, direction 0, progress 0.5: the old slide shifts 400 left.
        old.offset(w * progress, h * progress);
        drawSlide(canvas, from, old);
    }
}
