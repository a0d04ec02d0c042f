package com.dalnevia.android.ui.tworowsmenu;

import android.view.animation.Animation;

/**
 * The animation of the items row to a state (1 shown, 2 hidden, 0 none): when it ends, the state
 * listener hears the state, after the wrapped listener.
 */
final class RowAnimation extends AnimationListenerWrapper
{
    /** Hears the state the rows reached. */
    interface RowStateListener
    {
        void onStateChanged(int state);
    }

    private final int state;
    private final RowStateListener stateListener;

    RowAnimation(Animation.AnimationListener listener, int state, RowStateListener stateListener)
    {
        super(listener);
        this.state = state;
        this.stateListener = stateListener;
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (isCancelled())
            return;
        super.onAnimationEnd(animation);
        if (stateListener != null)
            stateListener.onStateChanged(state);
    }
}
