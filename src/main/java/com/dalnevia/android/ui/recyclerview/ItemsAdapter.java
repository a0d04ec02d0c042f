package com.dalnevia.android.ui.recyclerview;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of AdapterItems; each item gives its own view type. The
 * adapter keeps its own copy of the list it is given, so it may insert and remove rows freely.
 * Subclass constructors prepare the first list once their fields are set.
 */
public abstract class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface Listener {
        void onHeaderClicked(int position);
    }

    /**
     * The host that feeds an adapter its rows and hears its header clicks.
     */
    public interface ItemDataProvider extends Listener {
    }

    protected final Listener listener;
    protected List<AdapterItem> items;
    /**
     * The RecyclerView this adapter is attached to, or null.
     */
    protected RecyclerView host;

    protected ItemsAdapter(Listener listener, List<? extends AdapterItem> items) {
        this.listener = listener;
        this.items = new ArrayList<AdapterItem>();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Replaces all rows. The list is copied, then prepared (sections, ads).
     */
    public void setItems(List<? extends AdapterItem> newItems) {
        List<AdapterItem> copy = new ArrayList<AdapterItem>();
        if (newItems != null) {
            copy.addAll(newItems);
        }
        this.items = copy;
        prepareItems(copy);
        notifyDataSetChanged();
    }

    /**
     * Lets subclasses rearrange a fresh list before it is shown.
     */
    protected void prepareItems(List<AdapterItem> items) {
    }

    public AdapterItem getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        host = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (host == recyclerView) {
            host = null;
        }
    }

    /**
     * Frees what the adapter holds once its view is gone.
     */
    public void release() {
    }
}
