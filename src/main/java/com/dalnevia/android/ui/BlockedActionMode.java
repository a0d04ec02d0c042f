/*
 * An ActionMode that shows nothing. The setters only store the title, subtitle and custom view so
 * that the getters can return them, and invalidate does nothing. finish only hands the mode to the
 * callback's onDestroyActionMode. The menu belongs to a PopupMenu that is never shown, so callers
 * still get a real Menu to fill.
 */
package com.dalnevia.android.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The action mode a text view gets when its own selection bar is not wanted: nothing is shown and
 * the callback only hears that the mode ended.
 */
public class BlockedActionMode extends ActionMode
{
    private final View view;
    private final ActionMode.Callback callback;
    private final Menu menu;
    private CharSequence title;
    private CharSequence subtitle;
    private View customView;

    public BlockedActionMode(View view, ActionMode.Callback callback)
    {
        this.view = view;
        this.callback = callback;
        // The PopupMenu is used only for its Menu object. Items added to it are never displayed.
        this.menu = new PopupMenu(view.getContext(), view).getMenu();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    @Override
    public void setTitle(int resId)
    {
        // The string is resolved at once from the view's context, so getTitle returns the text
        // rather than the id.
        this.title = view.getContext().getString(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle)
    {
        this.subtitle = subtitle;
    }

    @Override
    public void setSubtitle(int resId)
    {
        this.subtitle = view.getContext().getString(resId);
    }

    @Override
    public void setCustomView(View view)
    {
        this.customView = view;
    }

    /**
     * Nothing is on screen, so there is nothing to refresh, and the callback's onPrepareActionMode
     * is not called from here.
     */
    @Override
    public void invalidate()
    {
    }

    @Override
    public void finish()
    {
        // With no callback, finish has no effect.
        if (callback != null)
            callback.onDestroyActionMode(this);
    }

    @Override
    public Menu getMenu()
    {
        return menu;
    }

    @Override
    public CharSequence getTitle()
    {
        return title;
    }

    @Override
    public CharSequence getSubtitle()
    {
        return subtitle;
    }

    @Override
    public View getCustomView()
    {
        return customView;
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return new MenuInflater(view.getContext());
    }
}
