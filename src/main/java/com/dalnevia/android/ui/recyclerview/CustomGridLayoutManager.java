/*
 * Grid layout manager that keeps the span count at 1 or more and passes Tab and Shift state to a
 * TabFocusSearch, which on each focus search may send focus out of the grid to the listener's
 * first or last focus view.
 */
package com.dalnevia.android.ui.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

/**
 * Grid counterpart of CustomLinearLayoutManager.
 */
public class CustomGridLayoutManager extends GridLayoutManager implements KeyboardAwareLayoutManager {
    private final TabFocusSearch tabFocus;

    public CustomGridLayoutManager(Context context, int spanCount, KeyboardNavigation.Listener listener) {
        // GridLayoutManager rejects span counts below 1, so 0 or a negative count becomes one
        // column.
        super(context, spanCount < 1 ? 1 : spanCount);
        tabFocus = new TabFocusSearch(listener);
    }

    @Override
    public void setTabPressed(boolean pressed) {
        tabFocus.setTabPressed(pressed);
    }

    @Override
    public void setShiftPressed(boolean pressed) {
        tabFocus.setShiftPressed(pressed);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        return tabFocus.onInterceptFocusSearch(this, focused);
    }
}
