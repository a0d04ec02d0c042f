package com.fenlerel.loaders;

import android.support.v4.content.Loader;

/**
 * Loader helpers.
 */
public final class LoaderUtils {
    private LoaderUtils() {
    }

    /** Loads again: at once while the loader is started, else when it next starts. */
    public static void reload(Loader<?> loader) {
        if (loader != null)
            loader.onContentChanged();
    }
}
