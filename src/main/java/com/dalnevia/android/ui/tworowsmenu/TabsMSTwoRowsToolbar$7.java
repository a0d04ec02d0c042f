package com.dalnevia.android.ui.tworowsmenu;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;


final class TabsMSTwoRowsToolbar$7 implements Runnable {
    final TabsMSTwoRowsToolbar toolbar;

    TabsMSTwoRowsToolbar$7(TabsMSTwoRowsToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public final void run() {
        // Rebuilds the toolbar from the helper's menu and state, then updates it.
        ToolbarMenu toolbarMenu = this.toolbar.getTwoRowMenuHelper().menu;
        TabsMSTwoRowsToolbar.access$6500(this.toolbar, toolbarMenu, this.toolbar.getTwoRowMenuHelper().state);
        this.toolbar.update();
        // An animationId of 0 means no animation is played.
        if (this.toolbar.animationId != 0) {
            Animation animation = AnimationUtils.loadAnimation(this.toolbar.getContext(), this.toolbar.animationId);
            this.toolbar.startAnimation(animation);
        }
    }
}
