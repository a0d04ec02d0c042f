package com.fenlerel;

import android.content.Context;
import android.os.Handler;

import com.fenlerel.android.AppContext;

/**
 * The application's context and main-thread handler under their older names.
 */
public final class AppGlobals {
    public static final Context context = AppContext.get();
    public static final Handler handler = AppContext.handler;

    private AppGlobals() {
    }

    public static Context getContext() {
        return AppContext.get();
    }
}
