package com.fenlerel.gdrive;

import android.net.Uri;

import com.dalnevia.libfilemng.entry.BaseEntry;

/**
 * Google Drive stand-in: a file of a Drive account (none can exist here: Google's sign-in is
 * refused).
 */
public class GDriveAccountEntry extends BaseEntry {
    /** What Drive says of the file. */
    public static class DriveEntry {
        public String mimeType;
    }

    public final DriveEntry _driveEntry = new DriveEntry();
    private final Uri uri;

    public GDriveAccountEntry(Uri uri) {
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
