package com.dalnevia.libfilemng.drawer;

import com.dalnevia.office.filesList.IListEntry;

/**
 * The screen that shows the drawer: told of a chosen entry, and asked to close the drawer.
 */
public interface DrawerListener {

    void onDrawerEntryClicked(IListEntry entry);

    void closeDrawer();
}
