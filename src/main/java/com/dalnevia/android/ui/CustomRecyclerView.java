package com.dalnevia.android.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView that also reports generic motion events (mouse wheel, trackpad scroll) to a
 * listener, e.g. to start pull-to-refresh by scrolling up at the top.
 */
public class CustomRecyclerView extends RecyclerView {
    public interface GenericEventListener {
        void onGenericMotionEvent(RecyclerView view, MotionEvent event);
    }

    private GenericEventListener genericEventListener;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGenericEventNestedScrollListener(GenericEventListener listener) {
        this.genericEventListener = listener;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (genericEventListener != null) {
            genericEventListener.onGenericMotionEvent(this, event);
        }
        return super.onGenericMotionEvent(event);
    }
}
