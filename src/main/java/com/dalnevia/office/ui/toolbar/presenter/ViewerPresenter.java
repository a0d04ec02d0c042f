package com.dalnevia.office.ui.toolbar.presenter;

import com.dalnevia.office.ui.ToolbarFragment;

/**
 * The presenter of a viewer built on ToolbarFragment: it passes the host screen's events on to
 * the viewer (its host) and keeps the toolbar's lock and animation state.
 */
public class ViewerPresenter implements Presenter
{
    private final ToolbarFragment host;
    private boolean toolbarLocked;
    private boolean animationRunning;

    public ViewerPresenter(ToolbarFragment host)
    {
        this.host = host;
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onVisibleAgain()
    {
    }

    @Override
    public void onMultiWindowModeChanged(boolean inMultiWindowMode)
    {
    }

    @Override
    public void onOverlayClosed()
    {
    }

    @Override
    public boolean isSyncNeeded()
    {
        return false;
    }

    @Override
    public void sync()
    {
    }

    @Override
    public void setToolbarLocked(boolean locked)
    {
        toolbarLocked = locked;
    }

    @Override
    public void setAnimationRunning(boolean running)
    {
        animationRunning = running;
    }

    public final boolean isToolbarLocked()
    {
        return toolbarLocked;
    }

    public final boolean isAnimationRunning()
    {
        return animationRunning;
    }
}
