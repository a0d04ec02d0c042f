package com.dalnevia.office.ui.common.base;

import com.dalnevia.office.ui.presenter.base.ContentPresenter;

/**
 * The presenter of an editor with bottom popups (BottomPopupsFragment): it also locks the toolbar
 * while a popup shows and knows when an animation runs.
 */
public interface UiModel extends ContentPresenter
{
    void setToolbarLocked(boolean locked);

    void setAnimationRunning(boolean running);
}
