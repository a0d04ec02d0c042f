package com.dalnevia.libfilemng.entry;

import android.net.Uri;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.filesList.IListEntry;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The serialized form of a list entry: only its uri. Reading it back makes the entry anew.
 */
public final class SerializedEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uri;

    public SerializedEntry(Uri uri) {
        this.uri = uri.toString();
    }

    private Object readResolve() throws ObjectStreamException {
        IListEntry entry = FileEntryFactory.createEntry(Uri.parse(uri), null);
        if (entry == null)
            throw new InvalidObjectException("No entry for " + uri);
        return entry;
    }
}
