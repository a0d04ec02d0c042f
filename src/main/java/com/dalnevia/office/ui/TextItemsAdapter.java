package com.dalnevia.office.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of texts (a popup's spelling suggestions, its languages) with one item selected; a tap
 * selects the item and tells the container.
 */
public class TextItemsAdapter extends RecyclerView.Adapter<TextItemsAdapter.ItemHolder>
{
    /** Hears the item the user tapped. */
    public interface ItemsContainer
    {
        void onItemSelected(Object item);
    }

    public ItemsContainer itemsContainer;
    /** The selected item's position, -1: none. */
    public int selectedPosition = -1;
    private final List<Object> items = new ArrayList<Object>();

    public void setItems(List<?> items)
    {
        this.items.clear();
        this.items.addAll(items);
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setSelectedItem(Object item)
    {
        selectedPosition = items.indexOf(item);
        notifyDataSetChanged();
    }

    /** The item at the position, null outside the list. */
    public Object getItem(int position)
    {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The text a row shows for the item. */
    protected CharSequence getText(Object item)
    {
        return String.valueOf(item);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        TextView view = new TextView(parent.getContext());
        int padding = Math.round(8 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position)
    {
        TextView view = (TextView) holder.itemView;
        view.setText(getText(items.get(position)));
        view.setSelected(position == selectedPosition);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Object item = getItem(holder.getAdapterPosition());
                setSelectedItem(item);
                if (itemsContainer != null)
                    itemsContainer.onItemSelected(item);
            }
        });
    }

    public static class ItemHolder extends RecyclerView.ViewHolder
    {
        ItemHolder(View view)
        {
            super(view);
        }
    }
}
