package com.dalnevia.android.ui.tworowsmenu;

import android.view.animation.Animation;

/** The rows were hidden to switch tabs: the spinner's item at the position is selected, rows closed. */
final class RowSelectionListener extends AnimationListenerWrapper
{
    private final SpinnerMSTwoRowsToolbar toolbar;
    private final int position;

    RowSelectionListener(Animation.AnimationListener listener, SpinnerMSTwoRowsToolbar toolbar, int position)
    {
        super(listener);
        this.toolbar = toolbar;
        this.position = position;
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        toolbar.selectItemPosition(position, false, false);
        super.onAnimationEnd(animation);
    }
}
