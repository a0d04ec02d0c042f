package com.dalnevia.office.ui.controls.toolbar;

import com.dalnevia.android.ui.ToolbarHost;
import com.dalnevia.office.ui.TwoRowFragment;

/**
 * The editor's toolbars as a whole: full screen hides them, the search bar keeps them shown.
 */
public class ToolbarController
{
    private final TwoRowFragment fragment;
    private boolean searchMode;

    public ToolbarController(TwoRowFragment fragment)
    {
        this.fragment = fragment;
    }

    private ToolbarHost host()
    {
        return fragment.getScrollDecorator();
    }

    /** Whether the two-row toolbar (the ribbon) is the editor's toolbar. */
    public boolean isRibbonShown()
    {
        return fragment.getTwoRowToolbar() != null;
    }

    /** The toolbars are hidden (full screen): the two-row toolbar is closed. */
    public boolean isFullscreen()
    {
        return host() != null && !host().isOpened();
    }

    /** Hides the toolbars (full screen) or shows them again; the search bar keeps them. */
    public void setFullscreen(boolean fullscreen)
    {
        ToolbarHost host = host();
        if (host == null || (fullscreen && searchMode) || fullscreen == isFullscreen())
            return;
        if (fullscreen)
            host.setClosed(true);
        else
            host.setOpened(true);
    }

    public void setSearchMode(boolean searchMode)
    {
        this.searchMode = searchMode;
        if (searchMode)
            setFullscreen(false);
    }

    public boolean isSearchMode()
    {
        return searchMode;
    }
}
