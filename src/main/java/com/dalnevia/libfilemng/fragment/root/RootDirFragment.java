package com.dalnevia.libfilemng.fragment.root;

import android.net.Uri;

/**
 * The list of storage roots. It shows "My Documents" among them once that folder is known.
 */
public final class RootDirFragment {
    private static Uri myDocumentsUri;

    private RootDirFragment() {
    }

    public static void setMyDocumentsUri(Uri uri) {
        myDocumentsUri = uri;
    }

    public static Uri getMyDocumentsUri() {
        return myDocumentsUri;
    }
}
