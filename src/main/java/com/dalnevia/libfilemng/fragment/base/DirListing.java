package com.dalnevia.libfilemng.fragment.base;

import com.dalnevia.office.filesList.IListEntry;

import java.util.List;

/**
 * The result of listing a location: its entries, or the error that stopped the listing.
 */
public class DirListing {
    public final List<IListEntry> entries;
    public final Throwable error;
    /** Set when the listing is whole (a search that ended); a partial one may grow. */
    public boolean complete;

    /** An empty listing. */
    public DirListing() {
        this(new java.util.ArrayList<IListEntry>(), null);
    }

    public DirListing(Throwable error) {
        this(null, error);
    }

    public DirListing(List<IListEntry> entries) {
        this(entries, null);
    }

    public DirListing(List<IListEntry> entries, Throwable error) {
        this.entries = entries;
        this.error = error;
    }
}
