package com.dalnevia.office.ui;

import android.content.res.Configuration;

/**
 * A view whose height is kept under a maximum that its owner sets; the owner hears its height
 * changes.
 */
public interface HeightGoverned
{
    interface HeightChangeListener
    {
        /** Whether the view may lay itself out again after it was capped. */
        boolean canRelayout();

        void onHeightChanged(int height);

        void onConfigurationChanged(Configuration newConfig);
    }

    void setMaxGovernedHeight(int maxHeight);

    void setChildHeightChangeListener(HeightChangeListener listener);

    int getLastMeasureSpecWidth();

    int getLastMeasureSpecHeight();
}
