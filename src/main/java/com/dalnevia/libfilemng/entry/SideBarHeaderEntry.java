package com.dalnevia.libfilemng.entry;

import com.dalnevia.libfilemng.R;

/**
 * A separator line between drawer sections.
 */
public class SideBarHeaderEntry extends SideBarFixedEntry {

    public SideBarHeaderEntry() {
        super(null, R.layout.navigation_drawer_separator);
    }
}
