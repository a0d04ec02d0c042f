package com.mb.mon;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.dalnevia.android.ui.fab.FabMenuController;

/**
 * Joins the bottom bar and the FAB to the screen's coordinator layout, so that a snackbar shown
 * there lifts the FAB (FAB margins follow the bar's height).
 */
public final class ItemsListenerHolder {

    private ItemsListenerHolder() {
    }

    public static void attach(CoordinatorLayout layout, View bottomBar, View banner, FabMenuController fab) {
        if (layout == null || bottomBar == null || fab == null || !fab.isAttached)
            return;
        bottomBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop)
                    fab.refresh();
            }
        });
    }
}
