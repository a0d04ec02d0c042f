/*
 * Wraps one FileInfo from the server as a BaseEntry of the file lists: the name, directory flag,
 * time and size come straight from it, and the uri is built from the account's drive uri and the
 * file's key. Reading and deleting each make a new MSCloudClient from the stored account name, so
 * an entry keeps no client of its own.
 */
package com.fenlerel.mscloud;

import android.net.Uri;

import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.onlineDocs.accounts.MSCloudAccount;
import com.fenlerel.connect.common.files.FileInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder of the suite's cloud drive, as the server listed it. Its uri is the account's
 * drive uri followed by the file's key (account://mscloud/ACCOUNT/folder/name).
 */
public class MSCloudListEntry extends BaseEntry {
    public final FileInfo file;
    private final String accountName;

    public MSCloudListEntry(String accountName, FileInfo file) {
        this.accountName = accountName;
        this.file = file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public Uri getUri() {
        // Each non-empty segment of the key is appended separately. A key "docs/a.txt" gives the
        // account uri plus /docs/a.txt, the trailing slash of a folder key such as "docs/" adds
        // nothing, and a null key yields the account root itself.
        Uri.Builder uri = CloudAccountUtils.getAccountUri(accountName).buildUpon();
        if (file.getKey() != null)
            for (String segment : file.getKey().split("/"))
                if (!segment.isEmpty())
                    uri.appendPath(segment);
        return uri.build();
    }

    @Override
    public boolean isDirectory() {
        return file.isDir();
    }

    @Override
    public long getLastModified() {
        // 0 stands for an unknown time when the server gave no modification date.
        return file.getModified() != null ? file.getModified().getTime() : 0;
    }

    @Override
    public long getSize() {
        // Folders report -1 as their size, whatever the server sent.
        return file.isDir() ? -1L : file.getSize();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new MSCloudClient(new MSCloudAccount(accountName)).openInputStream(getUri(), null);
    }

    @Override
    public boolean isDeletable() {
        return true;
    }

    @Override
    public void deleteSync() throws Throwable {
        new MSCloudClient(new MSCloudAccount(accountName)).delete(file);
    }
}
