package com.dalnevia.android.ui;

import android.view.View;

/**
 * The top row of the two-row toolbar: up button, title or tabs, action buttons. It shows either
 * the tabs, a title, a full-width title or (locked) the action bar.
 */
public interface TabsContainer
{
    boolean setFullWidthTitle(boolean fullWidthTitle);

    /** Locked: only the action bar shows (an action mode runs). */
    boolean setToolbarLocked(boolean locked);

    boolean enterTitleMode();

    boolean exitTitleMode();

    /** The layout whose height follows the orientation. */
    void setParentView(View view);

    void setMultiWindow(boolean multiWindow);
}
