package com.dalnevia.libfilemng.fragment.base;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.widget.Toast;

import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.fenlerel.android.AppContext;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.libfilemng.fragment.dialog.NameDialogFragment;
import com.dalnevia.libfilemng.fragment.FilesHost;
import com.dalnevia.libfilemng.fragment.IFilesController;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.MenuCallbacks;
import com.dalnevia.office.filesList.IListEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A fragment that lists one folder of the file system, a cloud drive or an archive. The folder is
 * its "folder_uri" argument. Its loader (createLoader) reads the entries; folders open through the
 * host (a FilesHost), files go to the host's openEntry. Arguments read here: "fileEnableFilter"
 * (files that can be opened; the others are shown disabled) and "fileVisibilityFilter" (files
 * that are listed; folders always are).
 */
public abstract class DirFragment extends BasicDirFragment implements IFilesController.IFilesContainer, MenuCallbacks.Listener, BaseFileProvider.Listener,
        NameDialogFragment.NameDialogListener {

    /** Prepares and handles the entries' menus; set by the host. */
    public MenuCallbacks menuCallbacks;
    /** When set, the folder is listed again as the fragment resumes. */
    public boolean needsRefresh;
    /** Loading, Error or Empty while there is nothing to show, else the mode the list is shown in. */
    public DirViewMode viewMode = DirViewMode.Loading;
    /** Hears of selection changes in multi-pick. */
    public FilesHost selectionListener;
    protected DirLoader loader;
    private DirFragment previousFragment;
    private DirViewMode shownMode = DirViewMode.List;
    private DirSort sort = DirSort.Name;
    private boolean sortReverse;
    private FileExtFilter visibilityFilter;
    private List<IListEntry> loadedEntries;
    private final DirViewConfig config = new DirViewConfig();
    private final EntryAdapter adapter = new EntryAdapter() {
        @Override
        public void bindItem(EntryViewHolder holder, int position) {
            holder.dir = DirFragment.this;
            holder.config = config;
            super.bindItem(holder, position);
        }

        @Override
        public void onEntryClicked(EntryViewHolder holder, View v) {
            DirFragment.this.onEntryClicked(holder.entry);
        }
    };

    @Override
    public List<LocationInfo> getLocations() {
        List<LocationInfo> locations = new ArrayList<>();
        Uri uri = getArguments() != null ? (Uri) getArguments().getParcelable("folder_uri") : null;
        if (uri != null) {
            String name = uri.getLastPathSegment();
            locations.add(new LocationInfo(name != null ? name : uri.toString(), uri));
        }
        return locations;
    }

    /**
     * Whether "new folder" is offered here.
     */
    public boolean canShowFolder() {
        return false;
    }

    /**
     * Asks for the new folder's name; createFolder then makes it.
     */
    public void createNewFolder() {
        NameDialogFragment.newInstance(com.dalnevia.libfilemng.R.id.menu_new_folder, null, null, null).showIn(this);
    }

    /**
     * Makes a folder of that name here; folders can't be made in this kind of location.
     */
    protected void createFolder(String fileName) {
    }

    @Override
    public void onNameEntered(NameDialogFragment.NameDlgType dlgType, String name) {
        if (name != null && dlgType == NameDialogFragment.NameDlgType.NewFolder)
            createFolder(name);
    }

    @Override
    public boolean isNameAvailable(String name) {
        return findEntry(name) == null;
    }

    /**
     * Shows the folder's title again (after it was loaded).
     */
    public void refreshTitle() {
        // the container's title update calls this again: that call has nothing left to do
        if (refreshingTitle || container == null || !isAdded() || isHidden())
            return;
        refreshingTitle = true;
        try {
            container.updateLocations(getLocationChain(), this);
        } finally {
            refreshingTitle = false;
        }
    }

    private boolean refreshingTitle;

    /**
     * The loader that lists this folder. By default nothing can be listed here (an empty folder).
     */
    protected DirLoader createLoader() {
        return new DirLoader() {
            @Override
            public DirListing loadEntries(ListingRequest request) {
                return new DirListing(new ArrayList<IListEntry>());
            }
        };
    }

    protected FilesHost getFilesHost() {
        return container instanceof FilesHost ? (FilesHost) container : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            visibilityFilter = getArguments().getParcelable("fileVisibilityFilter");
        loader = createLoader();
        loader.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new DirView(inflater.getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        config.view = list;
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (loadOnStart)
            loadEntries();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            refresh();
        }
    }

    @Override
    public void loadEntries() {
        FilesHost host = getFilesHost();
        if (host != null)
            host.setLoadingState(true);
        loader.attach(this);
    }

    @Override
    public void refresh() {
        if (viewMode.isValid)
            viewMode = DirViewMode.PullToRefresh;
        loader.onContentChanged();
    }

    @Override
    public void onListingLoaded(DirListing listing) {
        FilesHost host = getFilesHost();
        if (host != null)
            host.setLoadingState(false);
        if (listing.error != null) {
            viewMode = DirViewMode.Error;
            loadedEntries = null;
            adapter.setEntries(null);
            if (host != null)
                host.onLoadError(listing.error);
            return;
        }
        loadedEntries = listing.entries;
        showEntries();
        if (host != null) {
            host.onItemCountChanged(adapter.getItemCount());
            host.setEmptyState(adapter.getItemCount() == 0);
            host.updateMenuState();
        }
    }

    /** Filters and sorts the loaded entries and shows them. */
    private void showEntries() {
        if (loadedEntries == null)
            return;
        FileExtFilter enableFilter = getArguments() != null ? (FileExtFilter) getArguments().getParcelable("fileEnableFilter") : null;
        List<IListEntry> shown = new ArrayList<>(loadedEntries.size());
        for (IListEntry entry : loadedEntries) {
            if (!entry.isDirectory() && visibilityFilter != null && visibilityFilter.matchScore(entry.getName()) <= 0)
                continue;
            entry.setEnabled2(entry.isDirectory() || enableFilter == null || enableFilter.matchScore(entry.getName()) > 0);
            shown.add(entry);
        }
        Collections.sort(shown, new EntryComparator(sort, sortReverse));
        viewMode = shown.isEmpty() ? DirViewMode.Empty : shownMode;
        config.viewMode = shownMode;
        adapter.setEntries(shown);
    }

    /**
     * A folder opens through the host; a file that can be opened goes to the host, or in
     * multi-pick toggles its selection.
     */
    protected void onEntryClicked(IListEntry entry) {
        FilesHost host = getFilesHost();
        if (entry == null)
            return;
        if (host == null) {
            openInBrowser(entry);
            return;
        }
        if (entry.isDirectory()) {
            host.openDirectory(entry.getUri(), null, null);
        } else if (entry.isClickable()) {
            if (host.isMultiPickMode()) {
                if (!config.selection.uris.remove(entry.getUri()))
                    config.selection.uris.add(entry.getUri());
                adapter.notifyDataSetChanged();
                if (selectionListener != null)
                    selectionListener.onSelectionChanged(config.selection.uris.size(), null);
            } else {
                host.openEntry(null, entry, null, null);
            }
        }
    }

    /**
     * In a browser screen (no FilesHost): a folder opens as the shown location, a file in its
     * editor. A file of a network server is first copied to the cache, and the copy opens.
     */
    private void openInBrowser(final IListEntry entry) {
        if (entry.isDirectory()) {
            container.openLocation(entry.getUri(), null, null);
            return;
        }
        if ("file".equals(entry.getUri().getScheme())) {
            openDocument(entry, entry.getUri());
            return;
        }
        final File copy = new File(new File(AppContext.get().getCacheDir(), "remote_files"), entry.getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean copied = false;
                try {
                    copy.getParentFile().mkdirs();
                    try (InputStream in = entry.openInputStream(); OutputStream out = new FileOutputStream(copy)) {
                        StreamUtils2.copy(in, out);
                        copied = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final boolean ok = copied;
                AppContext.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok)
                            openDocument(entry, Uri.fromFile(copy));
                        else if (getActivity() != null)
                            Toast.makeText(getActivity(), com.dalnevia.libfilemng.R.string.box_net_err_upload_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    private void openDocument(IListEntry entry, Uri local) {
        if (getActivity() != null)
            FileBrowserActivity.openDocument(local, entry.getMimeType(), entry.getExtension(), entry.getUri(), entry.getName(),
                    entry, getActivity(), false, System.currentTimeMillis(), null, null);
    }

    /**
     * The shown entry with this name, or null.
     */
    public IListEntry findEntry(String name) {
        for (IListEntry entry : adapter.getEntries())
            if (entry.getName().equals(name))
                return entry;
        return null;
    }

    public IListEntry[] getSelectedEntries() {
        List<IListEntry> selected = new ArrayList<>();
        for (IListEntry entry : adapter.getEntries())
            if (config.selection.isSelected(entry))
                selected.add(entry);
        return selected.toArray(new IListEntry[selected.size()]);
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return handleKeyEvent(keyCode, event);
    }

    /**
     * The sort item turns the current order around.
     */
    public boolean onSortMenuItemSelected(MenuItem item) {
        setSort(sort, !sortReverse);
        return true;
    }

    /**
     * The folder list has no search field of its own; hosts that search use their own field.
     */
    public void showSearch() {
    }

    /**
     * The fragment shown before this one: its location chain leads to this folder.
     */
    public void setPreviousFragment(DirFragment fragment) {
        previousFragment = fragment;
        if (fragment != null && getArguments() != null)
            passLocationTo(fragment);
    }

    @Override
    public void setVisibilityFilter(FileExtFilter filter) {
        visibilityFilter = filter;
        showEntries();
    }

    @Override
    public void setSort(DirSort sort, boolean reverse) {
        this.sort = sort;
        this.sortReverse = reverse;
        showEntries();
    }

    @Override
    public void setViewMode(DirViewMode mode) {
        if (mode == null || !mode.isValid)
            return;
        shownMode = mode;
        if (viewMode.isValid)
            viewMode = mode;
        config.viewMode = mode;
        adapter.notifyDataSetChanged();
    }

    /**
     * Entry menu actions the menu callbacks leave to the folder: making a shortcut.
     */
    @Override
    public boolean onEntryMenuItemClick(MenuItem item, IListEntry entry) {
        if (item.getItemId() == com.dalnevia.libfilemng.R.id.create_shortcut) {
            createShortcut(entry);
            return true;
        }
        return false;
    }

    /** Folders first, then by the sort key; names break ties, case-insensitively. */
    private static final class EntryComparator implements Comparator<IListEntry> {
        private final DirSort sort;
        private final boolean reverse;

        EntryComparator(DirSort sort, boolean reverse) {
            this.sort = sort;
            this.reverse = reverse;
        }

        @Override
        public int compare(IListEntry a, IListEntry b) {
            if (a.isDirectory() != b.isDirectory())
                return a.isDirectory() ? -1 : 1;
            int result = 0;
            if (sort == DirSort.Size)
                result = Long.compare(a.getSize(), b.getSize());
            else if (sort == DirSort.Modified)
                result = Long.compare(a.getLastModified(), b.getLastModified());
            else if (sort == DirSort.Type)
                result = String.valueOf(a.getExtension()).compareToIgnoreCase(String.valueOf(b.getExtension()));
            if (result == 0 && sort != DirSort.Nothing)
                result = a.getName().toLowerCase(Locale.getDefault()).compareTo(b.getName().toLowerCase(Locale.getDefault()));
            return reverse ? -result : result;
        }
    }
}
