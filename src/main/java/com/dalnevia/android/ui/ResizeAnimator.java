package com.dalnevia.android.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from one value to another (the toolbar container opening or closing);
 * the sibling below it is laid out again with it.
 */
public final class ResizeAnimator extends Animation
{
    private final View view;
    private final int from;
    private final int to;
    private final View sibling;

    private ResizeAnimator(View view, int from, int to, View sibling)
    {
        this.view = view;
        this.from = from;
        this.to = to;
        this.sibling = sibling;
    }

    public static void animate(View view, int from, int to, int duration, View sibling, Animation.AnimationListener listener)
    {
        ResizeAnimator animation = new ResizeAnimator(view, from, to, sibling);
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        view.getLayoutParams().height = from + Math.round((to - from) * interpolatedTime);
        view.requestLayout();
        if (sibling != null)
            sibling.requestLayout();
    }
}
