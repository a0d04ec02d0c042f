package com.fenlerel.onedrive;

import android.net.Uri;

import com.dalnevia.libfilemng.entry.BaseEntry;

/**
 * OneDrive stand-in: a file of a OneDrive account (none can exist here: its sign-in is refused).
 */
public class OneDriveAccountEntry extends BaseEntry {
    private final Uri uri;

    public OneDriveAccountEntry(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String getName() {
        return uri.getLastPathSegment();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
}
