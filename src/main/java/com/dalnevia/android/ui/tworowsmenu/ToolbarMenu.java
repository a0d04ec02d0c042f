package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalnevia.android.ui.menu.Menu2;
import com.dalnevia.android.ui.menu.MenuItem2;

/**
 * An editor's whole two-row menu: each item with a sub menu is a tab, the sub menu's items are the
 * tab's row.
 */
public class ToolbarMenu extends Menu2
{
    /** The editor hears its menu through the toolbar. */
    public interface MenuListener
    {
        void onItemSelected(MenuItem item, View view);

        /** A row was built from the menu (rowIdx: its index). */
        void onMenuCreated(Menu menu, int rowIdx);

        /** The menu is about to show: its items get their state. */
        void onMenuPrepared(Menu menu);

        void onMenuClosed(Menu menu);

        void onShown();

        void onHidden();

        void onMenuUpdated(Menu menu);
    }

    public ToolbarMenu(Context context)
    {
        super(context);
    }

    /** The ribbon that shows this menu. */
    TwoRowMenuHelper helper;

    /**
     * Fills the menu from a menu resource: each item with a sub menu becomes a tab, its sub menu
     * the tab's row; the items whose ids are in dropdownIds show as dropdowns. The ribbon builds
     * its tabs and rows from it.
     */
    public final void inflate(int menuRes, int[] dropdownIds)
    {
        new android.view.MenuInflater(context).inflate(menuRes, this);
        if (helper != null && helper.toolbar != null)
            helper.toolbar.onRowChanged(1, dropdownIds);
    }

    /** The view that shows the item with the id in the ribbon (a tab, or an item of a row), or null. */
    public final View findItemView(int id)
    {
        MenuItem2 item = findItemById(id);
        Object tag = item != null ? item.getTag() : null;
        return tag instanceof ItemsMSTwoRowsToolbar.ItemTag ? ((ItemsMSTwoRowsToolbar.ItemTag) tag).view : null;
    }

    /** The ribbon shows the tab with the id. */
    public final void selectTab(int id)
    {
        if (helper != null)
            helper.selectTab(id);
    }

    /** The item with the id (in any tab) can be checked, e.g. bold. */
    public final void setCheckable(int id)
    {
        MenuItem item = findItemById(id);
        if (item != null)
            item.setCheckable(true);
    }

    /** A new item that belongs to no menu (e.g. the "more" tab or a special item). */
    public final MenuItem2 createItem(Context context)
    {
        return new MenuItem2(context, 0, 0, 0, null);
    }
}
