/*
 * A CoordinatorLayout whose first child, an AppBarLayout, can be expanded or collapsed with
 * animation by an optional toggle button. A click expands the bar when the button becomes checked
 * and collapses it otherwise. An offset listener writes the bar's state back into the button as it
 * scrolls, so the two stay in step. setHiderButton casts child 0, so it needs the children to be
 * present.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

public class CoordinatorShowHideLayout extends CoordinatorLayout {
    int touchSlop = 0;
    private int childHeight = 0;

    public CoordinatorShowHideLayout(Context context) {
        super(context);
        init();
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private CompoundButton hiderButton;
    private View.OnClickListener hiderClickListener;

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        hiderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CompoundButton toggles before calling click listeners, so this is the new state.
                boolean checked = ((CompoundButton) v).isChecked();
                if (checked) {
                    int mBehindMax = childHeight;
                    ((AppBarLayout) getChildAt(0)).setExpanded(true, true);
                } else {
                    int mBehindMax = childHeight;
                    ((AppBarLayout) getChildAt(0)).setExpanded(false, true);
                }
            }
        };
    }

    /**
     * Each call adds a further offset listener. The listener reads the current field, so it
     * follows the latest button and does nothing while that field is null.
     */
    public void setHiderButton(CompoundButton hiderButton) {
        this.hiderButton = hiderButton;
        if (hiderButton != null) {
            hiderButton.setOnClickListener(hiderClickListener);
        }
        ((AppBarLayout) getChildAt(0)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                if (CoordinatorShowHideLayout.this.hiderButton != null) {
                    // The offset is 0 when fully expanded and grows negative as the bar collapses.
                    // With height 200, offset -99 leaves the button checked and -100 unchecks it.
                    CoordinatorShowHideLayout.this.hiderButton.setChecked(-i < (appBarLayout.getHeight() / 2));
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The first child's height is refreshed after every layout pass.
        childHeight = getChildAt(0).getHeight();
    }
}
