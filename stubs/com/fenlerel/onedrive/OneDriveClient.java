package com.fenlerel.onedrive;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.io.ProgressNotificationInputStream;

import java.io.File;
import java.io.InputStream;

/**
 * OneDrive client stand-in: Microsoft's sign-in and OneDrive service can't be had, so no OneDrive
 * account exists and every call is refused.
 */
public class OneDriveClient {
    public IListEntry[] listEntries(Uri folder) {
        throw new UnsupportedOperationException("OneDrive can't be signed in to here");
    }

    public OneDriveAccountEntry uploadStream(Uri folder, InputStream in, String name) {
        throw new UnsupportedOperationException("OneDrive can't be signed in to here");
    }

    public Object uploadFile(Uri folder, File file, ProgressNotificationInputStream.ProgressListener listener) {
        throw new UnsupportedOperationException("OneDrive can't be signed in to here");
    }

    public IListEntry createFolder(Uri parent, String name) {
        throw new UnsupportedOperationException("OneDrive can't be signed in to here");
    }

    public IListEntry createEntry(Uri uri) {
        throw new UnsupportedOperationException("OneDrive can't be signed in to here");
    }

    public InputStream openInputStream(Uri uri) {
        throw new UnsupportedOperationException("OneDrive can't be signed in to here");
    }
}
