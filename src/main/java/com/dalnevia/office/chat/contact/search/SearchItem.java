/*
 * Adapter for the contact picker list. It holds the rows in order and a map of picked rows keyed
 * by row id, and it binds each row to a name, optional details and a checkbox. Taps on the
 * permission and invite rows go to actionListener, and taps on other selectable rows go to the
 * click listener. The picked map is kept across setItems and clear, so picks survive new search
 * results. In single selection mode, picking a row drops the earlier pick.
 */
package com.dalnevia.office.chat.contact.search;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnevia.libfilemng.R;
import com.dalnevia.office.chat.ChatItemClickSource;
import com.dalnevia.office.chat.contact.ContactItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the contact picker: section headers, people and groups to pick (ticked when
 * picked), and the picker's own rows (allow reading the contacts, invite, syncing). In selection
 * mode a tap picks one row only; otherwise rows are added to the picked ones.
 */
public class SearchItem extends RecyclerView.Adapter<SearchItem.Holder> implements ChatItemClickSource {
    public static final String HEADER_ID = "header";
    public static final String CONTACTS_PERMISSION_ID = "contacts_permission";
    /** The row asking to allow reading the contacts: the same row as CONTACTS_PERMISSION_ID. */
    public static final String ADD_CONTACTS_ID = CONTACTS_PERMISSION_ID;
    public static final String INVITE_ID = "invite";
    public static final String SYNCING_ID = "syncing";
    /** The group being put together in the picker. */
    public static final String GROUP_ID = "new_group";

    /** Loads the people's pictures; the cloud keeps none, so there is nothing to cancel. */
    public static final class ThumbnailLoader {
        public void cancelAll() {
        }
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView details;
        final CheckBox selected;

        Holder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.contact_name);
            details = (TextView) view.findViewById(R.id.contact_details);
            selected = (CheckBox) view.findViewById(R.id.contact_selected);
        }
    }

    public final ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
    public SearchActionListener actionListener;
    public boolean sectionsEnabled = true;
    private final LayoutInflater inflater;
    private final List<ContactItem> items = new ArrayList<>();
    /**
     * Picked rows keyed by getId(). The LinkedHashMap keeps the order of picking, and
     * getSelectedItems hands out this map itself.
     */
    private final Map<String, ContactItem> selected = new LinkedHashMap<>();
    private ChatItemClickListener<ContactItem> listener;
    private boolean selectionMode;

    public SearchItem(Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    /** The picker's own rows that act when tapped. */
    static boolean isAction(String id) {
        return CONTACTS_PERMISSION_ID.equals(id) || INVITE_ID.equals(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setItemClickListener(ChatItemClickListener<?> listener) {
        this.listener = (ChatItemClickListener<ContactItem>) listener;
    }

    public void setSelectionMode(boolean single) {
        selectionMode = single;
    }

    public void setItems(List<ContactItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public List<ContactItem> getItems() {
        // Returns a copy, so callers can't change the rows without a notify.
        return new ArrayList<>(items);
    }

    public void insertItem(int position, ContactItem item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    public void removeItem(ContactItem item) {
        items.remove(item);
        // Removing a row also drops its pick; clear() below leaves the picks as they are.
        selected.remove(item.getId());
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Picks or unpicks the row; gives whether it is picked now. */
    public boolean toggleSelection(String id, ContactItem item) {
        // Example in single mode with A picked: tapping B clears A, adds B and returns true, and
        // tapping B again removes it and returns false, so nothing is picked. In multi mode A
        // would stay picked.
        boolean pick = !selected.containsKey(id);
        if (pick && selectionMode)
            selected.clear();
        if (pick)
            selected.put(id, item);
        else
            selected.remove(id);
        // Rebinds every row so each checkbox matches the map; this is needed because in single
        // mode a row other than the tapped one may have lost its tick.
        notifyDataSetChanged();
        return pick;
    }

    public void deselect(String id) {
        selected.remove(id);
        notifyDataSetChanged();
    }

    public boolean isSelected(String id) {
        return selected.containsKey(id);
    }

    public boolean hasSelection() {
        return !selected.isEmpty();
    }

    public boolean hasMultipleSelection() {
        return selected.size() > 1;
    }

    public Map<String, ContactItem> getSelectedItems() {
        return selected;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.contact_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final ContactItem item = items.get(position);
        // Header rows are told apart by their id. With sections off they are shrunk to zero size,
        // not taken out, so the positions of the other rows stay the same.
        boolean header = HEADER_ID.equals(item.getId());
        if (header && !sectionsEnabled) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            return;
        }
        // Visibility and layout params are set again on every bind because holders are recycled
        // and may come from a shrunk header.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.name.setText(item.getContactName());
        holder.name.setAllCaps(header);
        String details = item.getContactDetails();
        holder.details.setText(details);
        holder.details.setVisibility(details == null ? View.GONE : View.VISIBLE);
        // Action rows are selectable so they get a click handler, but they show no checkbox.
        boolean pickable = item.isSelectable() && !isAction(item.getId());
        holder.selected.setVisibility(pickable ? View.VISIBLE : View.GONE);
        holder.selected.setChecked(isSelected(item.getId()));
        // A row that isn't selectable gets a null listener, which also removes any handler left on
        // a recycled holder.
        View.OnClickListener click = item.isSelectable() ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action rows go to actionListener only when one is set; otherwise they go to the
                // item listener like any other row.
                if (INVITE_ID.equals(item.getId()) && actionListener != null)
                    actionListener.onInvite();
                else if (CONTACTS_PERMISSION_ID.equals(item.getId()) && actionListener != null)
                    actionListener.onRequestContactsPermission();
                else if (listener != null)
                    listener.onItemClick(item, v);
            }
        } : null;
        holder.itemView.setOnClickListener(click);
        holder.name.setOnClickListener(click);
        holder.selected.setOnClickListener(click);
        holder.itemView.setClickable(click != null);
    }
}
