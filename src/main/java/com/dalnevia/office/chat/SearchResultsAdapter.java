/*
 * Lists the messages a search found, one plain TextView per message showing its body. setItems
 * replaces the whole list and redraws it, and a tap passes that row's MessageItem to the
 * ItemListener.
 */
package com.dalnevia.office.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a chat that a search found, under the chat's row; a tap opens the message.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.Holder> {
    static final class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    private final Context context;
    private final List<MessageItem> items = new ArrayList<>();
    private ItemListAdapter.ItemListener listener;

    public SearchResultsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<MessageItem> messages) {
        items.clear();
        // The given messages are copied into this adapter's own list, so later changes to the
        // caller's list don't show until setItems is called again.
        items.addAll(messages);
        notifyDataSetChanged();
    }

    public void setItemListener(ItemListAdapter.ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(context);
        // The padding values are in pixels, not dp.
        text.setPadding(16, 8, 16, 8);
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final MessageItem item = items.get(position);
        ((TextView) holder.itemView).setText(item.body);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a listener set after the rows were bound
                // still gets the taps. While it is null, taps do nothing.
                if (listener != null)
                    listener.onItemClick(item, v);
            }
        });
    }
}
