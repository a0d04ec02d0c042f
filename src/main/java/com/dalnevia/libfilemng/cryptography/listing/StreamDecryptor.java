package com.dalnevia.libfilemng.cryptography.listing;

import android.net.Uri;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.filesList.IListEntry;

/**
 * Lists a folder for a walk through it (a search): its entries, with hidden ones when asked. A
 * walk that was cancelled (its thread interrupted) stops with InterruptedException.
 */
public final class StreamDecryptor {
    private StreamDecryptor() {
    }

    public static IListEntry[] listEntries(Uri folder, boolean includeHidden) throws Exception {
        if (Thread.interrupted())
            throw new InterruptedException();
        return FileEntryFactory.listEntries(folder, includeHidden, null);
    }
}
