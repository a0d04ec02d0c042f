package com.dalnevia.libfilemng.entry;

import com.dalnevia.libfilemng.R;

/**
 * A section title in the drawer.
 */
public class SideBarTextHeaderEntry extends SpecialEntry {

    public SideBarTextHeaderEntry(String title) {
        super(title, 0, null, null, R.layout.navigation_drawer_text_header);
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
