/*
 * Opens the archive by moving a FileBrowserActivity to the archive's uri, with a bundle that tells
 * the browser its extension, whether it is read-only and where to save it.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.dalnevia.libfilemng.FileBrowserActivity;

/**
 * Opens an archive (zip, rar) as a folder in the browser.
 */
public final class ArchiveOpener {

    private ArchiveOpener() {
    }

    public static void open(Activity activity, Uri uri, String extension, Uri saveAsUri, boolean readOnly) {
        // Nothing happens outside the file browser or without a uri.
        if (!(activity instanceof FileBrowserActivity) || uri == null)
            return;
        Bundle args = new Bundle();
        args.putString("archive_ext", extension);
        args.putBoolean("read_only", readOnly);
        if (saveAsUri != null)
            args.putParcelable("save_as_path", saveAsUri);
        ((FileBrowserActivity) activity).navigateTo(uri, null, args);
    }
}
