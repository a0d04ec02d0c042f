package com.dalnevia.android.ui.tworowsmenu;

import android.view.View;

/**
 * A view of the two-row toolbar laid out in rows of items; focus is linked row by row.
 */
public interface RowContainer
{
    int getRows();

    /** The view that takes the focus of the row, or null to link none through this view. */
    default View getRowChild(int row)
    {
        return null;
    }
}
