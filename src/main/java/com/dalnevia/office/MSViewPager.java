/*
 * ViewPager whose paging can be switched off with setSwipeable. While it is off, both touch
 * handlers return false, so touches reach other views. Any exception from ViewPager's own touch
 * handling is caught and treated as an unhandled event.
 */
package com.dalnevia.office;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MSViewPager extends ViewPager {
    /**
     * Starts true, so the pager behaves as a plain ViewPager until it is disabled.
     */
    private boolean swipeEnabled = true;

    public MSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MSViewPager(Context context) {
        super(context);
    }

    public void setSwipeable(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result;
        if(swipeEnabled) {
            try {
                result = super.onInterceptTouchEvent(event);
            } catch (Throwable tr) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        if(swipeEnabled) {
            try {
                result = super.onTouchEvent(event);
            } catch (Throwable tr) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}
