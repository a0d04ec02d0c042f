package com.dalnevia.office.fragment.recentfiles;

/**
 * A recent file in a cloud account ("account://" uri).
 */
public class RecentAccountFileListEntry extends RecentContentFileListEntry {

    /** Where the file's thumbnail is kept; null when it has none. */
    public String _thumb_uri;

    public RecentAccountFileListEntry(String uri, String name, String ext, long timestamp, long filesize, String from, boolean isShared) {
        super(uri, name, ext, timestamp, filesize, from, isShared);
    }
}
