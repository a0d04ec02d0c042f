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

    /** Items whose sub menus show as two rows (their ids, from inflate); none when null. */
    public int[] twoRowItemIds;

    /**
     * Fills the menu from a menu resource: each item with a sub menu becomes a tab, its sub menu
     * the tab's row; twoRowItemIds names the items whose sub menus show as two rows.
     */
    public final void inflate(int menuRes, int[] twoRowItemIds)
    {
        new android.view.MenuInflater(context).inflate(menuRes, this);
        this.twoRowItemIds = twoRowItemIds;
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
