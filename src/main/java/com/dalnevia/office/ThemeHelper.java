package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.office.officeCommon.R;

/**
 * Sets the app's theme on screens that need it set in code.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    public static void apply(Activity activity) {
        activity.setTheme(R.style.Theme_Office);
    }
}
