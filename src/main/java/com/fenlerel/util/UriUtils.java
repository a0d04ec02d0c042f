package com.fenlerel.util;

import android.net.Uri;

import java.util.Locale;

/**
 * Uri helpers.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * One form for uris that name the same thing: percent-escapes decoded, scheme in lower case,
     * no trailing slash.
     */
    public static Uri normalize(Uri uri) {
        String s = Uri.decode(uri.toString());
        if (s.length() > 1 && s.endsWith("/") && !s.endsWith("://"))
            s = s.substring(0, s.length() - 1);
        Uri normalized = Uri.parse(s);
        String scheme = normalized.getScheme();
        if (scheme != null && !scheme.equals(scheme.toLowerCase(Locale.US)))
            normalized = Uri.parse(scheme.toLowerCase(Locale.US) + s.substring(scheme.length()));
        return normalized;
    }
}
