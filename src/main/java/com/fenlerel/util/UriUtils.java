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
     * One form for uris that name the same thing: percent-escapes decoded except where a delimiter
     * must stay escaped, scheme in lower case, no trailing slash.
     */
    public static Uri normalize(Uri uri) {
        Uri.Builder b = uri.buildUpon();
        if (uri.isOpaque())
            b.encodedOpaquePart(uri.getSchemeSpecificPart().replace("#", "%23"));
        if (uri.getAuthority() != null)
            b.encodedAuthority(uri.getAuthority().replace("/", "%2F").replace("?", "%3F").replace("#", "%23"));
        if (uri.getPath() != null)
            b.encodedPath(uri.getPath().replace("?", "%3F").replace("#", "%23"));
        if (uri.getQuery() != null)
            b.encodedQuery(uri.getQuery().replace("#", "%23"));
        if (uri.getFragment() != null)
            b.encodedFragment(uri.getFragment());
        String s = b.build().toString();
        if (s.length() > 1 && s.endsWith("/") && !s.endsWith("://"))
            s = s.substring(0, s.length() - 1);
        Uri normalized = Uri.parse(s);
        String scheme = normalized.getScheme();
        if (scheme != null && !scheme.equals(scheme.toLowerCase(Locale.US)))
            normalized = Uri.parse(scheme.toLowerCase(Locale.US) + s.substring(scheme.length()));
        return normalized;
    }
}
