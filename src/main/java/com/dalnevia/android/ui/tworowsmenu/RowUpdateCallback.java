package com.dalnevia.android.ui.tworowsmenu;

/** The helper knows the rows: the toolbar builds its tabs and rows from the helper's menu. */
final class RowUpdateCallback implements Runnable
{
    final TwoRowToolbar toolbar;

    RowUpdateCallback(TwoRowToolbar toolbar)
    {
        this.toolbar = toolbar;
    }

    @Override
    public void run()
    {
        toolbar.setTwoRowMenuHelper(toolbar.getTwoRowMenuHelper());
    }
}
