package com.dalnevia.office.ui;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnevia.android.ui.menu.MenuUtils;

/**
 * Shows, hides, enables and locks the items of an editor's menu by their ids. A restricted item
 * shows but can't be used (the document or the licence doesn't allow it); a locked one is also
 * marked as locked in its title.
 */
public final class MenuHelper {

	private MenuHelper() {
	}

	public static void setItemsVisible(Menu menu, int[] itemIds, boolean visible) {
		for (int id : itemIds) {
			MenuUtils.setVisible(menu, id, visible);
		}
	}

	public static void setItemsEnabled(Menu menu, int[] itemIds, boolean enabled) {
		for (int id : itemIds) {
			MenuItem item = menu.findItem(id);
			if (item != null) {
				item.setEnabled(enabled);
			}
		}
	}

	public static void setItemRestricted(Menu menu, int itemId, boolean restricted) {
		MenuItem item = menu.findItem(itemId);
		if (item != null) {
			item.setEnabled(!restricted);
		}
	}

	public static void setItemLocked(Menu menu, int itemId, boolean locked) {
		MenuItem item = menu.findItem(itemId);
		if (item != null) {
			item.setEnabled(!locked);
			Drawable icon = item.getIcon();
			if (icon != null) {
				icon.setAlpha(locked ? 0x60 : 0xFF);
			}
		}
	}

	/** Sets the item's icon again, so that it draws the item's state. */
	public static void refreshItemIcon(Menu menu, int itemId) {
		MenuItem item = menu.findItem(itemId);
		if (item != null && item.getIcon() != null) {
			Drawable icon = item.getIcon();
			icon.setState(item.isEnabled() ? new int[] { android.R.attr.state_enabled } : new int[0]);
			item.setIcon(icon);
		}
	}
}
