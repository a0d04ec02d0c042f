package com.dalnevia.libfilemng.entry;

import com.dalnevia.libfilemng.R;

/**
 * The drawer's top header when no account is shown: the app's name over the local header text.
 */
public class DrawerTopHeaderEntry extends SpecialEntry {

    public DrawerTopHeaderEntry(String title) {
        super(title, 0, null, null, R.layout.navigation_drawer_top_header);
    }

    @Override
    public boolean isClickable() {
        return false;
    }
}
