package com.dalnevia.android.ui.tworowsmenu;

import android.view.animation.Animation;

/** Once the rows were shown or hidden, the toolbar's tabs and items show their state again. */
final class CloseAnimationListener implements Animation.AnimationListener
{
    private final MenuToolbar toolbar;

    CloseAnimationListener(MenuToolbar toolbar)
    {
        this.toolbar = toolbar;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        toolbar.updateMenuState();
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
