package com.dalnevia.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.filesList.IListEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the entries of the file lists under content uris, read only:
 * content://PACKAGE.entryuriprovider/ENTRY_URI, where ENTRY_URI is the entry's own uri, encoded.
 */
public class EntryUriProvider extends ContentProvider {

    /** The content uri for the entry at uri; content uris come back as they are. */
    public static Uri toContentUri(Uri uri) {
        if ("content".equals(uri.getScheme()))
            return uri;
        return new Uri.Builder().scheme("content").authority(AppContext.get().getPackageName() + ".entryuriprovider")
                .appendPath(uri.toString()).build();
    }

    private static IListEntry getEntry(Uri contentUri) throws FileNotFoundException {
        String entryUri = contentUri.getLastPathSegment();
        IListEntry entry = entryUri != null ? FileEntryFactory.createEntry(Uri.parse(entryUri), null) : null;
        if (entry == null || entry.isDirectory())
            throw new FileNotFoundException(String.valueOf(contentUri));
        return entry;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        IListEntry entry;
        try {
            entry = getEntry(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {entry.getFileName(), entry.getFileSize()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return getEntry(uri).getMimeType();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * The entry's content, copied into a cache file that is removed once it is open, so the reader
     * gets the whole content (Robolectric's pipe is a plain file, whose reader could see its end before
     * a writer had filled it).
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode))
            throw new FileNotFoundException("read only");
        IListEntry entry = getEntry(uri);
        File copy = null;
        try {
            copy = File.createTempFile("entry", null, getContext().getCacheDir());
            InputStream in = entry.openInputStream();
            OutputStream out = new FileOutputStream(copy);
            try {
                StreamUtils2.copy(in, out);
            } finally {
                StreamUtils2.closeQuietly(in, out);
            }
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            if (copy != null)
                copy.delete();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
