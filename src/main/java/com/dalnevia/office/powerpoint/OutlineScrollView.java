/*
 * Vertical scroll view that drives a fast-scroll thumb. Touches go to the scroller first, scroll
 * and size changes are forwarded to it, and it is painted over the content after each draw. The
 * view also implements ScrollContainer, which can move it through setScrollPosition. The compute
 * methods only make the base class's protected values public.
 */
package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.dalnevia.android.ui.FastScrollerV2;
import com.dalnevia.android.ui.ScrollContainer;
import com.dalnevia.android.ui.VersionCompatibilityUtils;

public class OutlineScrollView extends ScrollView implements ScrollContainer 
{
    private FastScrollerV2 scroller;

    public OutlineScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initScroller();
    }

    public OutlineScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initScroller();
    }

    public OutlineScrollView(Context context)
    {
        super(context);
        initScroller();
    }

    /**
     * Every constructor calls this, so the scroller exists before any touch, scroll, size or draw
     * callback uses it.
     */
    private void initScroller()
    {
        scroller = new FastScrollerV2(getContext(), this, FastScrollerV2.Type.Vertical, R.drawable.pp_fastscroll_vertical_thumb, R.drawable.pp_fastscroll_vertical_thumb_pressed);
        scroller.scaleFactor = 1;
        if (VersionCompatibilityUtils.hasNewApi()) {
            scroller.newApiEnabled = true;
        }
    }

    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // A touch the scroller consumes never reaches the scroll view or its children.
        return scroller.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public final void setScrollPosition(int x, int y)
    {
        scrollTo(x, y);
    }

    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    public int getVerticalScrollbarPosition() {
        return getScrollY();
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical offset, and it is passed with the visible height and the full
        // content height.
        scroller.onScroll(t, getHeight(), computeVerticalScrollRange());
    }

    protected void onSizeChanged(int w, int h, int ow, int oh)
    {
        super.onSizeChanged(w, h, ow, oh);
        scroller.onSizeChanged(w, h);
    }

    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // The current matrix is saved and put back afterwards, so any drawing that follows keeps
        // the scroll translation.
        Matrix m = canvas.getMatrix();
        // Draw the scroller in view coordinates, unaffected by the scroll translation
        canvas.setMatrix(new Matrix());
        scroller.draw(canvas);
        canvas.setMatrix(m);
    }
}
