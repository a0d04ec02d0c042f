package com.dalnevia.libfilemng.entry;

import com.dalnevia.libfilemng.R;

/**
 * Empty space at the top and the bottom of the drawer.
 */
public class SideBarEmptyEntry extends SpecialEntry {

    public SideBarEmptyEntry() {
        super(null, 0, null, null, R.layout.navigation_drawer_empty);
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isFocusable() {
        return false;
    }
}
