package com.dalnevia.office.fragment;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.dalnevia.android.ui.recyclerview.AdapterItem;
import com.dalnevia.android.ui.recyclerview.EntryItem;
import com.dalnevia.android.ui.recyclerview.FileBrowserAdapter;
import com.dalnevia.android.ui.recyclerview.FileBrowserEntryItem;
import com.dalnevia.android.ui.recyclerview.HeaderItemsAdapter;
import com.dalnevia.android.ui.recyclerview.ItemsAdapter;
import com.dalnevia.android.ui.recyclerview.ModeUpdateListener;
import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.libfilemng.fragment.base.DirViewMode;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.officeCommon.R;

import java.util.List;
import java.util.Set;

/**
 * A location screen that shows its entries in one RecyclerView (R.id.templates_view) without the
 * full directory machinery: a click opens the entry, a long click or the row's menu button shows
 * the entry menu, and header clicks collapse or expand sections.
 */
public abstract class LightweightFilesFragment extends BasicDirFragment
    implements ItemsAdapter.ItemDataProvider, ModeUpdateListener {
    protected boolean fabEnabled;

    /**
     * Loading is the same as refreshing here: the content comes from one loader.
     */
    @Override
    public void loadEntries() {
        refresh();
    }

    public void reload() {
        refresh();
    }

    protected View getFabView() {
        return null;
    }

    protected View getViewAboveList() {
        return null;
    }

    /**
     * Shows the floating action button while the screen has it enabled.
     */
    protected void updateVisibility() {
        View fab = getFabView();
        if (fab != null) {
            fab.setVisibility(fabEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Name, location, size and date of the entry in a dialog.
     */
    protected void showProperties(IListEntry entry) {
        StringBuilder text = new StringBuilder();
        Uri parent = entry.getParentUri();
        if (parent != null) {
            text.append(parent.toString()).append('\n');
        }
        if (!entry.isDirectory()) {
            text.append(Formatter.formatFileSize(getActivity(), entry.getFileSize())).append('\n');
        }
        if (entry.getTimestamp() > 0) {
            text.append(DateFormat.getDateFormat(getActivity()).format(entry.getTimestamp()));
        }
        new AlertDialog.Builder(getActivity()).setTitle(entry.getName()).setMessage(text)
            .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The entry a share acts on; with resolve, the entry behind its resolved (e.g. cloud) URI,
     * when one can be made.
     */
    protected IListEntry getShareEntry(IListEntry entry, boolean resolve) {
        if (resolve) {
            Uri uri = FileEntryFactory.resolveUri(entry.getUri(), true);
            if (uri != null && !uri.equals(entry.getUri())) {
                IListEntry resolved = FileEntryFactory.createEntry(uri, entry.getName());
                if (resolved != null) {
                    return resolved;
                }
            }
        }
        return entry;
    }

    /**
     * Screen name used in analytics.
     */
    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    protected final RecyclerView getListView() {
        View root = getView();
        return root != null ? (RecyclerView) root.findViewById(R.id.templates_view) : null;
    }

    @Override
    public void scrollToTop() {
        RecyclerView list = getListView();
        if (list != null) {
            list.scrollToPosition(0);
        }
    }

    @Override
    protected void updateAds() {
        RecyclerView list = getListView();
        if (list != null && list.getAdapter() != null) {
            list.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Scrolls the list by one page: its height less nothing.
     */
    protected final void scrollPage(RecyclerView list, boolean up) {
        int page = list.getHeight() - list.getPaddingTop() - list.getPaddingBottom();
        list.scrollBy(0, up ? -page : page);
    }

    /**
     * The first (or last) entry row on screen, for focus coming into the list; null if none.
     */
    protected final View findFocusView(boolean first, RecyclerView list, FileBrowserAdapter adapter) {
        if (list == null || adapter == null) {
            return null;
        }
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int position = first ? i : count - 1 - i;
            if (adapter.getItem(position) instanceof FileBrowserEntryItem) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    return holder.itemView;
                }
            }
        }
        return null;
    }

    @Override
    public void onEntryClicked(AdapterItem item) {
        if (item instanceof EntryItem) {
            openEntry(((EntryItem) item).entry);
        }
    }

    /**
     * A folder opens as a location; a file opens in its editor.
     */
    protected void openEntry(IListEntry entry) {
        if (entry.isDirectory()) {
            container.openLocation(entry.getUri(), null, null);
        } else {
            FileBrowserActivity.openDocument(entry.getUri(), entry.getMimeType(), entry.getExtension(), entry.getUri(),
                entry.getName(), entry, getActivity(), false, System.currentTimeMillis(), getScreenName(), null);
        }
    }

    @Override
    public boolean onEntryLongClicked(EntryItem item, View view) {
        if (item instanceof FileBrowserEntryItem) {
            return onEntryLongClick((FileBrowserEntryItem) item, view);
        }
        return false;
    }

    public boolean onEntryLongClick(FileBrowserEntryItem item, View anchor) {
        return false;
    }

    /**
     * The row's menu button; the signature of BaseRecentFilesAdapter.EntryMenuListener.
     */
    public void onEntryMenuClick(EntryItem item, View view) {
        if (item instanceof FileBrowserEntryItem) {
            showEntryMenu((FileBrowserEntryItem) item, view);
        }
    }

    public abstract void showEntryMenu(FileBrowserEntryItem item, View itemView);

    @Override
    public void onHeaderClicked(int position) {
        onHeaderClick(position);
    }

    @Override
    public void onHeaderClick(int headerIndex) {
        RecyclerView list = getListView();
        if (list != null && list.getAdapter() instanceof HeaderItemsAdapter) {
            ((HeaderItemsAdapter) list.getAdapter()).toggleSection(headerIndex);
        }
    }

    /**
     * A pull-to-refresh started.
     */
    public void onRefreshStart() {
    }

    public void onContextMenuItemClick(MenuItem item) {
    }

    public void onEntriesLoaded(List<IListEntry> entries, DirViewMode viewMode) {
    }

    /**
     * The licence changed; a refresh shows what it now allows.
     */
    public void onLicenseChanged(boolean needsRefresh, int acquisitionMode) {
        if (needsRefresh && isAdded()) {
            refresh();
        }
    }

    /**
     * Shows (isOpening) or hides the screen's header; subclasses move their own views with it.
     */
    public void toggleHeader(boolean isOpening, boolean animate) {
    }

    public abstract Set<Uri> getSelectedUris();

    public abstract Set<Uri> getMarkedUris();
}
