package com.dalnevia.android.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the views of the two-row frame between two sets of slot offsets: view i spans from
 * offset i to offset i + 1. The current offsets are updated in place as the animation runs, and
 * the views are laid out at them.
 */
public class OffsetAnimation extends Animation
{
    /** Adjusts the interpolated offsets (e.g. keeps the status bar stripe in place). */
    public interface OffsetCalculator
    {
        void computeOffsets(int[] offsets, int[] contentAreaSlotOffsets);
    }

    public OffsetCalculator offsetCalculator;

    private final View[] views;
    private final int[] current;
    private final int[] target;
    private final int[] contentAreaSlotOffsets;
    private final int width;
    private int[] start;

    public OffsetAnimation(View[] views, int[] current, int[] target, int[] contentAreaSlotOffsets, int width,
                           ListenerRegistry.StateListener listener)
    {
        this.views = views;
        this.current = current;
        this.target = target;
        this.contentAreaSlotOffsets = contentAreaSlotOffsets;
        this.width = width;
    }

    /** Takes the current offsets as the start. */
    public final void prepare()
    {
        start = current.clone();
    }

    public final void applyEndState()
    {
        if (start == null)
            prepare();
        applyTransformation(1f, null);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t)
    {
        if (start == null)
            prepare();
        for (int i = 0; i < current.length; i++)
            current[i] = start[i] + Math.round((target[i] - start[i]) * interpolatedTime);
        if (offsetCalculator != null)
            offsetCalculator.computeOffsets(current, contentAreaSlotOffsets);
        for (int i = 0; i + 1 < current.length; i++) {
            View view = views[i];
            if (view == null || view.getVisibility() == View.GONE)
                continue;
            int top = Math.min(current[i], current[i + 1]);
            int bottom = Math.max(current[i], current[i + 1]);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
            view.layout(0, top, width, bottom);
        }
    }
}
