package com.dalnevia.android.ui.recyclerview;

import com.dalnevia.office.filesList.IListEntry;

/**
 * An entry row of a list: icon, title and an optional second line.
 */
public class EntryListItem extends EntryItem {
    public int iconResId;
    public String description;

    public EntryListItem(IListEntry entry) {
        super(entry);
        this.iconResId = iconRes;
        CharSequence text = entry.getDescription();
        this.description = text != null ? text.toString() : null;
    }
}
