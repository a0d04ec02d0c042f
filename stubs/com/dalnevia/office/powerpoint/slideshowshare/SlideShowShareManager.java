package com.dalnevia.office.powerpoint.slideshowshare;

import android.view.Menu;

/**
 * Stand-in for sharing a slide show with other devices (remote presenting): no device can be
 * reached here, so no session is ever running and the menu offers no sharing.
 */
public final class SlideShowShareManager
{
    private SlideShowShareManager()
    {
    }

    /** The menu's sharing items: none while no session can run. */
    public static void updateMenu(Menu menu)
    {
    }
}
