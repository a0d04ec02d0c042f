package com.dalnevia.office;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window settings the screens share: the soft keyboard resizes the window.
 */
public final class WindowSetup {

    private WindowSetup() {
    }

    public static void apply(Activity activity) {
        if (activity.getWindow() != null)
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
