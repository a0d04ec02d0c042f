package com.dalnevia.office.fragment.recentfiles;

import android.net.Uri;
import android.text.TextUtils;

import com.dalnevia.libfilemng.entry.BaseEntry;

/**
 * A favourite as the home list shows it, above the recents.
 */
public class FavoriteListEntry extends BaseEntry {

    private final String uri;
    private final String name;
    private final String ext;
    private final boolean isDir;
    private final long timestamp;
    private final long size;
    /** The part of the suite that last opened it, when it is also a recent file. */
    public final String from;
    private final boolean isShared;
    /** Where the file's thumbnail is kept; null when it has none. */
    public String _thumb_uri;

    public FavoriteListEntry(String uri, String name, String ext, int icon, boolean isDir, long timestamp, long size, String from, boolean isShared) {
        this.uri = uri;
        this.name = name;
        this.ext = ext;
        this.isDir = isDir;
        this.timestamp = timestamp;
        this.size = size;
        this.from = from;
        this.isShared = isShared;
        if (icon > 0)
            _icon = icon;
        setBookmark(true);
        setupIcon();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Uri getUri() {
        return Uri.parse(uri);
    }

    @Override
    public String getUriString() {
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
