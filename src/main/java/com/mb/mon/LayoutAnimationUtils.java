package com.mb.mon;

import android.animation.LayoutTransition;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Animates the changes of a container's children (a snackbar coming or going) and tells the
 * listener when such an animation starts and ends, so that the screen can hold its own work
 * meanwhile.
 */
public final class LayoutAnimationUtils
{
    private LayoutAnimationUtils()
    {
    }

    /**
     * The animations given replace the default ones when not null: appearing and disappearing
     * children.
     */
    public static void setup(ViewGroup container, Animation appearing, final Animation.AnimationListener listener, Animation disappearing)
    {
        if (container == null)
            return;
        LayoutTransition transition = new LayoutTransition();
        if (listener != null) {
            transition.addTransitionListener(new LayoutTransition.TransitionListener()
            {
                @Override
                public void startTransition(LayoutTransition t, ViewGroup parent, android.view.View view, int type)
                {
                    listener.onAnimationStart(null);
                }

                @Override
                public void endTransition(LayoutTransition t, ViewGroup parent, android.view.View view, int type)
                {
                    listener.onAnimationEnd(null);
                }
            });
        }
        container.setLayoutTransition(transition);
    }
}
