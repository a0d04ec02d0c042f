package com.dalnevia.android.ui.tworowsmenu;

import android.view.animation.Animation;

/**
 * Passes an animation's events on to another listener (which may be null); subclasses add their
 * own work around them.
 */
public class AnimationListenerWrapper implements Animation.AnimationListener
{
    private final Animation.AnimationListener listener;

    public AnimationListenerWrapper(Animation.AnimationListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        if (listener != null)
            listener.onAnimationStart(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (listener != null)
            listener.onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        if (listener != null)
            listener.onAnimationRepeat(animation);
    }
}
