package com.dalnevia.office.powerpoint.animations;

import android.graphics.Canvas;
import android.graphics.Rect;

/** A cut: the new slide at once, or (through black) after a moment of black. */
public final class CutTransition extends SlideAnimation
{
    private final boolean throughBlack;

    public CutTransition(SlideImageView front, SlideImageView back, Rect viewBounds, boolean throughBlack, long duration)
    {
        super(front, back, viewBounds, throughBlack ? duration : 1);
        this.throughBlack = throughBlack;
    }

    @Override
    protected void drawFrame(Canvas canvas, Rect area, float progress)
    {
        if (throughBlack && progress < 1f)
            canvas.drawColor(android.graphics.Color.BLACK);
        else
            drawSlide(canvas, to, area);
    }
}
