package com.dalnevia.office.onlineDocs;

import android.net.Uri;

/**
 * Uris of a Google Drive account: account://google/ACCOUNT/.../FILE_ID.
 */
public final class GDriveUriUtils {
    private GDriveUriUtils() {
    }

    /** The Drive id of the file or folder (the last segment), or null at the account's root. */
    public static String getFileId(Uri uri) {
        return uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
    }
}
