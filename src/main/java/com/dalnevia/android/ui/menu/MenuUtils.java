package com.dalnevia.android.ui.menu;

import android.view.Menu;
import android.view.MenuItem;

public final class MenuUtils {
    private MenuUtils() {
    }

    /**
     * Shows or hides the item with this id, if the menu has one.
     */
    public static void setVisible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }
}
