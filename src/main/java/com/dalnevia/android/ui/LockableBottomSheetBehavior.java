/*
 * A BottomSheetBehavior that ignores touches and nested scrolls while locked is true, and passes
 * its sheet callbacks on to the stateCallback field. Both constructors install one forwarding
 * callback, which reads stateCallback at each event, so the field can be set or replaced at any
 * time and a null value just drops the events.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bottom sheet that can be locked (it then takes no drags) and that tells its stateCallback of
 * its state changes.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    public boolean locked;
    public BottomSheetCallback stateCallback;

    public LockableBottomSheetBehavior() {
        init();
    }

    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // To listen to the sheet, assign stateCallback; this forwarder passes on each state change
        // and slide.
        setBottomSheetCallback(new BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (stateCallback != null)
                    stateCallback.onStateChanged(bottomSheet, newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (stateCallback != null)
                    stateCallback.onSlide(bottomSheet, slideOffset);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // While locked, the sheet neither intercepts nor handles touches, so drags do not move it.
        // setState is not overridden, so code can still change the sheet's state.
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return !locked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, V child, View directTargetChild, View target, int axes) {
        // Returning false while locked keeps nested scrolling of content inside the sheet from
        // dragging the sheet.
        return !locked && super.onStartNestedScroll(parent, child, directTargetChild, target, axes);
    }
}
