/*
 * Draws a fade between two slides. Either the new slide is drawn over the old with rising opacity,
 * or, through black, the old slide fades out to black by the midpoint and the new one fades in
 * after it.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;

/** A fade: the new slide fades in over the old one, or both through black. */
public final class FadeTransition extends SlideAnimation
{
    private final boolean throughBlack;

    public FadeTransition(SlideImageView front, SlideImageView back, long duration, Rect viewBounds, boolean throughBlack)
    {
        super(front, back, viewBounds, duration);
        this.throughBlack = throughBlack;
    }

    @Override
    protected void drawFrame(Canvas canvas, Rect area, float progress)
    {
        if (throughBlack)
        {
            canvas.drawColor(android.graphics.Color.BLACK);
            // Opacity runs from 255 at progress 0 to 0 at 0.5 and back to 255 at 1; e.g. progress
            // 0.25 gives 128.
            paint.setAlpha(Math.round(255 * Math.abs(1f - 2f * progress)));
            drawSlide(canvas, progress < 0.5f ? from : to, area);
        }
        else
        {
            drawSlide(canvas, from, area);
            paint.setAlpha(Math.round(255 * progress));
            drawSlide(canvas, to, area);
        }
        paint.setAlpha(255);
    }
}
