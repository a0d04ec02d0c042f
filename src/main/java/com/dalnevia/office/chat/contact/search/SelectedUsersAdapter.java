/*
 * Adapter for the strip of picked people: a plain list in the order of picking, each row shown by
 * name, with a tap passed to the click listener. toggleSelection finds a row by getId(), while
 * remove uses the list's own equality check. Each change calls notifyDataSetChanged.
 */
package com.dalnevia.office.chat.contact.search;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnevia.libfilemng.R;
import com.dalnevia.office.chat.ChatItemClickSource;
import com.dalnevia.office.chat.contact.ContactItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of people picked for a new group; a tap on one takes it out.
 */
public class SelectedUsersAdapter extends RecyclerView.Adapter<SelectedUsersAdapter.Holder> implements ChatItemClickSource {
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.contact_name);
        }
    }

    private final LayoutInflater inflater;
    private final List<ContactItem> items = new ArrayList<>();
    private ChatItemClickListener<ContactItem> listener;

    public SelectedUsersAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setItemClickListener(ChatItemClickListener<?> listener) {
        this.listener = (ChatItemClickListener<ContactItem>) listener;
    }

    /** Adds or takes out the person; gives whether it is in the strip now. */
    public boolean toggleSelection(String id, ContactItem item) {
        // Scans by id. With rows A and B, toggling B removes the stored B row (not the item passed
        // in) and returns false; toggling C adds it at the end and returns true.
        for (ContactItem c : items)
            if (c.getId().equals(id)) {
                remove(c);
                return false;
            }
        add(item);
        return true;
    }

    public List<ContactItem> getItems() {
        // A copy, so callers can't change the strip without the notify.
        return new ArrayList<>(items);
    }

    public void setItems(List<ContactItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void add(ContactItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void remove(ContactItem item) {
        // Removes the first row equal to the item; add doesn't check ids, so a row added twice
        // loses only one copy here.
        items.remove(item);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.contact_selected_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final ContactItem item = items.get(position);
        holder.name.setText(item.getContactName());
        // A new listener is set on each bind, so a recycled holder reports the row it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(item, v);
            }
        });
    }
}
