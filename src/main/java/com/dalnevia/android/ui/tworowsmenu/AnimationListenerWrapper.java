package com.dalnevia.android.ui.tworowsmenu;

import android.view.animation.Animation;

/**
 * Passes an animation's events on to another listener (which may be null); subclasses add their
 * own work around them.
 */
public class AnimationListenerWrapper implements Animation.AnimationListener
{
    private final Animation.AnimationListener listener;
    private boolean cancelled;

    public AnimationListenerWrapper(Animation.AnimationListener listener)
    {
        this.listener = listener;
    }

    /** From now on the animation's events are dropped. */
    public final void cancel()
    {
        cancelled = true;
    }

    public final boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        if (listener != null && !cancelled)
            listener.onAnimationStart(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (listener != null && !cancelled)
            listener.onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        if (listener != null && !cancelled)
            listener.onAnimationRepeat(animation);
    }
}
