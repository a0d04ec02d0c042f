package com.fenlerel.gdrive;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.io.ProgressNotificationInputStream;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Google Drive client stand-in: Google's sign-in and Drive service can't be had, so no Drive
 * account exists and every call is refused.
 */
public class GDriveClient {
    /** Google's own document types, by mime type; none are known here. */
    public static final Map<String, String> GOOGLE_MIME_TYPES = Collections.emptyMap();

    public IListEntry[] listEntries(String folderId) {
        throw new UnsupportedOperationException("Google Drive can't be signed in to here");
    }

    public GDriveAccountEntry uploadStream(InputStream in, String name, String info, long length, Uri folder) {
        throw new UnsupportedOperationException("Google Drive can't be signed in to here");
    }

    public GDriveAccountEntry uploadFile(File file, Uri folder, ProgressNotificationInputStream.ProgressListener listener) {
        throw new UnsupportedOperationException("Google Drive can't be signed in to here");
    }

    public IListEntry createFolder(String parentId, String name) {
        throw new UnsupportedOperationException("Google Drive can't be signed in to here");
    }

    public IListEntry getEntry(String id) {
        throw new UnsupportedOperationException("Google Drive can't be signed in to here");
    }

    public InputStream openInputStream(String id) {
        throw new UnsupportedOperationException("Google Drive can't be signed in to here");
    }
}
