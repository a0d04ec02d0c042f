package com.dalnevia.libfilemng;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountType;

import java.util.List;

/**
 * Maps uris to list entries and answers questions about uris (scheme, parent, cloud or local).
 */
public final class FileEntryFactory {

    private FileEntryFactory() {
    }

    /**
     * Looks up whether an account behind an "account://" uri is configured.
     */
    public interface AccountLookup {
        boolean accountExist(Uri uri);
    }

    /** No cloud accounts can be added in this build, so none exists. */
    private static final AccountLookup NO_ACCOUNTS = new AccountLookup() {
        @Override
        public boolean accountExist(Uri uri) {
            return false;
        }
    };

    public static AccountLookup getAccounts() {
        return NO_ACCOUNTS;
    }

    public static boolean hasAccountAccess(Uri uri) {
        return false;
    }

    /**
     * The scheme of the uri; a bare path counts as "file".
     */
    public static String getScheme(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null ? "file" : scheme;
    }

    public static String getUriType(Uri uri) {
        return getScheme(uri);
    }

    public static boolean isSupportedScheme(String scheme) {
        return "file".equals(scheme) || "content".equals(scheme) || isCloudScheme(scheme)
                || "storage".equals(scheme) || "zip".equals(scheme) || "rar".equals(scheme);
    }

    private static boolean isCloudScheme(String scheme) {
        return "account".equals(scheme) || "ftp".equals(scheme) || "smb".equals(scheme) || "webdav".equals(scheme);
    }

    /**
     * True when opening the uri needs no storage permission: anything but a local file, and local
     * files in the app's own folders.
     */
    public static boolean needsNoStoragePermission(Uri uri) {
        if (!"file".equals(getScheme(uri)))
            return true;
        String path = uri.getPath();
        if (path == null)
            return true;
        android.content.Context context = com.fenlerel.android.AppContext.get();
        java.io.File[] own = { context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null),
                context.getExternalCacheDir() };
        for (java.io.File dir : own)
            if (dir != null && path.startsWith(dir.getAbsolutePath()))
                return true;
        return false;
    }

    public static boolean isCloudUri(Uri uri) {
        return uri != null && isCloudScheme(uri.getScheme());
    }

    public static boolean isSupportedCloudUri(Uri uri) {
        return isCloudUri(uri);
    }

    public static boolean isAccountUri(Uri uri) {
        return uri != null && "account".equals(uri.getScheme());
    }

    /**
     * An account uri that points below the account root (it has a path).
     */
    public static boolean isNestedAccountUri(Uri uri) {
        return isAccountUri(uri) && !uri.getPathSegments().isEmpty();
    }

    public static AccountType getArchiveAccountType(Uri uri) {
        return AccountType.get(uri);
    }

    /**
     * Content uris are resolved to the file they stand for when that can be told; otherwise null.
     */
    public static Uri resolveContentUri(Uri uri, boolean onlyLocal) {
        if (uri == null || !"content".equals(uri.getScheme())) {
            return null;
        }
        return null;
    }

    public static Uri resolveUri(Uri uri, boolean onlyLocal) {
        Uri resolved = resolveContentUri(uri, onlyLocal);
        return resolved != null ? resolved : uri;
    }

    /** The uri resolved as above; the entry, when the caller has it, is the one the uri names. */
    public static Uri resolveUri(Uri uri, IListEntry entry) {
        return resolveUri(entry != null ? entry.getUri() : uri, false);
    }

    public static Uri resolveDisplayUri(Uri uri, boolean onlyLocal) {
        return resolveUri(uri, onlyLocal);
    }

    public static Uri convertUri(Uri uri, boolean onlyLocal) {
        return resolveUri(uri, onlyLocal);
    }

    /**
     * The uri one level up: the last path segment is dropped. The root has no parent (null).
     */
    public static Uri getParentUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        Uri.Builder builder = uri.buildUpon().path("/");
        for (int i = 0; i < segments.size() - 1; i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }

    public static Uri getParent(Uri uri) {
        return getParentUri(uri);
    }

    /**
     * Folder-location icon shown beside an entry; 0 means none.
     */
    public static int getIndicatorRes(Uri uri) {
        return 0;
    }

    /**
     * The list entry for the uri, or null when no entry can be made for it here.
     */
    public static IListEntry createEntry(Uri uri, String name) {
        return null;
    }

    /**
     * Called after an entry was renamed, so stored references to the old uri can follow.
     */
    public static void onRenamed(Uri oldUri, Uri newUri, String ext) {
    }

    /**
     * The uri an entry is opened by; an entry without one is taken as a child of parentUri.
     */
    public static Uri getEntryUri(Uri parentUri, IListEntry entry) {
        Uri uri = entry.getUri();
        if (uri == null && parentUri != null) {
            uri = parentUri.buildUpon().appendPath(entry.getName()).build();
        }
        return uri;
    }
}
