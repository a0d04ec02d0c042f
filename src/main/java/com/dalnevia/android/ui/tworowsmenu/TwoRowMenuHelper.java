package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An editor's ribbon: its menu and listener, the rows it is built with and its special tab, kept
 * by the spinner or tabs toolbar that shows it (and handed to the other one when the configuration
 * picks it); the editor drives its tabs through it.
 */
public class TwoRowMenuHelper
{
    /** Hears that the user did something with the ribbon. */
    public interface ActivityListener
    {
        void onActivity();
    }

    /** No ids. */
    public static final Collection<Integer> EMPTY_IDS = Collections.emptySet();

    /** The editor's menu: each item with a sub menu is a tab. */
    public final ToolbarMenu menu;
    public ToolbarMenu.MenuListener listener;
    /** The items row of the ribbon, once the toolbar built it. */
    public ItemsMSTwoRowsToolbar itemsView;
    /** The toolbar that shows the ribbon. */
    TwoRowToolbar toolbar;
    /** How the rows are built (0: not yet). */
    public int rowMode;
    /** Items shown as dropdowns. */
    public Collection<Integer> hiddenIds = EMPTY_IDS;
    /** The selection the built tabs start with, shown once their rows exist. */
    public Serializable state;
    /** The special tab: its title and row, -1 when none shows. */
    public CharSequence specialTitle;
    public int specialTabIndex = -1;
    private ActivityListener activityListener;

    public TwoRowMenuHelper(Context context)
    {
        menu = new ToolbarMenu(context);
        menu.helper = this;
    }

    public final void setRowIds(int[] ids)
    {
        if (ids == null) {
            hiddenIds = EMPTY_IDS;
            return;
        }
        List<Integer> list = new ArrayList<Integer>(ids.length);
        for (int id : ids)
            list.add(Integer.valueOf(id));
        hiddenIds = list;
    }

    /** The rows are known: the toolbar builds itself from this helper. */
    public final void setupRows(int rowMode, RowUpdateCallback callback)
    {
        this.rowMode = rowMode;
        toolbar = callback.toolbar;
        if (itemsView != null)
            itemsView.setMenu(menu);
        callback.run();
    }

    /** The tabs were built: the selection they start with is kept for when the rows exist. */
    public final void initMenu()
    {
        if (toolbar != null)
            state = toolbar.buildState(true);
    }

    public final void setSpecialTitle(CharSequence title, int row)
    {
        specialTitle = title;
        specialTabIndex = row;
    }

    public final void hideSpecialTab()
    {
        specialTitle = null;
        specialTabIndex = -1;
    }

    // The editor's side.

    public boolean isOpen()
    {
        return toolbar != null && toolbar.isMenuOpen();
    }

    /** Opens the rows on the tab. */
    public void openTab(int tabId)
    {
        if (toolbar != null)
            toolbar.selectById(tabId);
        activity();
    }

    public void selectTab(int tabId)
    {
        if (toolbar != null)
            toolbar.selectItem(tabId);
        activity();
    }

    /** The tab shown, -1 when none. */
    public int getSelectedTab()
    {
        return toolbar != null ? toolbar.getSelected() : -1;
    }

    public void resetSelection()
    {
        if (toolbar != null)
            toolbar.resetSelection();
    }

    public void close()
    {
        if (toolbar != null)
            toolbar.closeMenu();
    }

    public boolean isExpanded()
    {
        return isOpen();
    }

    public void collapse()
    {
        close();
    }

    /** The keyboard focus goes to the ribbon. */
    public void focusMenu()
    {
        if (toolbar != null)
            toolbar.requestFocusInside();
    }

    /** The items show their states again. */
    public void update()
    {
        if (toolbar != null)
            toolbar.updateMenuState();
    }

    public void setActivityListener(ActivityListener listener)
    {
        activityListener = listener;
    }

    /** Tells the activity listener that the user did something with the ribbon. */
    public final void activity()
    {
        if (activityListener != null)
            activityListener.onActivity();
    }
}
