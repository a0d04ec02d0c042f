package com.dalnevia.office.fragment.recentfiles;

import android.net.Uri;

import com.dalnevia.libfilemng.entry.StoredListEntry;

/**
 * A favourite as the home list shows it, above the recents.
 */
public class FavoriteListEntry extends StoredListEntry {

    /** The part of the suite that last opened it, when it is also a recent file. */
    public final String from;
    /** Where the file's thumbnail is kept; null when it has none. */
    public String _thumb_uri;

    public FavoriteListEntry(String uri, String name, String ext, int icon, boolean isDir, long timestamp, long size, String from, boolean isShared) {
        super(Uri.parse(uri), name, ext, icon, isDir, timestamp, size, isShared);
        this.from = from;
        setBookmark(true);
        setupIcon();
    }
}
