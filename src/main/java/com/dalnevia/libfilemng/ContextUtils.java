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
     * Whether the activity's theme is a light one (its isLightTheme attribute).
     */
    public static boolean isLightTheme(android.app.Activity activity) {
        android.util.TypedValue value = new android.util.TypedValue();
        return !activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true) || value.data != 0;
    }

    /**
     * The theme of the progress screen of file operations; 0 keeps the screen's own.
     */
    public static int getProgressThemeId() {
        return 0;
    }

    /**
     * The resource id the theme gives the attribute (e.g. a colour resource), or 0 when the
     * attribute is not set or holds a plain value.
     */
    public static int resolveAttribute(android.content.res.Resources.Theme theme, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        if (!theme.resolveAttribute(attr, value, false))
            return 0;
        return value.type == android.util.TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /**
     * The resource the attribute finally names, following attributes that point at other
     * attributes (e.g. colorControlNormal at colorAccent); 0 when it ends in a plain value.
     */
    public static int getResourceIdFromAttr(android.content.res.Resources.Theme theme, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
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

    /** Whether the context's theme is a dark one (its window background is dark). */
    public static boolean isDarkTheme(android.content.Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true))
            return false;
        return value.data == 0;
    }
}
