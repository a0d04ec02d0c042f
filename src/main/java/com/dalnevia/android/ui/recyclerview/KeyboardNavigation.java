package com.dalnevia.android.ui.recyclerview;

import android.view.View;

/**
 * Keyboard focus at the ends of a list: where focus goes when it leaves the first or last row.
 */
public final class KeyboardNavigation {
    private KeyboardNavigation() {
    }

    public interface Listener {
        View getFirstFocusView();

        View getLastFocusView();
    }
}
