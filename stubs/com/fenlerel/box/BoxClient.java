/*
 * Every method throws UnsupportedOperationException without reading its arguments, and session is
 * always null.
 */
package com.fenlerel.box;

import android.net.Uri;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.models.BoxFile;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.io.ProgressNotificationInputStream;

import java.io.File;
import java.io.InputStream;

/**
 * Box client stand-in: Box's sign-in and service can't be had, so no Box account exists and every
 * call is refused.
 */
public class BoxClient {
    /** The Box session; none here. */
    public final Object session = null;

    public BoxApiFolder getFolderApi() {
        throw new UnsupportedOperationException("Box can't be signed in to here");
    }

    public BoxFile uploadStream(String folderId, String name, InputStream in) {
        throw new UnsupportedOperationException("Box can't be signed in to here");
    }

    public Object uploadFile(Uri folder, File file, ProgressNotificationInputStream.ProgressListener listener) {
        throw new UnsupportedOperationException("Box can't be signed in to here");
    }

    public Object findChild(String folderId, String name, String type, Class<?> cls) {
        throw new UnsupportedOperationException("Box can't be signed in to here");
    }

    public InputStream openInputStream(String fileId) {
        throw new UnsupportedOperationException("Box can't be signed in to here");
    }

    public IListEntry createEntry(Uri uri) {
        throw new UnsupportedOperationException("Box can't be signed in to here");
    }
}
