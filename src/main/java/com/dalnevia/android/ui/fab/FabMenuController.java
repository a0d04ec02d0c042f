package com.dalnevia.android.ui.fab;

import android.app.Activity;
import android.view.View;

/**
 * The browser's floating action button. It is "attached" once its view is found in the layout;
 * hide and show change its visibility.
 */
public class FabMenuController {
    public final View fabView;
    public final boolean isAttached;
    private boolean expanded;

    public FabMenuController(Activity activity, View fabView) {
        this.fabView = fabView;
        this.isAttached = fabView != null;
    }

    /**
     * Collapses an expanded FAB menu; returns false when it was not expanded.
     */
    public boolean collapse(boolean immediately) {
        if (!expanded)
            return false;
        expanded = false;
        return true;
    }

    public void show() {
        if (isAttached)
            fabView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        collapse(true);
        if (isAttached)
            fabView.setVisibility(View.GONE);
    }

    /**
     * Lays the button out again after its margins changed.
     */
    public void refresh() {
        if (isAttached)
            fabView.requestLayout();
    }
}
