package com.dalnevia.android.ui.recyclerview;

import com.dalnevia.office.filesList.IListEntry;

/**
 * Native ad row; secondary picks the host's second ad.
 */
public class AdItem extends EntryItem {
    public final boolean secondary;

    public AdItem(IListEntry entry, boolean secondary) {
        super(entry);
        this.secondary = secondary;
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
