package com.fenlerel.rar;

import android.net.Uri;

/**
 * Uris of files inside rar archives.
 */
public final class RarUris {

    private RarUris() {
    }

    /**
     * The "rar://" uri a content link to a file in a rar archive stands for, or null when it
     * cannot be told. No provider of such links is known in this build, so it cannot.
     */
    public static Uri resolve(Uri contentUri) {
        return null;
    }
}
