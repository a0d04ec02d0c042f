package com.dalnevia.android.ui.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

/**
 * Vertical list that hands focus to the listener's first or last focus view when Tab leaves the
 * list at either end.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager implements KeyboardAwareLayoutManager {
    private final TabFocusSearch tabFocus;

    public CustomLinearLayoutManager(Context context, KeyboardNavigation.Listener listener) {
        super(context);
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
