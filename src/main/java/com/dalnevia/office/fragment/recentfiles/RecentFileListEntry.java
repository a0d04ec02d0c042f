package com.dalnevia.office.fragment.recentfiles;

import android.text.TextUtils;

import com.dalnevia.libfilemng.entry.FileListEntry;

import java.io.File;

/**
 * A recent local file. Its time (and the date shown for it) is when it was opened.
 */
public class RecentFileListEntry extends FileListEntry {

    /** The part of the suite that opened it. */
    public final String from;
    private final long timestamp;
    private final String ext;

    public RecentFileListEntry(File file, String from, long timestamp, String ext) {
        super(file);
        this.from = from;
        this.timestamp = timestamp;
        this.ext = ext;
        setupIcon();
    }

    @Override
    public String getExtension() {
        return !TextUtils.isEmpty(ext) ? ext : super.getExtension();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public CharSequence getDescription() {
        return timestamp > 0 ? formatDate(timestamp) : super.getDescription();
    }
}
