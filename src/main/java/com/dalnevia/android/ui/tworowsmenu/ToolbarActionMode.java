/*
 * Runs an action mode inside the two-row toolbar's items row. The constructor has the callback
 * create and prepare the mode's menu, adds that menu as a row, shows it as the special menu with
 * this object as its listener, and selects the row. Item clicks in the row go to the callback
 * until the mode finishes. Finishing calls the callback's destroy once and passes the kept row
 * index to showSubMenuRow.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dalnevia.android.ui.menu.Menu2;

import java.util.Collections;

/**
 * An action mode shown in the two-row toolbar's items row: the mode's menu becomes the special
 * row, its clicks go to the mode's callback, and finishing takes the row away again.
 */
public class ToolbarActionMode extends ActionMode implements ToolbarMenu.MenuListener
{
    private final Callback callback;
    private final ItemsMSTwoRowsToolbar items;
    private final Menu2 menu;
    private CharSequence title;
    private CharSequence subtitle;
    private View customView;
    private int row = -1;
    private boolean finished;

    public ToolbarActionMode(Callback callback, CharSequence title, ItemsMSTwoRowsToolbar items)
    {
        this.callback = callback;
        this.title = title;
        this.items = items;
        this.menu = new Menu2(items.getContext());
        // When the callback declines, no row is added and row stays -1, so finish, invalidate and
        // clicks do nothing.
        if (!callback.onCreateActionMode(this, menu)) {
            finished = true;
            return;
        }
        callback.onPrepareActionMode(this, menu);
        // The index addMenu returns is kept for finish.
        row = items.addMenu(menu, null, Collections.<Integer>emptySet());
        // With this object as listener, the row's clicks reach onItemSelected and its closing
        // reaches onMenuClosed.
        items.showSpecialMenu(menu, this, title, 0);
        items.selectRow(row, true, true, true);
    }

    @Override
    public void finish()
    {
        if (finished)
            return;
        // Set before the callback runs, so a second finish, from onMenuClosed or from inside
        // onDestroyActionMode, returns at once.
        finished = true;
        callback.onDestroyActionMode(this);
        if (row >= 0)
            items.showSubMenuRow(row);
    }

    @Override
    public void invalidate()
    {
        // Items are redrawn only when onPrepareActionMode returns true.
        if (!finished && callback.onPrepareActionMode(this, menu))
            items.refreshItems(menu);
    }

    @Override public void setTitle(CharSequence title) { this.title = title; }
    @Override public void setTitle(int resId) { setTitle(items.getContext().getText(resId)); }
    @Override public CharSequence getTitle() { return title; }
    @Override public void setSubtitle(CharSequence subtitle) { this.subtitle = subtitle; }
    @Override public void setSubtitle(int resId) { setSubtitle(items.getContext().getText(resId)); }
    @Override public CharSequence getSubtitle() { return subtitle; }
    @Override public void setCustomView(View view) { customView = view; }
    @Override public View getCustomView() { return customView; }
    @Override public Menu getMenu() { return menu; }
    @Override public MenuInflater getMenuInflater() { return new MenuInflater(items.getContext()); }

    // The special row's events

    @Override
    public void onItemSelected(MenuItem item, View view)
    {
        if (!finished)
            callback.onActionItemClicked(this, item);
    }

    @Override public void onMenuCreated(Menu menu, int rowIdx) { }
    @Override public void onMenuPrepared(Menu menu) { }
    /**
     * Closing the special menu ends the mode just as finish does.
     */
    @Override public void onMenuClosed(Menu menu) { finish(); }
    @Override public void onShown() { }
    @Override public void onHidden() { }
    @Override public void onMenuUpdated(Menu menu) { }
}
