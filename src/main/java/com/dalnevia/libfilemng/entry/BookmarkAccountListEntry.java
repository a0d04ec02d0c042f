package com.dalnevia.libfilemng.entry;

import android.net.Uri;

/**
 * A favourite somewhere else than the local file system (cloud account, network share, archive),
 * shown from what was stored with it.
 */
public class BookmarkAccountListEntry extends StoredListEntry {

    /**
     * icon: a drawable resource, or -1 for the icon of the file type.
     */
    public BookmarkAccountListEntry(Uri uri, String title, String ext, int icon, boolean isDir, long mtime, long size, boolean isShared) {
        super(uri, title, ext, icon, isDir, mtime, size, isShared);
        setBookmark(true);
        setupIcon();
    }
}
