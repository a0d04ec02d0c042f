package com.dalnevia.libfilemng;

import android.content.Context;

import com.fenlerel.android.AppContext;

/**
 * Theme helpers for code that works on the application context.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * The theme of the progress screen of file operations; 0 keeps the screen's own.
     */
    public static int getProgressThemeId() {
        return 0;
    }

    /**
     * Gives the application context the app's theme, so themed resources resolve through it.
     */
    public static void applyTheme() {
        Context context = AppContext.get();
        int theme = context.getApplicationInfo().theme;
        if (theme != 0)
            context.setTheme(theme);
    }
}
