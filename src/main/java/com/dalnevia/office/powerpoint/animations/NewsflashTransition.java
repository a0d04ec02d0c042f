/*
 * Draws the new slide over the old one, turning it around the area's center while it grows from
 * nothing to full size.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;

/** A newsflash: the new slide spins in from the middle, growing. */
public final class NewsflashTransition extends SlideAnimation
{
    public NewsflashTransition(SlideImageView front, SlideImageView back, long duration, Rect viewBounds)
    {
        super(front, back, viewBounds, duration);
    }

    @Override
    protected void drawFrame(Canvas canvas, Rect area, float progress)
    {
        drawSlide(canvas, from, area);
        int save = canvas.save();
        // Two full turns over the transition; at progress 0.5 the slide has turned 360 degrees and
        // is at half size.
        canvas.rotate(720f * progress, area.exactCenterX(), area.exactCenterY());
        canvas.scale(progress, progress, area.exactCenterX(), area.exactCenterY());
        drawSlide(canvas, to, area);
        canvas.restoreToCount(save);
    }
}
