package com.dalnevia.libfilemng.fragment.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevia.libfilemng.R;
import com.dalnevia.office.filesList.IListEntry;

/**
 * A row of an entry list: the entry bound to it and its views, found by id once and kept.
 */
public class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public IListEntry entry;
    public EntryAdapter adapter;
    private final SparseArray<View> views = new SparseArray<>();

    public EntryViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The row's view with the id, or null when the row has none.
     */
    public View findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null)
                views.put(id, view);
        }
        return view;
    }

    public TextView getLabelView() {
        return (TextView) findView(R.id.list_item_label);
    }

    public ImageView getIconView() {
        return (ImageView) findView(R.id.list_item_icon);
    }

    public static void setEnabledFor(View view, boolean enabled) {
        if (view != null)
            view.setEnabled(enabled);
    }

    /**
     * A click on the row or on one of its buttons goes to the adapter.
     */
    @Override
    public void onClick(View v) {
        if (adapter != null && entry != null)
            adapter.onEntryClicked(this, v);
    }
}
