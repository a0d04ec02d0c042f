package com.dalnevia.android.ui.recyclerview;

/**
 * Empty row that only takes a place in a section.
 */
public class PlaceholderItem extends FileBrowserItem {
    public PlaceholderItem() {
        super(null);
    }

    @Override
    public int getViewType() {
        return -1;
    }
}
