package com.dalnevia.android.ui.tworowsmenu;

import android.view.View;

/**
 * A view of the two-row toolbar laid out in rows of items; focus is linked row by row.
 */
public interface RowContainer
{
    int getRows();

    /** The last view of the row: its focus goes right to the next view. */
    View getRowChild(int row);

    /** The first view of the row: the view before it hands its focus to it. */
    View getRowItem(int row);
}
