package com.dalnevia.libfilemng;

import android.view.Menu;
import android.view.MenuItem;

import com.dalnevia.libfilemng.fragment.MenuCallbacks;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.office.filesList.IListEntry;

/**
 * The entry menu as every folder list has it: rename and delete only where the entry allows them;
 * the actions go to the listener (the folder the entry is in).
 */
public class BaseEntryMenuCallbacks implements MenuCallbacks {
    private Listener listener;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onPrepareMenu(Menu menu, IListEntry entry) {
        BasicDirFragment.setMenuItemVisibleAndEnabled(menu, R.id.edit, entry.isRenamable());
        BasicDirFragment.setMenuItemVisibleAndEnabled(menu, R.id.delete, entry.isDeletable());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item, IListEntry entry) {
        return listener != null && listener.onEntryMenuItemClick(item, entry);
    }
}
