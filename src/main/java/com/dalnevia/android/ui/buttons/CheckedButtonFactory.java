package com.dalnevia.android.ui.buttons;

import android.content.Context;
import android.support.v4.view.AsyncLayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The button of a dropdown item (an item whose choices open in a list): the item's layout, shown
 * selected so it reads as a choice.
 */
public class CheckedButtonFactory extends MenuItemButton
{
    public CheckedButtonFactory(Context context)
    {
        super(context);
    }

    @Override
    public void inflateView(int layoutResId, ViewGroup parent, final AsyncLayoutInflater.OnInflateFinishedListener callback)
    {
        super.inflateView(layoutResId, parent, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View view, int resid, ViewGroup parent) {
                view.setSelected(true);
                callback.onInflateFinished(view, resid, parent);
            }
        });
    }
}
