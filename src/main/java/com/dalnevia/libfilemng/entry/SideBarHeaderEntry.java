package com.dalnevia.libfilemng.entry;

import com.dalnevia.libfilemng.R;

/**
 * A separator line between drawer sections.
 */
public class SideBarHeaderEntry extends SpecialEntry {

    public SideBarHeaderEntry() {
        super(null, 0, null, null, R.layout.navigation_drawer_separator);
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
