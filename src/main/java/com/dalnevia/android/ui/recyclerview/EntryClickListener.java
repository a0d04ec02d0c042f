package com.dalnevia.android.ui.recyclerview;

import android.view.View;

/**
 * Receives clicks on the rows of an EntriesAdapter, including its section headers.
 */
public interface EntryClickListener extends HeaderItemsAdapter.HeaderClickListener {
    void onEntryClicked(AdapterItem item);

    boolean onEntryLongClicked(EntryItem item, View view);
}
