/*
 * An animation that hides a height change behind a fade. The alpha, |1 - 2t|, falls from 1 to 0 at
 * the midpoint and rises back to 1. At the midpoint the view takes its new layout height and the
 * sibling is laid out again. animate reports onScrollStarted before the animation begins, and the
 * switch reports onScrollFinished.
 */
package com.dalnevia.android.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's height from one value to another behind a fade: the view fades out, takes the
 * new height, and fades in; the scroll listener hears the change as a scroll.
 */
public final class FadeAnimator extends Animation
{
    private final View view;
    private final int to;
    private final View sibling;
    private final ListenerRegistry.StateListener listener;
    private boolean resized;

    private FadeAnimator(View view, int to, View sibling, ListenerRegistry.StateListener listener)
    {
        this.view = view;
        this.to = to;
        this.sibling = sibling;
        this.listener = listener;
    }

    public static void animate(View view, int from, int to, int duration, View sibling,
                               Animation.AnimationListener animationListener, ListenerRegistry.StateListener listener)
    {
        FadeAnimator animation = new FadeAnimator(view, to, sibling, listener);
        animation.setDuration(duration);
        animation.setAnimationListener(animationListener);
        if (listener != null)
            listener.onScrollStarted();
        view.startAnimation(animation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // For example, t = 0.25 gives alpha 0.5, t = 0.5 gives 0 and t = 1 gives 1.
        t.setAlpha(Math.abs(1f - 2f * interpolatedTime));
        // resized limits the resize to one frame: the first frame at or past halfway, when the
        // view is at or near full transparency.
        if (!resized && interpolatedTime >= 0.5f) {
            resized = true;
            view.getLayoutParams().height = to;
            view.requestLayout();
            if (sibling != null)
                sibling.requestLayout();
            if (listener != null)
                listener.onScrollFinished();
        }
    }
}
