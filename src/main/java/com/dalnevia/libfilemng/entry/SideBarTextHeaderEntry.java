package com.dalnevia.libfilemng.entry;

import com.dalnevia.libfilemng.R;

/**
 * A section title in the drawer.
 */
public class SideBarTextHeaderEntry extends SideBarFixedEntry {

    public SideBarTextHeaderEntry(String title) {
        super(title, R.layout.navigation_drawer_text_header);
    }
}
