package com.dalnevia.android.ui.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

/**
 * Grid counterpart of CustomLinearLayoutManager.
 */
public class CustomGridLayoutManager extends GridLayoutManager implements KeyboardAwareLayoutManager {
    private final KeyboardNavigation.Listener listener;
    private boolean tabPressed;
    private boolean shiftPressed;

    public CustomGridLayoutManager(Context context, int spanCount, KeyboardNavigation.Listener listener) {
        super(context, spanCount < 1 ? 1 : spanCount);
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
        return CustomLinearLayoutManager.focusOnTab(this, listener, tabPressed, shiftPressed, focused, direction);
    }
}
