package com.dalnevia.office.powerpoint.animations;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** Strips: the new slide shows behind an edge moving from one corner to the other (directions 4..7). */
public final class StripsTransition extends SlideAnimation
{

    public StripsTransition(SlideImageView front, SlideImageView back, Rect viewBounds, RectF slideBounds, byte direction, long duration)
    {
        super(front, back, viewBounds, duration, direction);
    }

    @Override
    protected void outline(Path outline, Rect area, float progress)
    {
        int d = direction < 4 ? 4 : direction & 7;
        float w = area.width();
        float h = area.height();
        // the edge runs across the diagonal: at progress 1 the triangle covers the whole area
        float reach = 2f * progress;
        float fx = DX[d] > 0 ? area.left : area.right;
        float fy = DY[d] > 0 ? area.top : area.bottom;
        outline.moveTo(fx, fy);
        outline.lineTo(fx + DX[d] * w * reach, fy);
        outline.lineTo(fx, fy + DY[d] * h * reach);
        outline.close();
    }
}
