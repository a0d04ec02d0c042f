package com.dalnevia.libfilemng.fragment.base;

import com.dalnevia.office.filesList.IListEntry;

import java.util.List;

/**
 * The result of listing a location: its entries, or the error that stopped the listing.
 */
public class DirListing {
    public final List<IListEntry> entries;
    public final Throwable error;

    public DirListing(List<IListEntry> entries) {
        this(entries, null);
    }

    public DirListing(List<IListEntry> entries, Throwable error) {
        this.entries = entries;
        this.error = error;
    }
}
