package com.dalnevia.libfilemng.fragment;

import android.view.Menu;
import android.view.MenuItem;

import com.dalnevia.office.filesList.IListEntry;

/**
 * Prepares and handles the menu of one entry of a folder list. What it does not handle itself
 * goes to its listener (the folder).
 */
public interface MenuCallbacks {

    /**
     * A folder, handling the entry actions the callbacks leave to it.
     */
    interface Listener {
        boolean onEntryMenuItemClick(MenuItem item, IListEntry entry);
    }

    void onPrepareMenu(Menu menu, IListEntry entry);

    boolean onMenuItemClick(MenuItem item, IListEntry entry);

    void setListener(Listener listener);
}
