/*
 * A launch dialog that shows nothing itself: show hands the archive's uri to ArchiveOpener
 * read-only and then dismisses at once.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.net.Uri;

import com.dalnevia.libfilemng.BaseLaunchDialog;

/**
 * Opens an archive passed to the app in the browser, as a folder.
 */
public class ArchiveBrowseRequest extends BaseLaunchDialog {
    private final Uri uri;
    private final FileSaverMode mode;

    public ArchiveBrowseRequest(Uri uri, FileSaverMode mode, Activity activity) {
        this.uri = uri;
        this.mode = mode;
    }

    @Override
    public void show(Activity activity) {
        String name = uri.getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // The text after the last dot, lower-cased in the English locale, e.g. "Data.ZIP" gives
        // "zip"; null when the name has no dot.
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(java.util.Locale.ENGLISH) : null;
        ArchiveOpener.open(activity, uri, extension, null, true);
        dismiss();
    }
}
