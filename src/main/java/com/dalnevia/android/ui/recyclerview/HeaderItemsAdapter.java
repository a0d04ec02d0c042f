package com.dalnevia.android.ui.recyclerview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ItemsAdapter with sections: each FileBrowserHeaderItem starts a section that runs to the next
 * header. A collapsible section shows getCollapsedRowCount() rows while collapsed; its other rows
 * wait in headerChildren under the section title. Section states are kept by title in
 * headerStates, so they survive a reload or a new adapter that takes the same map.
 */
public abstract class HeaderItemsAdapter extends ItemsAdapter {
    public interface HeaderClickListener {
        void onHeaderClick(int headerIndex);
    }

    public Map<String, FileBrowserHeaderItem.State> headerStates = new HashMap<String, FileBrowserHeaderItem.State>();
    protected final Map<String, List<ListItem>> headerChildren = new HashMap<String, List<ListItem>>();
    /**
     * Entries per row: 1 in a list, the span count in a grid.
     */
    protected int columnCount = 1;

    protected HeaderItemsAdapter(Listener listener, List<? extends AdapterItem> items) {
        super(listener, items);
        prepareItems(this.items);
    }

    protected int getCollapsedRowCount() {
        return 1;
    }

    /**
     * Entries one row holds between startPos and endPos.
     */
    protected int countItems(int startPos, int endPos) {
        return columnCount;
    }

    protected boolean isFullSpanViewType(int itemType) {
        return itemType != 1;
    }

    public final boolean isHeader(int position) {
        AdapterItem item = getItem(position);
        return item instanceof FileBrowserHeaderItem;
    }

    /**
     * First header after position, or -1.
     */
    protected final int nextHeaderPosition(int position) {
        for (int i = position + 1; i < items.size(); i++) {
            if (items.get(i) instanceof FileBrowserHeaderItem) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The header of the section holding position (position itself if it is a header), or -1.
     */
    protected final int getHeaderIndex(int position) {
        for (int i = Math.min(position, items.size() - 1); i >= 0; i--) {
            if (items.get(i) instanceof FileBrowserHeaderItem) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index just past the last row of the section that starts at headerIndex.
     */
    protected final int getSectionEndPosition(int headerIndex) {
        int next = nextHeaderPosition(headerIndex);
        return next == -1 ? items.size() : next;
    }

    private int getVisibleCount(int headerIndex) {
        return getCollapsedRowCount() * countItems(headerIndex + 1, getSectionEndPosition(headerIndex));
    }

    @Override
    protected void prepareItems(List<AdapterItem> items) {
        super.prepareItems(items);
        headerChildren.clear();
        int i = 0;
        while (i < items.size()) {
            AdapterItem item = items.get(i);
            if (!(item instanceof FileBrowserHeaderItem)) {
                i++;
                continue;
            }
            FileBrowserHeaderItem header = (FileBrowserHeaderItem) item;
            FileBrowserHeaderItem.State state = FileBrowserHeaderItem.State.fixed;
            // Short sections have nothing to hide and stay fixed.
            if (header.isCollapsible() && getSectionEndPosition(i) - i - 1 > getVisibleCount(i)) {
                state = headerStates.get(header.title);
                if (state == null || state == FileBrowserHeaderItem.State.fixed) {
                    state = FileBrowserHeaderItem.State.expanded;
                }
            }
            setSectionState(i, state);
            i = getSectionEndPosition(i);
        }
    }

    /**
     * Sets the state of a section while the list is prepared; a collapsed section moves its
     * hidden rows aside.
     */
    protected void setSectionState(int headerIndex, FileBrowserHeaderItem.State state) {
        FileBrowserHeaderItem header = (FileBrowserHeaderItem) items.get(headerIndex);
        header.state = state;
        if (state == FileBrowserHeaderItem.State.collapsed) {
            hideRows(headerIndex);
        }
    }

    private int hideRows(int headerIndex) {
        FileBrowserHeaderItem header = (FileBrowserHeaderItem) items.get(headerIndex);
        int from = headerIndex + 1 + getVisibleCount(headerIndex);
        int end = getSectionEndPosition(headerIndex);
        List<ListItem> hidden = new ArrayList<ListItem>();
        for (int i = from; i < end; i++) {
            hidden.add((ListItem) items.remove(from));
        }
        headerChildren.put(header.title, hidden);
        return hidden.size();
    }

    protected void expandSection(int headerIndex) {
        FileBrowserHeaderItem header = (FileBrowserHeaderItem) items.get(headerIndex);
        header.state = FileBrowserHeaderItem.State.expanded;
        headerStates.put(header.title, header.state);
        List<ListItem> hidden = headerChildren.remove(header.title);
        if (hidden != null && !hidden.isEmpty()) {
            int at = getSectionEndPosition(headerIndex);
            items.addAll(at, hidden);
            notifyItemRangeInserted(at, hidden.size());
        }
        notifyItemChanged(headerIndex);
    }

    protected void collapseSection(int headerIndex) {
        FileBrowserHeaderItem header = (FileBrowserHeaderItem) items.get(headerIndex);
        header.state = FileBrowserHeaderItem.State.collapsed;
        headerStates.put(header.title, header.state);
        int from = headerIndex + 1 + getVisibleCount(headerIndex);
        int count = hideRows(headerIndex);
        if (count > 0) {
            notifyItemRangeRemoved(from, count);
        }
        notifyItemChanged(headerIndex);
    }

    /**
     * Collapses an expanded section and expands a collapsed one; fixed sections stay.
     */
    public void toggleSection(int headerIndex) {
        if (!isHeader(headerIndex)) {
            return;
        }
        FileBrowserHeaderItem header = (FileBrowserHeaderItem) items.get(headerIndex);
        if (header.state == FileBrowserHeaderItem.State.collapsed) {
            expandSection(headerIndex);
        } else if (header.state == FileBrowserHeaderItem.State.expanded) {
            collapseSection(headerIndex);
        }
    }
}
