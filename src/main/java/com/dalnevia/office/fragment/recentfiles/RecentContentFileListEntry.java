package com.dalnevia.office.fragment.recentfiles;

import android.net.Uri;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.entry.StoredListEntry;
import com.dalnevia.provider.EntryUriProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * A recent file that is not a local file (content uri, network share, archive): shown from what
 * was recorded when it was opened; its time is the time it was opened.
 */
public class RecentContentFileListEntry extends StoredListEntry {

    /** The part of the suite that opened it. */
    public final String from;

    public RecentContentFileListEntry(String uri, String name, String ext, long timestamp, long filesize, String from, boolean isShared) {
        super(Uri.parse(uri), name, ext, -1, false, timestamp, filesize, isShared);
        this.from = from;
        setupIcon();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        InputStream in = AppContext.get().getContentResolver().openInputStream(EntryUriProvider.toContentUri(getUri()));
        if (in == null)
            throw new IOException("Cannot open " + getUriString());
        return in;
    }
}
