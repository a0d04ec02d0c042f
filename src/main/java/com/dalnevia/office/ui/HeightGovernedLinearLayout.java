/*
 * A vertical LinearLayout that caps its measured height at a maximum set from outside and tells a
 * listener about height and configuration changes. onMeasure measures normally, then measures
 * again at exactly the cap when the result is taller, and posts a new layout pass when the
 * listener allows it. The last measure specs are kept for callers through the interface getters.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A linear layout that will compute its height to satisfy a maximum parametric height.
 */
public class HeightGovernedLinearLayout extends LinearLayout implements HeightGoverned {
    protected HeightGoverned.HeightChangeListener heightChangeListener;
    /**
     * WRAP_CONTENT serves as the marker for no cap.
     */
    protected volatile int maxGovernedHeight = LayoutParams.WRAP_CONTENT;

    public HeightGovernedLinearLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public HeightGovernedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public HeightGovernedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public synchronized void setMaxGovernedHeight(int maxHeight) {
        this.maxGovernedHeight = maxHeight;
    }
    
    private int lastHeightSpec;
    private int lastWidthSpec;

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        lastWidthSpec = widthMeasureSpec;
        lastHeightSpec = heightMeasureSpec;
        int availableHeight = getMeasuredHeight();
        int schemeHeight = this.maxGovernedHeight;
        // For example, with a cap of 300 and a natural height of 420, the layout measures again at
        // exactly 300.
        if (this.maxGovernedHeight != LayoutParams.WRAP_CONTENT &&
                availableHeight > schemeHeight) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(schemeHeight, MeasureSpec.EXACTLY));
            // The relayout is posted so it runs after the current measure pass has finished.
            if (heightChangeListener != null && heightChangeListener.canRelayout())
                requestRelayout();
        }

        int computedHeight = getMeasuredHeight();
        // With an unspecified height and a ListView as first child, the measured height is
        // multiplied by the list's item count. For example, 50 with 8 items gives 400, which a cap
        // of 300 brings back to exactly 300. Below the cap, the layout measures again with the cap
        // as an upper bound.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            try {
                View innerView = getChildAt(0);
                if (innerView instanceof ListView) {
                    ListView innerList = (ListView) innerView;
                    computedHeight *= innerList.getCount();
                    if (schemeHeight != LayoutParams.WRAP_CONTENT && computedHeight > schemeHeight) {
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(schemeHeight, MeasureSpec.EXACTLY));
                        computedHeight = getMeasuredHeight();
                        if (heightChangeListener != null && heightChangeListener.canRelayout())
                            requestRelayout();
                    }
                    else
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(schemeHeight, MeasureSpec.AT_MOST));
                }
            } catch (Exception e) {
            }
        }

        // computedHeight may be the multiplied value and not what super last measured.
        setMeasuredDimension(getMeasuredWidth(), computedHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The listener hears only real height changes, not width-only ones.
        if (oldh != h && heightChangeListener != null)
            heightChangeListener.onHeightChanged(h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setChildHeightChangeListener(HeightGoverned.HeightChangeListener listener) {
        this.heightChangeListener = listener;
    }

    /**
     * Defers requestLayout to the view's message queue.
     */
    private void requestRelayout() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    public int getLastMeasureSpecWidth() {
        return lastWidthSpec;
    }

    @Override
    public int getLastMeasureSpecHeight() {
        return lastHeightSpec;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(heightChangeListener != null)
            heightChangeListener.onConfigurationChanged(newConfig);
    }
}
