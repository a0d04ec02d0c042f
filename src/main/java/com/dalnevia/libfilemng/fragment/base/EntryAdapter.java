package com.dalnevia.libfilemng.fragment.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevia.office.filesList.IListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries, each shown with its own layout (IListEntry.getLayoutResId) and bound by the
 * entry itself.
 */
public class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<? extends IListEntry> entries = new ArrayList<>();
    /** The selection of the list the adapter shows, when it has one. */
    public DirViewConfig.Selection selection = new DirViewConfig.Selection();

    public void setEntries(List<? extends IListEntry> entries) {
        this.entries = entries != null ? entries : new ArrayList<IListEntry>();
        notifyDataSetChanged();
    }

    /** As setEntries; the flags (animate, keep the selection) change nothing in this adapter. */
    public void setEntries(List<? extends IListEntry> entries, boolean animate, boolean keepSelection) {
        setEntries(entries);
    }

    public List<? extends IListEntry> getEntries() {
        return entries;
    }

    public IListEntry getEntry(int position) {
        return getEntries().get(position);
    }

    @Override
    public int getItemCount() {
        return getEntries().size();
    }

    /**
     * The view type is the entry's layout.
     */
    @Override
    public int getItemViewType(int position) {
        return getEntry(position).getLayoutResId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        final EntryViewHolder holder = new EntryViewHolder(view);
        holder.adapter = this;
        view.setOnClickListener(holder);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return holder.entry != null && onEntryLongClicked(holder, v);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((EntryViewHolder) holder, position);
    }

    public void bindItem(EntryViewHolder holder, int position) {
        IListEntry entry = getEntry(position);
        holder.entry = entry;
        holder.itemView.setClickable(entry.isClickable());
        holder.itemView.setFocusable(entry.isFocusable());
        entry.bindView(holder);
    }

    /**
     * A row was clicked; v is the row or one of its buttons.
     */
    public void onEntryClicked(EntryViewHolder holder, View v) {
    }

    /**
     * A row was long-pressed; true when that was taken (a menu shown).
     */
    public boolean onEntryLongClicked(EntryViewHolder holder, View v) {
        return false;
    }
}
