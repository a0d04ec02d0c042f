package com.fenlerel.cache;

import com.fenlerel.android.AppContext;

import java.io.File;

/**
 * Where the program keeps files it can fetch again.
 */
public final class CacheUtils {
    private CacheUtils() {
    }

    /** The app's cache folder. */
    public static File getCacheDir() {
        return AppContext.get().getCacheDir();
    }
}
