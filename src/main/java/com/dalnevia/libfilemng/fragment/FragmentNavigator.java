package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.dalnevia.libfilemng.FileBrowserActivity;

public final class FragmentNavigator {

    private FragmentNavigator() {
    }

    /**
     * Opens a location in the browser, as a navigation to it would.
     */
    public static void open(FileBrowserActivity activity, Uri uri, Uri selection, Bundle args) {
        activity.openLocation(uri, selection, args);
    }
}
