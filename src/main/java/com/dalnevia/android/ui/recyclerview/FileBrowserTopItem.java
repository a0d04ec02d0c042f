package com.dalnevia.android.ui.recyclerview;

import android.view.View;

/**
 * First row of a non-empty home list: the module tiles, scrolling with the list.
 */
public class FileBrowserTopItem extends ModuleEntriesItem {
    public FileBrowserTopItem(View.OnClickListener listener) {
        super(listener);
    }
}
