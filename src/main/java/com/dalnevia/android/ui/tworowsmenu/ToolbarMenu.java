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

    /** A new item that belongs to no menu (e.g. the "more" tab or a special item). */
    public final MenuItem2 createItem(Context context)
    {
        return new MenuItem2(context, 0, 0, 0, null);
    }
}
