package com.dalnevia.android.ui.tworowsmenu;

import android.support.v7.view.ActionMode;

import java.io.Serializable;

/**
 * A ribbon that shows an editor's menu as rows of items (tabs or a spinner above the items).
 */
public interface MenuToolbar
{
    ActionMode startActionMode(ActionMode.Callback callback, CharSequence title);

    void setAllItemsEnabled(boolean enabled);

    /** Whether the ribbon takes input. */
    void setEnabledState(boolean enabled);

    Serializable getCurrentState();

    void restoreState(Serializable state);

    void hideSpecialMenu(boolean animate);

    void clearSelection();

    /** Builds the rows again from the menu. */
    void update();

    /** The items show the state of their menu items again. */
    void updateState();
}
