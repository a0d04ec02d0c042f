/*
 * Builds the outline that reveals the new slide in a blinds transition: the area is cut into six
 * equal bands, and each grows from its leading edge by the same fraction of progress.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** Blinds: the new slide shows in six bands that open together (0 vertical bands, 1 horizontal). */
public final class BlindsTransition extends SlideAnimation
{

    public BlindsTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, byte direction, long duration)
    {
        super(front, back, viewBounds, duration, direction);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        int bands = 6;
        for (int i = 0; i < bands; i++)
        {
            // An even direction splits the width into vertical bands; an odd one splits the
            // height. At progress 0.5 on a 600-pixel-wide area, each 100-pixel band shows 50
            // pixels.
            if ((direction & 1) == 0)
            {
                float band = area.width() / (float) bands;
                outline.addRect(area.left + i * band, area.top, area.left + i * band + band * progress, area.bottom, Path.Direction.CW);
            }
            else
            {
                float band = area.height() / (float) bands;
                outline.addRect(area.left, area.top + i * band, area.right, area.top + i * band + band * progress, Path.Direction.CW);
            }
        }
    }
}
