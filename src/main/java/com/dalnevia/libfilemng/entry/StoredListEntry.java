package com.dalnevia.libfilemng.entry;

import android.net.Uri;
import android.text.TextUtils;

/**
 * An entry shown from what was stored with it (a favourite, a recent file) rather than read from
 * a file system: its uri, name, extension, kind, time, size and whether it is shared.
 */
public abstract class StoredListEntry extends BaseEntry {

    private final Uri uri;
    private final String name;
    private final String ext;
    private final boolean isDir;
    private final long timestamp;
    private final long size;
    private final boolean isShared;

    /**
     * icon: a drawable resource, or -1 (or 0) for the icon of the file type. The subclass calls
     * setupIcon() once it is set up.
     */
    protected StoredListEntry(Uri uri, String name, String ext, int icon, boolean isDir, long timestamp, long size, boolean isShared) {
        this.uri = uri;
        this.name = name;
        this.ext = ext;
        this.isDir = isDir;
        this.timestamp = timestamp;
        this.size = size;
        this.isShared = isShared;
        if (icon > 0)
            _icon = icon;
    }

    @Override
    public String getName() {
        return name;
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
        return timestamp;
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
