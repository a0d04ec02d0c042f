package com.fenlerel.util;

import android.net.Uri;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * Whether two URIs name the same file: same scheme, authority and decoded path, a trailing
     * slash aside.
     */
    /**
     * The location as the user reads it: a local file's path, otherwise the uri itself.
     */
    public static String getDisplayPath(Uri uri) {
        if (uri == null) {
            return "";
        }
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    public static boolean isSameUri(Uri a, Uri b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        return equal(a.getScheme(), b.getScheme()) && equal(a.getAuthority(), b.getAuthority())
            && equal(trimSlash(a.getPath()), trimSlash(b.getPath()));
    }

    /**
     * Whether b is a, or inside a: same scheme and authority, and b's path is a's or below it.
     */
    public static boolean isAncestor(Uri a, Uri b) {
        if (a == null || b == null || !equal(a.getScheme(), b.getScheme()) || !equal(a.getAuthority(), b.getAuthority())) {
            return false;
        }
        String ancestor = trimSlash(a.getPath());
        String path = trimSlash(b.getPath());
        if (ancestor == null || path == null) {
            return ancestor == path;
        }
        return path.equals(ancestor) || path.startsWith(ancestor.endsWith("/") ? ancestor : ancestor + "/");
    }

    private static String trimSlash(String path) {
        if (path != null && path.length() > 1 && path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Where a document comes from, for analytics: "Local" for files (and, when
     * prepareUri is set, for a download being prepared), "Content" for content uris, else the
     * scheme ("ftp", "account", ...).
     */
    public static String getStorageType(Uri uri, boolean prepareUri) {
        String scheme = uri != null ? uri.getScheme() : null;
        if (scheme == null || "file".equals(scheme) || prepareUri) {
            return "Local";
        }
        if ("content".equals(scheme)) {
            return "Content";
        }
        return scheme;
    }

    /** The path the uri names (a local file's path, or the path of another location). */
    public static String uriToPath(Uri uri) {
        String path = uri.getPath();
        return path != null ? path : "";
    }
}
