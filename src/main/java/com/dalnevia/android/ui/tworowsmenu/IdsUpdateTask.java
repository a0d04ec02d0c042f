package com.dalnevia.android.ui.tworowsmenu;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;


final class IdsUpdateTask implements Runnable {
    final TabsMSTwoRowsToolbar toolbar;

    IdsUpdateTask(TabsMSTwoRowsToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public final void run() {
        // The rows exist: the tabs show the state they were built with, then their items' state.
        ToolbarMenu toolbarMenu = this.toolbar.getTwoRowMenuHelper().menu;
        this.toolbar.showMenu(toolbarMenu, this.toolbar.getTwoRowMenuHelper().state);
        this.toolbar.updateMenuState();
        // An animationId of 0 means no animation is played.
        if (this.toolbar.animationId != 0) {
            Animation animation = AnimationUtils.loadAnimation(this.toolbar.getContext(), this.toolbar.animationId);
            this.toolbar.startAnimation(animation);
        }
    }
}
