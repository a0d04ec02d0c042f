/*
 * Row for one file entry. Its title, icon and view type 1 are fixed from the entry when the row is
 * made, while getUri asks the entry on each call.
 */
package com.dalnevia.android.ui.recyclerview;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;

/**
 * A row showing one file entry.
 */
public class EntryItem extends FileBrowserItem {
    public final IListEntry entry;
    public int iconRes;

    public EntryItem(IListEntry entry) {
        super(entry.getName());
        this.entry = entry;
        this.iconRes = entry.getIcon();
    }

    public Uri getUri() {
        return entry.getUri();
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
