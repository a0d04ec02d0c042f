/*
 * Describes a file that another app serves through a content uri, asking the app's ContentResolver
 * for what it needs and caching the answer. The name comes from FileEntryFactory and the size from
 * a provider query, each looked up at most once per entry. Content is read by opening the uri, and
 * both stream methods go the same way.
 */
package com.dalnevia.libfilemng.entry;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.FileEntryFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file another app serves by a content uri: its name and size as the provider tells them.
 */
public class ContentEntry extends BaseEntry {

    private final Uri uri;
    private String name;
    /**
     * -2 means the provider has not been asked yet; -1 means it was asked and gave no size.
     */
    private long size = -2L;

    public ContentEntry(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    @Override
    public String getName() {
        // A null result from FileEntryFactory is stored as "", so a nameless uri is looked up only
        // once.
        if (name == null) {
            name = FileEntryFactory.getFileName(uri);
            if (name == null)
                name = "";
        }
        return name;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public long getSize() {
        if (size == -2L) {
            // This is set before the query, so a throwing provider or a missing column leaves -1
            // and the query is not repeated.
            size = -1L;
            Cursor cursor = null;
            try {
                cursor = AppContext.get().getContentResolver().query(uri,
                        new String[] { OpenableColumns.SIZE }, null, null, null);
                // An empty cursor or a null SIZE column also leaves -1.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    size = cursor.getLong(0);
            } catch (RuntimeException e) {
                // the provider does not tell
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return size;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        InputStream in = AppContext.get().getContentResolver().openInputStream(uri);
        // The resolver may return null instead of throwing, so null is turned into the same
        // FileNotFoundException a missing file gives.
        if (in == null)
            throw new FileNotFoundException(uri.toString());
        return in;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return openInputStream();
    }
}
