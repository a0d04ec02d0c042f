/*
 * Reveals the new slide through an eight-by-eight grid of squares. Each square grows across its
 * width when the direction is even and down its height when odd, and alternate squares run at
 * different times so the grid opens as a checkerboard.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A checkerboard: the new slide shows in squares that open across (0) or down (1). */
public final class CheckerTransition extends SlideAnimation
{

    public CheckerTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, byte direction, long duration)
    {
        super(front, back, viewBounds, duration, direction);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        int n = 8;
        float cw = area.width() / (float) n;
        float ch = area.height() / (float) n;
        // Each square runs at double speed. Squares whose row plus column is even open from
        // progress 0 to 0.5, the others from 0.25 to 0.75, so all are fully open by 0.75.
        for (int row = 0; row < n; row++)
        {
            for (int col = 0; col < n; col++)
            {
                // every other square starts half a square later
                float p = Math.max(0f, Math.min(1f, progress * 2f - ((row + col) % 2) * 0.5f));
                if ((direction & 1) == 0)
                    outline.addRect(area.left + col * cw, area.top + row * ch, area.left + col * cw + cw * p, area.top + (row + 1) * ch, Path.Direction.CW);
                else
                    outline.addRect(area.left + col * cw, area.top + row * ch, area.left + (col + 1) * cw, area.top + row * ch + ch * p, Path.Direction.CW);
            }
        }
    }
}
