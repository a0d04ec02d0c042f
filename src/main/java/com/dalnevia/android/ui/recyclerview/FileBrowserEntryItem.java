package com.dalnevia.android.ui.recyclerview;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;

/**
 * An entry row of the file browser lists; uri is the entry's URI when the row was made.
 */
public class FileBrowserEntryItem extends EntryListItem {
    public final Uri uri;

    public FileBrowserEntryItem(IListEntry entry) {
        super(entry);
        this.uri = entry.getUri();
    }

    public Uri getEntryUri() {
        return uri;
    }
}
