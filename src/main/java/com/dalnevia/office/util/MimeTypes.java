package com.dalnevia.office.util;

import android.webkit.MimeTypeMap;

public final class MimeTypes {

    private MimeTypes() {
    }

    /**
     * The usual extension of a MIME type, or "" when none is known.
     */
    public static String getExtension(String mimeType) {
        if (mimeType == null)
            return "";
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return ext != null ? ext : "";
    }
}
