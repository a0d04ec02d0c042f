package com.dalnevia.libfilemng.copypaste;

import com.dalnevia.office.filesList.IListEntry;

/**
 * An entry waiting to be secured once the paste is done, with its depth below the pasted root.
 */
public class PendingSecureEntry {
    public final IListEntry entry;
    public final int level;

    public PendingSecureEntry(IListEntry entry, int level) {
        this.entry = entry;
        this.level = level;
    }
}
