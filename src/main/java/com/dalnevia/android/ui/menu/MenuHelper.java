package com.dalnevia.android.ui.menu;

import android.view.Menu;
import android.view.MenuItem;

/** Sets the state of a menu's items by id; ids the menu does not hold are let be. */
public final class MenuHelper
{
    private MenuHelper()
    {
    }

    public static void setEnabled(Menu menu, int id, boolean enabled)
    {
        MenuItem item = menu.findItem(id);
        if (item != null)
            item.setEnabled(enabled);
    }

    public static void setVisible(Menu menu, int id, boolean visible)
    {
        MenuUtils.setVisible(menu, id, visible);
    }

    public static void setChecked(Menu menu, int id, boolean checked)
    {
        MenuItem item = menu.findItem(id);
        if (item != null)
        {
            item.setCheckable(true);
            item.setChecked(checked);
        }
    }

    public static void setVisibleAndEnabled(Menu menu, int id, boolean value)
    {
        setVisible(menu, id, value);
        setEnabled(menu, id, value);
    }
}
