package com.dalnevia.office.chat;

import android.view.View;

/**
 * Lists of chat items (messages found by a search) and the listener of taps on their rows.
 */
public final class ItemListAdapter {
    private ItemListAdapter() {
    }

    public interface ItemListener {
        void onItemClick(Object holder, View view);

        void onItemLongClick(Object holder, View view);
    }
}
