package com.dalnevia.office.fragment.recentfiles;

import android.net.Uri;
import android.text.TextUtils;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.entry.BaseEntry;

import java.io.IOException;
import java.io.InputStream;

/**
 * A recent file that is not a local file (content uri, network share, archive): shown from what
 * was recorded when it was opened; its time is the time it was opened.
 */
public class RecentContentFileListEntry extends BaseEntry {

    private final String uri;
    private final String name;
    private final String ext;
    private final long timestamp;
    private final long filesize;
    /** The part of the suite that opened it. */
    public final String from;
    private final boolean isShared;

    public RecentContentFileListEntry(String uri, String name, String ext, long timestamp, long filesize, String from, boolean isShared) {
        this.uri = uri;
        this.name = name;
        this.ext = ext;
        this.timestamp = timestamp;
        this.filesize = filesize;
        this.from = from;
        this.isShared = isShared;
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
        return false;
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
        return filesize;
    }

    @Override
    public boolean isShared() {
        return isShared;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        InputStream in = AppContext.get().getContentResolver().openInputStream(getUri());
        if (in == null)
            throw new IOException("Cannot open " + uri);
        return in;
    }
}
