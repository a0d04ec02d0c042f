package com.dalnevia.office.onlineDocs;

import android.net.Uri;

/**
 * Uris of the suite's cloud drive: account://mscloud/ACCOUNT/path, ACCOUNT being the user's e-mail.
 */
public final class MsCloudUriUtils {
    private MsCloudUriUtils() {
    }

    public static String getAccountName(Uri uri) {
        return CloudAccountUtils.getAccountId(uri);
    }
}
