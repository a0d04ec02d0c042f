package com.dalnevia.archive.zip;

import android.net.Uri;

/**
 * Uris of files inside zip archives.
 */
public final class ZipUris {

    private ZipUris() {
    }

    /**
     * The "zip://" uri a content link to a file in a zip archive stands for (the other arguments
     * name the archive, entry and encoding when known), or null when it cannot be told. No provider
     * of such links is known in this build, so it cannot.
     */
    public static Uri resolve(String contentUri, String archivePath, String entryPath, String encoding) {
        return null;
    }
}
