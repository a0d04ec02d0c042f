package com.dalnevia.android.ui.recyclerview;

import android.view.View;

/**
 * The row of module tiles (documents, spreadsheets, presentations, PDF, mail). Each tile's clicks
 * go to the listener.
 */
public class ModuleEntriesItem extends FileBrowserItem {
    private final View.OnClickListener listener;

    public ModuleEntriesItem(View.OnClickListener listener) {
        super(null);
        this.listener = listener;
    }

    public void bindEntry(View tile) {
        if (tile != null) {
            tile.setOnClickListener(listener);
        }
    }

    @Override
    public int getViewType() {
        return 5;
    }
}
