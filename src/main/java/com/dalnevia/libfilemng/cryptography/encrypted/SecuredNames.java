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
     * Same as lookup.
     */
    public static String findOriginalName(String securedName, boolean isDirectory) {
        return null;
    }
}
