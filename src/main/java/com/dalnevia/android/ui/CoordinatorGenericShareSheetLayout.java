/*
 * Measures the hider toggle and the items view before normal CoordinatorLayout measurement, and
 * uses the results to set the height of the first child. That height is how far the items' height
 * exceeds twice share_item_min_height. The children with ids hider and items must exist.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.fenlerel.office.common.R;

public class CoordinatorGenericShareSheetLayout extends CoordinatorShowHideLayout {

    public CoordinatorGenericShareSheetLayout(Context context) {
        super(context);
    }

    public CoordinatorGenericShareSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinatorGenericShareSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        ToggleButton hiderButton = (ToggleButton) findViewById(R.id.hider);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // With an exact height, the button gets an AT_MOST spec so it may stay shorter than the
        // whole sheet.
        if (heightMode == MeasureSpec.EXACTLY) {
            int heightMeasureSpecAtMost =
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
            hiderButton.measure(widthMeasureSpec, heightMeasureSpecAtMost);
        } else {
            hiderButton.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int mButtonBarMeasuredHeight = hiderButton.getMeasuredHeight();

        int originalHeightMeasureSpec = heightMeasureSpec;
        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            heightSize = Math.max(0, heightSize - hiderButton.getMeasuredHeight());
        }

        View items = findViewById(R.id.items);

        // Items get exactly the height left after the button. With an UNSPECIFIED spec, items is
        // not measured here and its previous measured height is used.
        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            items.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int mItemBarMeasureHeight = items.getMeasuredHeight();

        // For example, a 48 px button, 400 px items and a 80 px min height give s1 = 48 +
        // min(400,160) = 208, s2 = 448 and mBehindMax 240. Items of 160 px or less give 0.
        int s1 = mButtonBarMeasuredHeight + Math.min(mItemBarMeasureHeight, (getResources().getDimensionPixelSize(R.dimen.share_item_min_height) << 1));
        int s2 = items.getMeasuredHeight() + hiderButton.getMeasuredHeight();

        int mBehindMax = s2 - s1;
        getChildAt(0).getLayoutParams().height = mBehindMax;

        // The original height spec is passed on, so the layout still obeys its parent rather than
        // the items-only spec.
        super.onMeasure(widthMeasureSpec, originalHeightMeasureSpec);
    }
}
