/*
 * Each method throws regardless of its arguments: uploadFile and openInputStream throw an
 * IOException, the rest UnsupportedOperationException; the constructor keeps nothing.
 */
package com.fenlerel.amazon;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.accounts.AmazonDriveAccount;

import java.io.IOException;
import java.io.InputStream;

/**
 * Amazon Drive client stand-in: the service was discontinued and its sign-in can't be had, so no
 * account exists and every call is refused.
 */
public class AmazonDriveClient {
    public AmazonDriveClient(AmazonDriveAccount account) {
    }

    public IListEntry[] listEntries(Uri folder) {
        throw new UnsupportedOperationException("Amazon Drive can't be signed in to here");
    }

    public IListEntry uploadFile(InputStream in, Uri folder, String name, String info, String mimeType) throws IOException {
        throw new IOException("Amazon Drive can't be signed in to here");
    }

    public IListEntry createFolder(Uri parent, String name) {
        throw new UnsupportedOperationException("Amazon Drive can't be signed in to here");
    }

    public InputStream openInputStream(String id) throws IOException {
        throw new IOException("Amazon Drive can't be signed in to here");
    }

    public IListEntry createEntry(Uri uri) {
        throw new UnsupportedOperationException("Amazon Drive can't be signed in to here");
    }
}
