package com.dalnevia.libfilemng.entry;

import com.dalnevia.libfilemng.R;

/**
 * Empty space at the top and the bottom of the drawer.
 */
public class SideBarEmptyEntry extends SideBarFixedEntry {

    public SideBarEmptyEntry() {
        super(null, R.layout.navigation_drawer_empty);
    }
}
