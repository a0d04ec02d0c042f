package com.fenlerel;

import android.content.Context;

import com.fenlerel.android.AppContext;

/**
 * The application's context under its older names.
 */
public final class AppGlobals {
    public static final Context context = AppContext.get();

    private AppGlobals() {
    }

    public static Context getContext() {
        return AppContext.get();
    }
}
