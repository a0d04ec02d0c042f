package com.dalnevia.libfilemng.fragment.documentfile;

import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.fenlerel.android.AppContext;

/**
 * Storage Access Framework documents behind "storage" uris: the uri with the "content" scheme is
 * the document tree's uri.
 */
public final class DocumentFileUtils {

    private DocumentFileUtils() {
    }

    public static DocumentFile fromUri(Uri uri) {
        return DocumentFile.fromTreeUri(AppContext.get(), uri.buildUpon().scheme("content").build());
    }
}
