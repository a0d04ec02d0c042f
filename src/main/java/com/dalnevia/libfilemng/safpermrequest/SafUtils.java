package com.dalnevia.libfilemng.safpermrequest;

import android.app.Activity;
import android.net.Uri;

/**
 * Storage Access Framework checks.
 */
public final class SafUtils {

    private SafUtils() {
    }

    /**
     * CONVERSION_NEEDED for a local file that is written through a granted SAF tree, else
     * NOT_PROTECTED.
     */
    public static SafStatus getStatus(Uri uri, Activity activity) {
        if (uri != null && "file".equals(uri.getScheme()) && SafRequestOp.getSafUri(uri) != null)
            return SafStatus.CONVERSION_NEEDED;
        return SafStatus.NOT_PROTECTED;
    }
}
