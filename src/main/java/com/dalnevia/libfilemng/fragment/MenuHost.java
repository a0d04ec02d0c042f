package com.dalnevia.libfilemng.fragment;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows the menu of the screen in front (the action bar or the floating button's menu).
 */
public interface MenuHost {

    /**
     * A screen whose menu a MenuHost shows.
     */
    interface Listener {
        boolean onMenuItemSelected(MenuItem item);

        void onPrepareMenu(Menu menu);

        void setMenuHost(MenuHost host);

        int getMenuResource();

        void invalidateMenu();

        int getSecondaryMenuResource();

        boolean shouldShowMenu();
    }
}
