/*
 * Adapter base for entry rows. Its focus listener scrolls the attached RecyclerView to a row that
 * gains focus, and each bind copies contextMenuEnabled into the menu and indicator flags before
 * the parent binds.
 */
package com.dalnevia.android.ui.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

/**
 * FileBrowserAdapter for entry rows. A focused row is scrolled into view; the entry menu button
 * and indicators follow contextMenuEnabled.
 */
public abstract class EntriesAdapter extends FileBrowserAdapter {
    protected boolean showIndicators = true;
    protected boolean showEntryMenu = true;
    protected final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && host != null) {
                int position = host.getChildAdapterPosition(v);
                // A view that is no longer tied to an adapter row reports NO_POSITION, and it
                // cannot be scrolled to.
                if (position != RecyclerView.NO_POSITION) {
                    host.scrollToPosition(position);
                }
            }
        }
    };

    protected EntriesAdapter(Listener listener, List<? extends AdapterItem> items) {
        super(listener, items);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // This is set before the super call so the bind below sees the current menu setting.
        showEntryMenu = contextMenuEnabled;
        showIndicators = contextMenuEnabled;
        super.onBindViewHolder(holder, position, payloads);
    }
}
