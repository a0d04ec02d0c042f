/*
 * Scrolls the toolbar's horizontal scroll view by one visible width per click, over 100 ms. Clicks
 * on rightScrollButton scroll right; clicks on any other view scroll left.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.view.View;

final class ScrollButtonListener implements View.OnClickListener {
    final TabsMSTwoRowsToolbar toolbar;

    ScrollButtonListener(TabsMSTwoRowsToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public final void onClick(View view) {
        // Any exception is swallowed, so a click that cannot scroll does nothing.
        try {
            boolean right = view == this.toolbar.rightScrollButton;
            int scrollPx = this.toolbar.scrollView.getWidth();
            if (!right)
                scrollPx = -scrollPx;
            this.toolbar.scrollView.smoothScrollBy(scrollPx, 100);
        } catch (Exception e) {
            //just return
        }
    }
}
