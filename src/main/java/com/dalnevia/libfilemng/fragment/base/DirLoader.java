package com.dalnevia.libfilemng.fragment.base;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A provider whose listing is the entries of one location, read in loadEntries. Entries whose uri
 * is in excludedUris are left out.
 */
public abstract class DirLoader extends BaseFileProvider {

    /** Set when the provider is reset; a long loadEntries stops early and returns null. */
    protected volatile boolean cancelled;

    public abstract DirListing loadEntries(ListingRequest request);

    /**
     * Uris not to list; null for none.
     */
    protected Set<Uri> excludedUris() {
        return null;
    }

    @Override
    public DirListing buildListing(ListingRequest request) {
        cancelled = false;
        DirListing listing = loadEntries(request);
        Set<Uri> excluded = excludedUris();
        if (listing == null || listing.entries == null || excluded == null || excluded.isEmpty())
            return listing;
        List<IListEntry> kept = new ArrayList<>(listing.entries.size());
        for (IListEntry entry : listing.entries)
            if (!excluded.contains(entry.getUri()))
                kept.add(entry);
        return new DirListing(kept, listing.error);
    }

    @Override
    protected void onReset() {
        cancelled = true;
        super.onReset();
    }
}
