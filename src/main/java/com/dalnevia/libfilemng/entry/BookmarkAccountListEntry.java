package com.dalnevia.libfilemng.entry;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A favourite somewhere else than the local file system (cloud account, network share, archive),
 * shown from what was stored with it.
 */
public class BookmarkAccountListEntry extends BaseEntry {

    private final Uri uri;
    private final String title;
    private final String ext;
    private final boolean isDir;
    private final long mtime;
    private final long size;
    private final boolean isShared;

    /**
     * icon: a drawable resource, or -1 for the icon of the file type.
     */
    public BookmarkAccountListEntry(Uri uri, String title, String ext, int icon, boolean isDir, long mtime, long size, boolean isShared) {
        this.uri = uri;
        this.title = title;
        this.ext = ext;
        this.isDir = isDir;
        this.mtime = mtime;
        this.size = size;
        this.isShared = isShared;
        if (icon > 0)
            _icon = icon;
        setBookmark(true);
        setupIcon();
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return isDir;
    }

    @Override
    public String getExtension() {
        return !TextUtils.isEmpty(ext) ? ext : super.getExtension();
    }

    @Override
    public long getLastModified() {
        return mtime;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public boolean isShared() {
        return isShared;
    }
}
