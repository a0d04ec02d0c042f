/*
 * RecyclerView for a folder listing that stops a fling once nested scrolling no longer moves the
 * content vertically, and keeps a grid's measured width a whole multiple of its span count. The
 * counter below is reset by any vertical movement, so only consecutive idle passes count.
 */
package com.dalnevia.libfilemng.fragment.base;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.dalnevia.android.ui.CustomRecyclerView;

public class DirView extends CustomRecyclerView {
    /**
     * Consecutive nested scroll dispatches with no vertical movement consumed; cleared on movement
     * and after each forced stop.
     */
    private int idleScrollCount;

    public DirView(Context context) {
        super(context);
    }

    public DirView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DirView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        boolean dispatched = super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type);
        if (dyConsumed != 0) {
            this.idleScrollCount = 0;
        } else {
            ++this.idleScrollCount;
        }

        // Stop after three nested scroll passes without vertical movement
        if (this.idleScrollCount == 3) {
            this.stopScroll();
            // Cleared so the next stop again needs three idle passes in a row.
            this.idleScrollCount = 0;
        }

        return dispatched;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int mode = View.MeasureSpec.getMode(widthSpec);
        // An UNSPECIFIED size is not rounded.
        if (mode != View.MeasureSpec.UNSPECIFIED) {
            RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                // Round the width down to a multiple of the span count
                int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
                // For example a 1000 px width with 3 spans becomes 1000 / 3 * 3 = 999 px, so every
                // column gets the same 333 px.
                widthSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthSpec) / spanCount * spanCount, mode);
            }
        }

        super.onMeasure(widthSpec, heightSpec);
    }
}
