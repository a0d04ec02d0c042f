package com.dalnevia.android.ui.tworowsmenu;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;

import com.dalnevia.android.ui.ListenerRegistry;

import java.io.Serializable;

/**
 * A ribbon that shows an editor's menu as a row of tabs (or a spinner of them) over the items of
 * the selected tab: the spinner and tabs toolbars and the toggle that shows one of them.
 */
public interface MenuToolbar
{
    /** The editor's menu: each item with a sub menu is a tab. */
    Menu getMenu();

    /** The ribbon as the editor drives it (its menu, listener and tabs). */
    TwoRowMenuHelper getTwoRowMenuHelper();

    void setListener(ToolbarMenu.MenuListener listener);

    /**
     * Builds the tabs and the rows from the menu once rowMode is not 0; items whose ids are in
     * rowIds show as dropdowns.
     */
    void onRowChanged(int rowMode, int[] rowIds);

    /** The listener prepares the menu, then the tabs and the items show its state. */
    void updateMenuState();

    /** The items of the rows show their menu items' state again. */
    void refreshItems();

    /** The view that shows the item with the id (a tab or an item of a row), or null. */
    View findViewForId(int id);

    /** Opens the tab with the id (its row shows). */
    boolean selectById(int id);

    /** Selects the tab with the id; its row opens where the toolbar keeps the rows open. */
    boolean selectItem(int id);

    /** Selects the tab with the id, made visible first when makeVisible is set. */
    boolean showItem(int id, boolean makeVisible);

    void openMenu();

    void closeMenu();

    boolean isMenuOpen();

    /** Back to the state saved last: the special tab's selection is dropped. */
    void resetSelection();

    /** The id of the tab selected last (its row may be closed). */
    int getLastSelected();

    /** The id of the tab whose row shows, -1 when none. */
    int getSelected();

    boolean hasSpecialTab();

    /** Ends a special tab at once; selection stays blocked until endInitialization. */
    void finishSpecialTab();

    void endInitialization();

    /** Shows the view mode's tab alone until special mode ends. */
    void setViewModeTab(int tabId);

    /** In special mode the tabs are blocked and the rows can't be hidden. */
    void setSpecialMode(boolean special);

    boolean isSpecialMode();

    /** Before the tabs are built: the hide button shows the rows open or closed. */
    void setInitialState(boolean open);

    void setItemsRow(int row);

    ActionMode startActionMode(ActionMode.Callback callback, CharSequence title);

    void setAllItemsEnabled(boolean enabled);

    void setAllItemsEnabledItemsOnlyWOUpdate(boolean enabled);

    long getActionsLastTouchEventTimeStamp();

    void setHideToolbarManager(HideManager.OutsideTouchListener hideManager);

    Serializable getCurrentState();

    void restoreState(Serializable state);

    void addStateListener(ListenerRegistry.StateListener listener);

    void removeStateListener(ListenerRegistry.StateListener listener);

    void requestFocusInside();
}
