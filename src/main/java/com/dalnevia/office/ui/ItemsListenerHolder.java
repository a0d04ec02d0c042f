package com.dalnevia.office.ui;

import android.view.View;

/**
 * The featured app's row of the share picker: a click launches it, or opens its store page.
 */
final class ItemsListenerHolder implements View.OnClickListener
{
    private final BottomSharePickerActivity activity;

    ItemsListenerHolder(BottomSharePickerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.launchFeatured();
    }
}
