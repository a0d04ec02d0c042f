package com.fenlerel.dropbox;

import android.net.Uri;

import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.office.onlineDocs.accounts.DropBoxAcc2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

/**
 * A file or folder of a Dropbox account, as the Dropbox SDK describes it. Stand-in in that no
 * Dropbox account can be added here (Dropbox's sign-in is refused).
 */
public class DropboxListEntry extends BaseEntry {
    private final Metadata metadata;
    private final DropBoxAcc2 account;

    public DropboxListEntry(Metadata metadata, DropBoxAcc2 account) {
        this.metadata = metadata;
        this.account = account;
    }

    @Override
    public String getName() {
        return metadata.getName();
    }

    @Override
    public Uri getUri() {
        Uri.Builder uri = account.toUri().buildUpon();
        for (String segment : metadata.getPathDisplay().split("/"))
            if (!segment.isEmpty())
                uri.appendPath(segment);
        return uri.build();
    }

    @Override
    public boolean isDirectory() {
        return metadata instanceof FolderMetadata;
    }

    @Override
    public long getSize() {
        return metadata instanceof FileMetadata ? ((FileMetadata) metadata).getSize() : -1;
    }
}
