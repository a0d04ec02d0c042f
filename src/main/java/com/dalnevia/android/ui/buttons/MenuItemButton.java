/*
 * Inflates a toolbar item's layout on the calling thread and hands the view to the callback before
 * inflateView returns.
 */
package com.dalnevia.android.ui.buttons;

import android.content.Context;
import android.support.v4.view.AsyncLayoutInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The plain toolbar button: the item's layout, inflated at once.
 */
public class MenuItemButton implements ButtonStyle
{
    private final LayoutInflater inflater;

    public MenuItemButton(Context context)
    {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void inflateView(int layoutResId, ViewGroup parent, AsyncLayoutInflater.OnInflateFinishedListener callback)
    {
        // Passing the parent with attachToRoot false gives the view the parent's layout params
        // without adding it to the parent.
        View view = inflater.inflate(layoutResId, parent, false);
        callback.onInflateFinished(view, layoutResId, parent);
    }
}
