package com.dalnevia.libfilemng.fragment.base;

import android.support.v7.widget.RecyclerView;
import android.content.res.ColorStateList;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevia.libfilemng.R;
import com.dalnevia.office.filesList.IListEntry;

/**
 * A row of an entry list: the entry bound to it and its views, found by id once and kept.
 */
public class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLayoutChangeListener {
    public IListEntry entry;
    public EntryAdapter adapter;
    /** How the list shows its rows; set by the list, else list mode with nothing selected. */
    public DirViewConfig config = new DirViewConfig();
    /** The folder the list shows, when the list belongs to one. */
    public DirViewHost dir;
    /** Thumbnail loading: the icon view the thumbnail goes to and the load running for this row. */
    public boolean listenerAttached;
    public ImageView boundIcon;
    public ThumbnailLoader.ThumbnailTask pendingTask;
    private final SparseArray<View> views = new SparseArray<>();
    private final SparseArray<ColorStateList> savedColors = new SparseArray<>();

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

    public ImageView iconView() {
        return getIconView();
    }

    public TextView nameView() {
        return getLabelView();
    }

    /** The second row's size text. */
    public TextView detailView() {
        return (TextView) findView(R.id.file_size);
    }

    /** The second row's description (date) text. */
    public TextView descView() {
        return (TextView) findView(R.id.list_item_description);
    }

    public ImageView gridIconView() {
        return (ImageView) findView(R.id.list_item_grid_icon);
    }

    public View thumbProgress() {
        return findView(R.id.list_item_thumb_progress);
    }

    /** Shown when the entry is shared with a group. */
    public ImageView groupIndicatorView() {
        return (ImageView) findView(R.id.is_shared_imageview);
    }

    /** Shows where the entry is (cloud, network...). */
    public ImageView indicatorView() {
        return (ImageView) findView(R.id.file_location_imageview);
    }

    /** The row's check box in multi-select. */
    public View actionView() {
        return findView(R.id.list_item_checkbox);
    }

    public ImageView secureView() {
        return (ImageView) findView(R.id.list_item_secure);
    }

    public ImageView thumbSecureView() {
        return (ImageView) findView(R.id.list_item_thumb_secure);
    }

    /** The entry's name. */
    public TextView getNameView() {
        return getLabelView();
    }

    /** The second row's size text. */
    public TextView getSizeView() {
        return detailView();
    }

    /** The second row's description text. */
    public TextView getDescriptionView() {
        return descView();
    }

    /** The part at the row's end (its menu button). */
    public View getExtraView() {
        return findView(R.id.entry_item_menu);
    }

    /** Keeps the view's text colours under the key, once, so a later bind can put them back. */
    public void saveTextColor(TextView view, int key) {
        if (savedColors.get(key) == null)
            savedColors.put(key, view.getTextColors());
    }

    /** The text colours kept under the key; null when none were. */
    public ColorStateList getSavedTextColor(int key) {
        return savedColors.get(key);
    }

    // the views of a chat row (chats_list_item)

    public com.dalnevia.office.chat.AvatarView getAvatarView() {
        return (com.dalnevia.office.chat.AvatarView) findView(R.id.chat_avatar);
    }

    public TextView getDateView() {
        return (TextView) findView(R.id.chat_date);
    }

    public TextView getUnreadCountView() {
        return (TextView) findView(R.id.chat_unread_count);
    }

    public android.support.v7.widget.RecyclerView getSearchResultsView() {
        return (android.support.v7.widget.RecyclerView) findView(R.id.chat_search_results);
    }

    public View getMutedIcon() {
        return findView(R.id.chat_muted);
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

    /**
     * The icon view got its size (or a new one): bind again so the thumbnail of that size loads.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v == boundIcon && entry != null && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop))
            entry.bindView(this);
    }
}
