package com.dalnevia.android.ui.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Vertical list that hands focus to the listener's first or last focus view when Tab leaves the
 * list at either end.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager implements KeyboardAwareLayoutManager {
    private final KeyboardNavigation.Listener listener;
    private boolean tabPressed;
    private boolean shiftPressed;

    public CustomLinearLayoutManager(Context context, KeyboardNavigation.Listener listener) {
        super(context);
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

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        return focusOnTab(this, listener, tabPressed, shiftPressed, focused, direction);
    }

    static View focusOnTab(RecyclerView.LayoutManager lm, KeyboardNavigation.Listener listener, boolean tab, boolean shift, View focused, int direction) {
        if (!tab || listener == null || lm.getChildCount() == 0) {
            return null;
        }
        View first = lm.getChildAt(0);
        View last = lm.getChildAt(lm.getChildCount() - 1);
        if (shift && focused == first) {
            return listener.getFirstFocusView();
        }
        if (!shift && focused == last) {
            return listener.getLastFocusView();
        }
        return null;
    }
}
