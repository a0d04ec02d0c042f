package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.dalnevia.libfilemng.FileEntryFactory;

/**
 * Takes a host to a folder: the uri is resolved to the location it stands for (a content uri to
 * its file) and handed to the host, which makes and shows the folder's fragment.
 */
public final class DirNavigator {

    private DirNavigator() {
    }

    public static void openDirectory(NavigationHost host, Uri uri, Uri selectedUri, Bundle args) {
        if (host == null || uri == null)
            return;
        host.onNavigate(FileEntryFactory.resolveUri(uri, false), selectedUri, args);
    }
}
