package com.dalnevia.android.ui.tworowsmenu;

import java.io.Serializable;

/**
 * The spinner or the tabs toolbar of the ribbon: it keeps the editor's menu in a TwoRowMenuHelper
 * that moves to the other one when the configuration picks it, and animates the items row.
 */
public interface TwoRowToolbar extends MenuToolbar, ToolbarAnimator
{
    /** Takes the helper (menu, listener, rows) and builds from it. */
    void setTwoRowMenuHelper(TwoRowMenuHelper helper);

    Serializable getStateBeforeSpecial();

    void setStateBeforeSpecial(Serializable state);

    /** The state to save: the live selection when recreate is set, else the one before a special tab. */
    Serializable buildState(boolean recreate);

    boolean hasFocusInside();
}
