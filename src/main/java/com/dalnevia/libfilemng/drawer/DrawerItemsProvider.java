package com.dalnevia.libfilemng.drawer;

import com.dalnevia.office.filesList.IListEntry;

/**
 * The file browser's drawer handler: an entry it is given opens its location in the screen that
 * shows the drawer.
 */
public class DrawerItemsProvider implements DrawerEntryHandler {

    @Override
    public boolean onEntryClicked(DrawerController controller, IListEntry entry) {
        if (controller.drawerListener == null || entry.getUri() == null)
            return false;
        controller.drawerListener.onDrawerEntryClicked(entry);
        return true;
    }
}
