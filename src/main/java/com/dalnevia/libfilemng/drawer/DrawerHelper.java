package com.dalnevia.libfilemng.drawer;

import com.dalnevia.libfilemng.fragment.LocationInfo;

/**
 * Keeps a drawer's entries in step with the locations its screen opens (an editor's document is
 * one of the drawer's opened documents).
 */
public final class DrawerHelper
{
    private final DrawerController drawer;

    public DrawerHelper(DrawerController drawer)
    {
        this.drawer = drawer;
    }

    public void onLocationOpened(LocationInfo location)
    {
        drawer.refresh();
    }
}
