package com.dalnevia.libfilemng.cryptography.encrypted;

/**
 * Maps the names of secured folders ("_FileCommanderFolder_...") back to their original names.
 * Secured folders are not supported in this build (see CryptoSettings), so none is known.
 */
public final class SecuredNames {

    private SecuredNames() {
    }

    /**
     * The original name of the secured folder, or null when it is not known.
     */
    public static String lookup(String securedName, boolean isDirectory) {
        return findOriginalName(securedName, isDirectory);
    }

    /**
     * The secured folder in the folder (of the account, if any) that secured files go to; null
     * while secured folders are not supported.
     */
    public static com.dalnevia.office.filesList.IListEntry getSecuredFolder(android.net.Uri folderUri,
            com.dalnevia.office.onlineDocs.accounts.BaseAccount account) {
        return null;
    }

    /**
     * The name to show for a secured folder's name: its original name when known.
     */
    public static String toDisplayName(String name, boolean isDirectory) {
        String original = lookup(name, isDirectory);
        return original != null ? original : name;
    }

    /**
     * Whether no entry of that name is in the local folder.
     */
    public static boolean isNameFree(String name, android.net.Uri folderUri) {
        if (folderUri == null || !"file".equals(folderUri.getScheme()) || folderUri.getPath() == null)
            return true;
        return !new java.io.File(folderUri.getPath(), name).exists();
    }

    /**
     * Same as lookup.
     */
    public static String findOriginalName(String securedName, boolean isDirectory) {
        return null;
    }
}
