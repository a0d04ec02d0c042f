/*
 * Reveals the new slide in 40 equal bars, shuffled once at construction, with the first round(40 ×
 * progress) bars of the shuffled order showing each frame; the low direction bit picks horizontal
 * or vertical bars.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** Random bars: the new slide shows in thin bars in a scattered order (0 across, 1 down). */
public final class RandomBarTransition extends SlideAnimation
{
    private static final int BARS = 40;
    private final int[] order = new int[BARS];

    public RandomBarTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, byte direction, long duration)
    {
        super(front, back, viewBounds, duration, direction);
        for (int i = 0; i < BARS; i++)
            order[i] = i;
        // Seeding with the duration gives the same bar order every time for the same duration; the
        // loop below is a Fisher-Yates shuffle.
        java.util.Random random = new java.util.Random(duration);
        for (int i = BARS - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        // Progress 0.5 shows 20 bars; the count only grows, so a bar once shown stays shown.
        for (int i = 0; i < Math.round(BARS * progress); i++)
        {
            int bar = order[i];
            if ((direction & 1) == 0)
            {
                float b = area.height() / (float) BARS;
                outline.addRect(area.left, area.top + bar * b, area.right, area.top + (bar + 1) * b, Path.Direction.CW);
            }
            else
            {
                float b = area.width() / (float) BARS;
                outline.addRect(area.left + bar * b, area.top, area.left + (bar + 1) * b, area.bottom, Path.Direction.CW);
            }
        }
    }
}
