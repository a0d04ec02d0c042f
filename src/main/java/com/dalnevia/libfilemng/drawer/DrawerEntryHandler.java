package com.dalnevia.libfilemng.drawer;

import com.dalnevia.office.filesList.IListEntry;

/**
 * Handles a click on a drawer entry. Handlers are asked in order; the first that returns true
 * takes the click.
 */
public interface DrawerEntryHandler {

    boolean onEntryClicked(DrawerController controller, IListEntry entry);
}
