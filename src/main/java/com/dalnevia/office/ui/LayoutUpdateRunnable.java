package com.dalnevia.office.ui;

import android.view.ViewGroup;

/**
 * Lays a FullscreenDialog's window out again for its pane, after a width or configuration change.
 */
final class LayoutUpdateRunnable implements Runnable
{
    private final FullscreenDialog dialog;
    private final ViewGroup pane;

    LayoutUpdateRunnable(FullscreenDialog dialog, ViewGroup pane)
    {
        this.dialog = dialog;
        this.pane = pane;
    }

    @Override
    public void run()
    {
        dialog.layoutWindow(pane);
    }
}
