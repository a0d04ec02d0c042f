package com.fenlerel.mscloud;

import android.net.Uri;

import com.fenlerel.connect.common.files.FileInfo;
import com.fenlerel.connect.common.files.Revision;

/**
 * One revision of a file of the suite's cloud drive: its uri is the file's with the revision's id
 * ("?revision=ID"), and it reads that revision's bytes.
 */
public class MSCloudListVersionEntry extends MSCloudListEntry {
    public final Revision revision;

    public MSCloudListVersionEntry(FileInfo file, Revision revision) {
        super(file.getAccount(), file);
        this.revision = revision;
    }

    @Override
    public Uri getUri() {
        return super.getUri().buildUpon().appendQueryParameter("revision", revision.getId()).build();
    }

    @Override
    public long getLastModified() {
        return revision.getCreated() != null ? revision.getCreated().getTime() : 0;
    }

    @Override
    public long getSize() {
        return revision.getSize();
    }
}
