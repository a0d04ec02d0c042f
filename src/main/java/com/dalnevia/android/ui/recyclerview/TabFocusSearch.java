package com.dalnevia.android.ui.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The Tab and Shift state of a list's layout manager: when Tab leaves the list at either end,
 * focus goes to the listener's first or last focus view.
 */
final class TabFocusSearch implements KeyboardAwareLayoutManager {
    private final KeyboardNavigation.Listener listener;
    private boolean tabPressed;
    private boolean shiftPressed;

    TabFocusSearch(KeyboardNavigation.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setTabPressed(boolean pressed) {
        tabPressed = pressed;
    }

    @Override
    public void setShiftPressed(boolean pressed) {
        shiftPressed = pressed;
    }

    /**
     * The view focus goes to from focused, or null to let the layout manager search as usual.
     */
    View onInterceptFocusSearch(RecyclerView.LayoutManager lm, View focused) {
        if (!tabPressed || listener == null || lm.getChildCount() == 0) {
            return null;
        }
        View first = lm.getChildAt(0);
        View last = lm.getChildAt(lm.getChildCount() - 1);
        if (shiftPressed && focused == first) {
            return listener.getFirstFocusView();
        }
        if (!shiftPressed && focused == last) {
            return listener.getLastFocusView();
        }
        return null;
    }
}
