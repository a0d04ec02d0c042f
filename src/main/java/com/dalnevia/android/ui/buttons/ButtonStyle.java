package com.dalnevia.android.ui.buttons;

import android.support.v4.view.AsyncLayoutInflater;
import android.view.ViewGroup;

/**
 * Makes the view of a toolbar item from a layout; the callback gets it.
 */
public interface ButtonStyle
{
    void inflateView(int layoutResId, ViewGroup parent, AsyncLayoutInflater.OnInflateFinishedListener callback);
}
