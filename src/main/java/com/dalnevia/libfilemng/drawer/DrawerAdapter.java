/*
 * Shows the controller's entry list and forwards clicks to it; getEntries reads the controller's
 * current list on each call rather than keeping a copy.
 */
package com.dalnevia.libfilemng.drawer;

import android.view.View;

import com.dalnevia.libfilemng.fragment.base.EntryAdapter;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;
import com.dalnevia.office.filesList.IListEntry;

import java.util.List;

/**
 * The drawer's list: the controller's entries; a click on one goes to the controller's handlers.
 */
public class DrawerAdapter extends EntryAdapter {
    public final DrawerController header;

    public DrawerAdapter(DrawerController header) {
        this.header = header;
        // Registering lets the controller's rebuild call notifyDataSetChanged on this adapter.
        header.addAdapter(this);
    }

    @Override
    public List<? extends IListEntry> getEntries() {
        return header.getEntries();
    }

    @Override
    public void onEntryClicked(EntryViewHolder holder, View v) {
        if (holder.entry != null && holder.entry.isClickable())
            header.onEntryClicked(holder.entry);
    }
}
