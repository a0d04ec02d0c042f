package com.dalnevia.android.ui.recyclerview;

/**
 * Base of every row a FileBrowserAdapter shows.
 */
public abstract class FileBrowserItem extends ListItem {
    protected FileBrowserItem(String title) {
        super(title);
    }
}
