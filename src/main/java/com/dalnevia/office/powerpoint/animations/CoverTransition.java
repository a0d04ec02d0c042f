/*
 * Slides the new slide over the old one, which stays in place, along one of eight directions.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/** A cover: the new slide moves in over the old one in the direction. */
public final class CoverTransition extends SlideAnimation
{

    public CoverTransition(SlideImageView front, SlideImageView back, Rect viewBounds, byte direction, long duration)
    {
        // The direction is masked to 0..7 so it can index DX and DY. The new slide starts shifted
        // by minus the area's size times those factors and reaches the area at progress 1.
        super(front, back, viewBounds, duration, direction & 7);
    }

    @Override
    protected void drawFrame(Canvas canvas, Rect area, float progress)
    {
        float w = area.width() * DX[direction];
        float h = area.height() * DY[direction];
        drawSlide(canvas, from, area);
        RectF place = new RectF(area);
        place.offset(-w * (1f - progress), -h * (1f - progress));
        drawSlide(canvas, to, place);
    }
}
