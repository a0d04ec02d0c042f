package com.fenlerel;

import com.fenlerel.android.AppContext;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files in the app's cache folder.
 */
public final class CacheFiles {
    private CacheFiles() {
    }

    /** A new, empty file whose name starts with prefix and ends with suffix (".tmp" when null). */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, AppContext.get().getCacheDir());
    }
}
