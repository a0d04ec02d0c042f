package com.dalnevia.android.ui.recyclerview;

/**
 * One row of an ItemsAdapter. The view type picks the row layout: 0 section header, 1 entry,
 * 2 ad, 4 collapse/expand footer, 5 module row, -1 empty placeholder. Lists read the row text as
 * title and grids as label; both hold the same text.
 */
public abstract class AdapterItem {
    public String title;
    public String label;

    protected AdapterItem(String title) {
        this.title = title;
        this.label = title;
    }

    public abstract int getViewType();
}
