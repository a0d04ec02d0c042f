/*
 * Describes a file or folder on a WebDAV server, holding what its listing reported with unknown
 * values made into fixed markers. Reading and deleting are handed to the DavFragment instance by
 * uri.
 */
package com.dalnevia.libfilemng.entry;

import android.net.Uri;

import com.dalnevia.libfilemng.fragment.DavFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A file or folder on a WebDAV server ("webdav://" location), as its listing gave it.
 */
public class WebDavEntry extends BaseEntry {
    private final Uri uri;
    private final boolean folder;
    private final long size;
    private final long modified;

    public WebDavEntry(Uri uri, boolean folder, Long size, Date modified) {
        this.uri = uri;
        this.folder = folder;
        // The size is -1 for folders and when the listing gave no size; otherwise the Long is
        // unboxed.
        this.size = folder || size == null ? -1 : size;
        // A missing date gives 0.
        this.modified = modified != null ? modified.getTime() : 0;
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
        return folder;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getLastModified() {
        return modified;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // The uri is passed unchanged; whether it can be opened is up to DavFragment.
        return DavFragment.INST.openFile(uri);
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public void deleteSync() throws Throwable {
        DavFragment.INST.delete(uri, null);
    }
}
