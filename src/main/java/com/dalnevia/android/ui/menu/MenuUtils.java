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

    /**
     * Enables or disables every item of the menu.
     */
    public static void setItemsEnabled(Menu menu, boolean enabled) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(enabled);
        }
    }
}
