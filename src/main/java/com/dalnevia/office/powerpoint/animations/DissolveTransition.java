/*
 * Reveals the new slide in a 16-by-16 grid of cells, shown in a shuffled order that is fixed when
 * the transition is made. The share of cells shown follows progress.
 */
package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** A dissolve: the new slide shows in small squares in a scattered order. */
public final class DissolveTransition extends SlideAnimation
{
    private static final int N = 16;
    private final int[] order = new int[N * N];

    public DissolveTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, long duration)
    {
        super(front, back, viewBounds, duration);
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        // A Fisher–Yates shuffle seeded with the cell count, so every instance gets the same
        // order.
        java.util.Random random = new java.util.Random(order.length);
        for (int i = order.length - 1; i > 0; i--)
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
        float cw = area.width() / (float) N;
        float ch = area.height() / (float) N;
        // The number of cells shown is progress times 256, rounded; e.g. progress 0.5 shows the
        // first 128 cells of the order.
        for (int i = 0; i < Math.round(N * N * progress); i++)
        {
            int cell = order[i];
            float x = area.left + (cell % N) * cw;
            float y = area.top + (cell / N) * ch;
            outline.addRect(x, y, x + cw, y + ch, Path.Direction.CW);
        }
    }
}
