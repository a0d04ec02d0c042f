/*
 * Keeps a menu's items in a list sorted by their order value and implements both Menu and SubMenu
 * over it, so menu inflation and code can fill it through the standard calls. addSubMenu adds an
 * item plus a child Menu2 linked both ways: the item holds the sub menu, and the sub menu holds
 * the item as parentItem, which getItem returns and setIcon updates. Lookups by id also search sub
 * menus, depth first, while group calls change only this menu's own items. Header calls, shortcuts
 * and intent options leave the items unchanged.
 */
package com.dalnevia.android.ui.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A menu of MenuItem2 items, filled from an editor's menu resource (MenuInflater) or by code; the
 * two-row toolbar shows it. A sub menu is a Menu2 too, headed by the item that opens it.
 */
public class Menu2 implements SubMenu
{
    protected final Context context;
    private final List<MenuItem2> items = new ArrayList<MenuItem2>();
    /**
     * The item that opens this menu when it is a sub menu. It is null for a top-level menu, and
     * then setIcon changes nothing and getItem returns null.
     */
    private final MenuItem2 parentItem;
    private boolean qwerty;

    public Menu2(Context context)
    {
        this(context, null);
    }

    protected Menu2(Context context, MenuItem2 parentItem)
    {
        this.context = context;
        this.parentItem = parentItem;
    }

    /** A new item of this menu (not added to it). */
    protected MenuItem2 newItem(int groupId, int itemId, int order, CharSequence title)
    {
        // A subclass can override this to make its own item type; addItem uses it for every item,
        // sub menu items included.
        return new MenuItem2(context, groupId, itemId, order, title);
    }

    /** The item at the index, in the menu's order. */
    public final MenuItem2 getItemAt(int index)
    {
        return items.get(index);
    }

    /** The item with the id, in this menu or its sub menus; null when there is none. */
    public final MenuItem2 findItemById(int id)
    {
        // Each item is checked before its sub menu, so an id at this level wins over the same id
        // deeper down. Items added without an id all have 0, so findItemById(0) gives the first of
        // them.
        for (MenuItem2 item : items) {
            if (item.getItemId() == id)
                return item;
            if (item.hasSubMenu()) {
                MenuItem2 found = ((Menu2) item.getSubMenu()).findItemById(id);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private MenuItem2 addItem(int groupId, int itemId, int order, CharSequence title)
    {
        final MenuItem2 item = newItem(groupId, itemId, order, title);
        items.add(item);
        // Sorting after each add keeps the list ordered by getOrder. Collections.sort is stable,
        // so equal orders keep their adding order: A(0), B(0), C(5), then D(0) gives A, B, D, C.
        Collections.sort(items, new Comparator<MenuItem2>() {
            @Override
            public int compare(MenuItem2 a, MenuItem2 b) {
                return a.getOrder() - b.getOrder();
            }
        });
        return item;
    }

    /**
     * The title-only forms give group, id and order 0.
     */
    @Override public MenuItem add(CharSequence title) { return addItem(0, 0, 0, title); }
    @Override public MenuItem add(int titleRes) { return addItem(0, 0, 0, context.getText(titleRes)); }
    @Override public MenuItem add(int groupId, int itemId, int order, CharSequence title) { return addItem(groupId, itemId, order, title); }
    @Override public MenuItem add(int groupId, int itemId, int order, int titleRes) { return addItem(groupId, itemId, order, context.getText(titleRes)); }
    @Override public SubMenu addSubMenu(CharSequence title) { return addSubMenu(0, 0, 0, title); }
    @Override public SubMenu addSubMenu(int titleRes) { return addSubMenu(0, 0, 0, context.getText(titleRes)); }
    @Override public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) { return addSubMenu(groupId, itemId, order, context.getText(titleRes)); }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title)
    {
        MenuItem2 item = addItem(groupId, itemId, order, title);
        // The sub menu shares this menu's context and keeps the new item as its header item, so
        // setIcon on the sub menu sets that item's icon.
        Menu2 sub = new Menu2(context, item);
        item.setSubMenu(sub);
        return sub;
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems)
    {
        return 0;
    }

    @Override
    public void removeItem(int id)
    {
        // Only the first item with the id is removed, and sub menus are not searched.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getItemId() == id) {
                items.remove(i);
                return;
            }
    }

    @Override
    public void removeGroup(int groupId)
    {
        // Walking backwards lets remove(i) drop an item without skipping the one that moves into
        // index i.
        for (int i = items.size() - 1; i >= 0; i--)
            if (items.get(i).getGroupId() == groupId)
                items.remove(i);
    }

    @Override public void clear() { items.clear(); }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive)
    {
        for (MenuItem2 item : items)
            if (item.getGroupId() == group)
                item.setCheckable(checkable);
    }

    @Override
    public void setGroupVisible(int group, boolean visible)
    {
        for (MenuItem2 item : items)
            if (item.getGroupId() == group)
                item.setVisible(visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled)
    {
        for (MenuItem2 item : items)
            if (item.getGroupId() == group)
                item.setEnabled(enabled);
    }

    @Override
    public boolean hasVisibleItems()
    {
        // Only this level is checked. An item counts as visible by its own flag, even when its sub
        // menu has no visible item.
        for (MenuItem2 item : items)
            if (item.isVisible())
                return true;
        return false;
    }

    @Override public MenuItem findItem(int id) { return findItemById(id); }
    @Override public int size() { return items.size(); }
    @Override public MenuItem getItem(int index) { return items.get(index); }
    @Override public void close() { }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags)
    {
        return false;
    }

    @Override public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }

    @Override
    public boolean performIdentifierAction(int id, int flags)
    {
        // The sub menus are searched too. The result is false when no item has the id, or when the
        // item's click listener is absent or returns false.
        MenuItem2 item = findItemById(id);
        return item != null && item.invoke();
    }

    @Override public void setQwertyMode(boolean isQwerty) { qwerty = isQwerty; }

    // SubMenu: the header is the item that opens this menu.

    @Override public SubMenu setHeaderTitle(int titleRes) { return this; }
    /**
     * Header calls keep nothing and return this menu for chaining; the item that opens the menu
     * stands as its header.
     */
    @Override public SubMenu setHeaderTitle(CharSequence title) { return this; }
    @Override public SubMenu setHeaderIcon(int iconRes) { return this; }
    @Override public SubMenu setHeaderIcon(Drawable icon) { return this; }
    @Override public SubMenu setHeaderView(View view) { return this; }
    @Override public void clearHeader() { }

    @Override
    public SubMenu setIcon(int iconRes)
    {
        // A top-level menu has no parent item, so the icon is dropped.
        if (parentItem != null)
            parentItem.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon)
    {
        if (parentItem != null)
            parentItem.setIcon(icon);
        return this;
    }

    @Override public MenuItem getItem() { return parentItem; }
}
