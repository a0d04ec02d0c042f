package com.dalnevia.office.onlineDocs;

import android.net.Uri;

/**
 * Uris of an Amazon Drive account: account://amazon/ACCOUNT/.../NODE_ID.
 */
public final class AmazonUriUtils {
    private AmazonUriUtils() {
    }

    public static String getFileId(Uri uri) {
        return uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
    }
}
