/*
 * Turns a pointer's wheel scroll into a refresh: each generic motion event from the list is
 * checked, and a match calls startRefresh, which skips while disabled or already refreshing.
 */
package com.dalnevia.android.ui;

import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Starts pull-to-refresh when the mouse wheel scrolls up while the list is already at its top.
 */
public class SwipeRefreshScrollListener implements CustomRecyclerView.GenericEventListener {
    private final SwipeRefreshLayout swipeRefresh;

    public SwipeRefreshScrollListener(SwipeRefreshLayout swipeRefresh) {
        this.swipeRefresh = swipeRefresh;
    }

    @Override
    public void onGenericMotionEvent(RecyclerView view, MotionEvent event) {
        // Positive AXIS_VSCROLL is an upward wheel turn; canScrollVertically(-1) false means the
        // list is already at its top.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
            && event.getAction() == MotionEvent.ACTION_SCROLL
            && event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0
            && !view.canScrollVertically(-1)) {
            swipeRefresh.startRefresh();
        }
    }
}
