package com.dalnevia.android.ui.tworowsmenu;

import com.dalnevia.android.ui.menu.Menu2;

import java.util.Collection;

/**
 * An item view of the two-row toolbar that shows a sub menu itself (a group of small buttons, a
 * row of overflow items, a popup list): the toolbar fills it and passes state down to it.
 */
public interface NestedMenuView
{
    void setListener(ToolbarMenu.MenuListener listener);

    /**
     * Builds the views of the menu's items; doneAction runs once all are built. Items whose ids
     * are in extraEnabledIds are built as dropdown items. Returns the index of the new row.
     */
    int addMenu(Menu2 menu, Runnable doneAction, Collection<Integer> extraEnabledIds);

    void addHiddenId(int id);

    void addHiddenIds(Collection<? extends Integer> ids);

    /** With false, every item is disabled. */
    void setAllItemsEnabled(boolean enabled);

    void setAllItemsFocusable(boolean focusable);

    /** The item views show their items' state again. */
    void refresh();

    /** Back to no rows and no hidden items. */
    void reset();
}
