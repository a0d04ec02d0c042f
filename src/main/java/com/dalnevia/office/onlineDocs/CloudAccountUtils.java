package com.dalnevia.office.onlineDocs;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;

/**
 * URIs of the Cloud drive: account://mscloud/ACCOUNT_ID/path.
 */
public final class CloudAccountUtils {

    private CloudAccountUtils() {
    }

    /**
     * The root of the account's drive; the shared cloud root without an account.
     */
    public static Uri getAccountUri(String accountId) {
        if (accountId == null)
            return IListEntry.CLOUD_ROOT_URI;
        return IListEntry.CLOUD_ROOT_URI.buildUpon().appendPath(accountId).build();
    }

    public static Uri getAccountRootUri(String accountId) {
        return getAccountUri(accountId);
    }

    /**
     * The account a drive URI belongs to, or null for any other URI.
     */
    public static String getAccountId(Uri uri) {
        if (uri == null || !IListEntry.CLOUD_ROOT_URI.getScheme().equals(uri.getScheme())
                || !IListEntry.CLOUD_ROOT_URI.getAuthority().equals(uri.getAuthority()))
            return null;
        java.util.List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null : segments.get(0);
    }

    public static String getAccount(Uri uri) {
        return getAccountId(uri);
    }

    /**
     * The file's key on the drive: its path below the account, or null for a non-drive URI.
     */
    public static String getFileKey(Uri uri) {
        if (getAccountId(uri) == null)
            return null;
        java.util.List<String> segments = uri.getPathSegments();
        return android.text.TextUtils.join("/", segments.subList(1, segments.size()));
    }

    /**
     * The path of the file on its drive ("/" and its key); null for a non-drive URI.
     */
    public static String getCloudPath(Uri uri) {
        String key = getFileKey(uri);
        return key != null ? "/" + key : null;
    }

    /**
     * The id of the file at the drive path (see getCloudPath) of the account; null for no path.
     */
    public static com.fenlerel.connect.common.files.FileId toFileId(String cloudPath, String account) {
        if (cloudPath == null)
            return null;
        return createFileId(cloudPath.startsWith("/") ? cloudPath.substring(1) : cloudPath, account);
    }

    /** The name (a string resource) of the drive folder that files are uploaded to by default. */
    public static int getDefaultFolderNameRes() {
        return com.dalnevia.libfilemng.R.string.my_documents;
    }

    public static com.fenlerel.connect.common.files.FileId createFileId(String key, String account) {
        return new com.fenlerel.connect.common.files.FileId(account, key);
    }
}
