package com.dalnevia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Support SwipeRefreshLayout that can also start a refresh itself, as if pulled.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {
    private OnRefreshListener refreshListener;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        this.refreshListener = listener;
    }

    /**
     * Shows the spinner and runs the refresh listener, unless disabled or already refreshing.
     */
    public void startRefresh() {
        if (!isEnabled() || isRefreshing()) {
            return;
        }
        setRefreshing(true);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }
}
