/*
 * Reveals the new slide in eight bands that fill from alternate sides. Even-indexed bands grow
 * from the start edge and odd ones from the opposite edge, so at progress 1 every band spans the
 * area.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A comb: the new slide comes in bands from both sides at once (0 across, 1 down). */
public final class CombTransition extends SlideAnimation
{

    public CombTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, byte direction, long duration)
    {
        super(front, back, viewBounds, duration, direction);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        int teeth = 8;
        for (int i = 0; i < teeth; i++)
        {
            boolean fromStart = i % 2 == 0;
            // An even direction stacks the bands down the height and fills them across the width;
            // an odd one lays them across the width and fills them down the height. At progress
            // 0.25 on a 400-wide area, each band is filled 100 wide.
            if ((direction & 1) == 0)
            {
                float b = area.height() / (float) teeth;
                float w = area.width() * progress;
                outline.addRect(fromStart ? area.left : area.right - w, area.top + i * b, fromStart ? area.left + w : area.right,
                        area.top + (i + 1) * b, Path.Direction.CW);
            }
            else
            {
                float b = area.width() / (float) teeth;
                float h = area.height() * progress;
                outline.addRect(area.left + i * b, fromStart ? area.top : area.bottom - h, area.left + (i + 1) * b,
                        fromStart ? area.top + h : area.bottom, Path.Direction.CW);
            }
        }
    }
}
