/*
 * Static pass-throughs to FileEntryFactory: one hands out its AccountOperations, the other asks it
 * whether a uri is an MsCloud location.
 */
package com.dalnevia.libfilemng;

import android.net.Uri;

import com.dalnevia.office.AccountOperations;

/**
 * The file manager's shared answers about cloud locations.
 */
public final class FileManagerUtils {
    private FileManagerUtils() {
    }

    public static AccountOperations getAccountMethods() {
        return FileEntryFactory.getAccountOperations();
    }

    public static boolean isMsCloudUri(Uri uri) {
        return FileEntryFactory.isMsCloudUri(uri);
    }
}
