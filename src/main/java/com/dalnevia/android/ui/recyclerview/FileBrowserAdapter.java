/*
 * Adds grid support to the sectioned adapter. On attach it reads the layout manager, and for a
 * grid it copies the span count into columnCount and installs a span lookup so full-span view
 * types fill a whole row.
 */
package com.dalnevia.android.ui.recyclerview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Sectioned adapter of the file browser screens. In a grid, headers, ads and other full-span rows
 * take a whole row.
 */
public abstract class FileBrowserAdapter extends HeaderItemsAdapter {
    /**
     * Whether the entry menu (button, long press) is offered.
     */
    public boolean contextMenuEnabled = true;

    protected FileBrowserAdapter(Listener listener, List<? extends AdapterItem> items) {
        super(listener, items);
    }

    /**
     * An out-of-range position gives null from the parent, and the cast lets null through.
     */
    @Override
    public FileBrowserItem getItem(int position) {
        return (FileBrowserItem) super.getItem(position);
    }

    public void setLayoutManager(RecyclerView.LayoutManager lm) {
        if (lm instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) lm;
            columnCount = grid.getSpanCount();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Out-of-range positions get one span instead of reaching getItemViewType,
                    // whose items.get would throw on them.
                    if (position < 0 || position >= getItemCount()) {
                        return 1;
                    }
                    // With 3 spans, a header (type 0) takes 3 and an entry (type 1) takes 1, so
                    // entries fill rows of three.
                    return isFullSpanViewType(getItemViewType(position)) ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        setLayoutManager(recyclerView.getLayoutManager());
    }
}
