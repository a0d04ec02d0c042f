package com.dalnevia.libfilemng.fragment.base;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.widget.Toast;

import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.PendingOpActivity;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.copypaste.ModalTaskManager;
import com.dalnevia.office.PdfWriterApi19;
import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.libfilemng.fragment.DavFragment;
import com.dalnevia.libfilemng.fragment.analyze.AnalyzeDirFragment;
import com.dalnevia.libfilemng.fragment.analyze.AnalyzeUtils;
import com.dalnevia.libfilemng.fragment.deepsearch.DeepSearchFragment;
import com.dalnevia.libfilemng.fragment.ftp.FtpFragment;
import com.dalnevia.libfilemng.fragment.samba.SambaFragment;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.office.exceptions.NeedsStoragePermission;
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
import java.util.Collection;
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
    protected BaseFileProvider loader;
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

        @Override
        public boolean onEntryLongClicked(EntryViewHolder holder, View v) {
            LongPressMode mode = getLongPressMode();
            if (mode == LongPressMode.Nothing)
                return false;
            if (mode == LongPressMode.Selection)
                createShortcutNow(holder.entry);
            else
                showEntryMenu(holder.entry, v);
            return true;
        }
    };
    /** Whether the last listing found the folder. */
    public static class FolderInfo {
        public boolean isValid = true;
    }

    protected final FolderInfo folderInfo = new FolderInfo();
    /** Lists the folder again (the folder may have been missing). */
    protected final Runnable missingFolderRunnable = refreshRunnable;
    /** Opens fragments over this one: the browser screen, when it can. */
    protected IFilesController filesController;
    private boolean loadStarted;
    /** The entry a rename or compress asks the name for. */
    private IListEntry namedEntry;
    /** After a file operation the folder is listed again. */
    private final ModalTaskManager.OpCallback opCallback = new ModalTaskManager.OpCallback() {
        @Override
        public void onResult(ModalTaskManager.OpType op, ModalTaskManager.OpResult result, Collection<Uri> uris) {
            if (isAdded())
                refresh();
        }
    };

    @Override
    public List<LocationInfo> getLocations() {
        return getLocationInfo();
    }

    /** The locations leading here; by default the folder alone, named by its last segment. */
    protected List<LocationInfo> getLocationInfo() {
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
        if (name == null)
            return;
        if (dlgType == NameDialogFragment.NameDlgType.NewFolder)
            createFolder(name);
        else if (dlgType == NameDialogFragment.NameDlgType.Rename && namedEntry != null)
            renameEntry(namedEntry, name);
        else if (dlgType == NameDialogFragment.NameDlgType.NewZip && namedEntry != null)
            getTaskManager().compress(new IListEntry[]{namedEntry}, getUri(), name, opCallback);
    }

    /** Renames off the main thread (the entry may be on a server), then lists the folder again. */
    private void renameEntry(final IListEntry entry, final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    entry.rename(name);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                }
                final String failure = error;
                AppContext.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null && getActivity() != null)
                            Toast.makeText(getActivity(), failure, Toast.LENGTH_SHORT).show();
                        if (isAdded())
                            refresh();
                    }
                });
            }
        }).start();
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
    protected BaseFileProvider createLoader() {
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
        // In a browser screen the folder adds its options (new folder, paste...) to the screen's menu.
        if (getFilesHost() == null)
            setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.dalnevia.libfilemng.R.menu.fb_dir_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        prepareMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == com.dalnevia.libfilemng.R.id.menu_new_folder) {
            createNewFolder();
            return true;
        }
        if (id == com.dalnevia.libfilemng.R.id.menu_paste) {
            getTaskManager().pasteTo(getUri(), opCallback);
            return true;
        }
        if (id == com.dalnevia.libfilemng.R.id.menu_sort)
            return onSortMenuItemSelected(item);
        if (id == com.dalnevia.libfilemng.R.id.menu_analyze && filesController != null) {
            AnalyzeDirFragment analyzer = new AnalyzeDirFragment();
            Bundle args = new Bundle();
            args.putParcelable("folder_uri", getUri());
            analyzer.setArguments(args);
            filesController.openFragment(analyzer);
            return true;
        }
        if (id == com.dalnevia.libfilemng.R.id.menu_find) {
            container.openLocation(DeepSearchFragment.searchUri(getUri()), null, null);
            return true;
        }
        if (id == com.dalnevia.libfilemng.R.id.remote_add_item) {
            addServer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The folder's options: a new folder and paste where files can be written (paste once
     * something was copied), a search and the storage analyzer of a local folder, "add server" in
     * the lists of network servers.
     */
    public void prepareMenu(Menu menu) {
        boolean writable = canShowFolder() && isFileOperationsAllowed();
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.menu_new_folder, writable, writable);
        boolean paste = writable && !PdfWriterApi19.isEmpty();
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.menu_paste, paste, paste);
        boolean find = "file".equals(getUri().getScheme());
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.menu_find, find, find);
        boolean analyze = find && !isAnalyzerView();
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.menu_analyze, analyze, analyze);
        Uri uri = getUri();
        boolean servers = IListEntry.FTP_URI.equals(uri) || IListEntry.SMB_URI.equals(uri) || IListEntry.WEBDAV_URI.equals(uri);
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.remote_add_item, servers, servers);
    }

    private void addServer() {
        Uri uri = getUri();
        if (IListEntry.FTP_URI.equals(uri))
            FtpFragment.INST.addServer(this);
        else if (IListEntry.SMB_URI.equals(uri))
            SambaFragment.INST.addServer(this);
        else if (IListEntry.WEBDAV_URI.equals(uri))
            DavFragment.INST.addServer(this);
    }

    /** The entry's menu, shown at the row: what prepareEntryMenu and the host's callbacks allow. */
    protected void showEntryMenu(final IListEntry entry, View anchor) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.inflate(com.dalnevia.libfilemng.R.menu.fb_entry_menu);
        prepareEntryMenu(entry, popup.getMenu());
        if (menuCallbacks != null)
            menuCallbacks.onPrepareMenu(popup.getMenu(), entry);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return menuCallbacks != null ? menuCallbacks.onMenuItemClick(item, entry) : onEntryMenuItemClick(item, entry);
            }
        });
        popup.show();
    }

    /**
     * The entry's actions: rename, copy, cut, delete and compress where files can be written here,
     * extract for a zip archive, and adding it to or removing it from the favourites.
     */
    protected void prepareEntryMenu(IListEntry entry, Menu menu) {
        boolean ops = canShowFolder() && isFileOperationsAllowed();
        boolean local = "file".equals(entry.getUri().getScheme());
        boolean bookmarked = BookmarkManager.isBookmarked(entry.getUri());
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.open_containing_folder, false, false);
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.rename, ops && entry.isRenamable(), ops && entry.isRenamable());
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.copy, ops, ops);
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.cut, ops, ops);
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.delete, ops && entry.isDeletable(), ops && entry.isDeletable());
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.compress, ops && local, ops && local);
        boolean zip = ops && local && BaseEntry.isZip(entry);
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.unzip, zip, zip);
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.add_bookmark, !bookmarked, !bookmarked);
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.delete_bookmark, bookmarked, bookmarked);
        updateMenuItem(menu, com.dalnevia.libfilemng.R.id.create_shortcut, local, local);
        for (int id : new int[]{com.dalnevia.libfilemng.R.id.share, com.dalnevia.libfilemng.R.id.move, com.dalnevia.libfilemng.R.id.secure,
                com.dalnevia.libfilemng.R.id.menu_delete, com.dalnevia.libfilemng.R.id.menu_cut, com.dalnevia.libfilemng.R.id.menu_copy,
                com.dalnevia.libfilemng.R.id.delete_from_list})
            updateMenuItem(menu, id, false, false);
    }

    /** The actions on the selected entries; the folder list adds none of its own. */
    protected void prepareSelectionMenu(Menu menu) {
    }

    /** Whether the entries here may be copied, moved, renamed or deleted. */
    protected boolean isFileOperationsAllowed() {
        return true;
    }

    /** In a browser screen back goes to the location shown before this one. */
    @Override
    public boolean handleBackPressed() {
        android.support.v4.app.FragmentManager manager = getFragmentManager();
        if (getFilesHost() != null || manager == null || manager.getBackStackEntryCount() == 0)
            return false;
        manager.popBackStack();
        return true;
    }

    /** Whether the list has a folder above it to go up to. */
    public boolean canGoUp() {
        return true;
    }

    /** Whether the list can be shown in the view mode named. */
    public boolean isModeSupported(String mode) {
        return true;
    }

    /** The text shown while the folder is empty. */
    public int getEmptyMessageResId() {
        return com.dalnevia.libfilemng.R.string.empty_folder;
    }

    /** A folder was chosen for the entry (to copy or move it there); the list has nothing to do. */
    public void onFolderSelected(Uri selectedFolder, IListEntry sourceEntry, Bundle opts) {
    }

    /** Lists the folder again. */
    public void reload() {
        refresh();
    }

    /** Lists the folder again; changed tells that its content changed. */
    protected void reload(boolean changed) {
        refresh();
    }

    public EntryAdapter getListAdapter() {
        return adapter;
    }

    /** Whether entries can be selected here. */
    protected boolean isSelectionEnabled() {
        return true;
    }

    /** What a long press on an entry does: its menu. */
    protected LongPressMode getLongPressMode() {
        return LongPressMode.ContextMenu;
    }

    /** Selects the entry, or takes it out of the selection. */
    protected void createShortcutNow(IListEntry entry) {
        if (!config.selection.uris.remove(entry.getUri()))
            config.selection.uris.add(entry.getUri());
        adapter.notifyDataSetChanged();
    }

    public void selectAll() {
        for (IListEntry entry : adapter.getEntries())
            config.selection.uris.add(entry.getUri());
        adapter.notifyDataSetChanged();
    }

    public void deselectAll() {
        config.selection.uris.clear();
        adapter.notifyDataSetChanged();
    }

    /** Whether this list is the storage analyzer's. */
    public boolean isAnalyzerView() {
        return false;
    }

    protected boolean isSortSupported() {
        return true;
    }

    protected boolean isFilterSupported() {
        return true;
    }

    /** A filter was chosen for the list. */
    public void onFilterSelected(FileExtFilter filter) {
        setVisibilityFilter(filter);
    }

    /** A sort was chosen for the list. */
    public void onSortSelected(DirSort sort, boolean reverse) {
        setSort(sort, reverse);
    }

    /** A view mode was chosen for the list of the files. */
    public void onViewModeChanged(List<IListEntry> files, DirViewMode mode) {
        setViewMode(mode);
    }

    /** Deletes the entries (the task manager's DeleteOp asks the user to confirm), then lists the folder again. */
    protected void deleteEntries(final IListEntry[] entries) {
        getTaskManager().delete(entries, getUri(), false, opCallback);
    }

    /** Opens the entry as a click on it does. */
    protected void openEntry(IListEntry entry, Bundle opts) {
        onEntryClicked(entry);
    }

    private ModalTaskManager getTaskManager() {
        FilesHost host = getFilesHost();
        if (host != null)
            return host.getModalTaskManager();
        return ((PendingOpActivity) getActivity()).getModalTaskManager();
    }

    /** The list; an analyzer shows its chart and sums over it (layout analyzer_dir_fragment). */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;
        RecyclerView list;
        if (isAnalyzerView()) {
            root = inflater.inflate(com.dalnevia.libfilemng.R.layout.analyzer_dir_fragment, container, false);
            list = (RecyclerView) root.findViewById(com.dalnevia.libfilemng.R.id.analyzer_list);
        } else {
            list = new DirView(inflater.getContext());
            list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        adapter.selection = config.selection;
        config.view = list;
        return root != null ? root : list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (loadOnStart)
            loadEntries();
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IFilesController)
            filesController = (IFilesController) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAnalyzerView())
            AnalyzeUtils.shownSelection = config.selection;
        // A list that does not load as it starts (an analyzer, after its permission prompt) loads now.
        if (!loadStarted)
            loadEntries();
        if (needsRefresh) {
            needsRefresh = false;
            refresh();
        }
    }

    @Override
    public void loadEntries() {
        loadStarted = true;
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
        folderInfo.isValid = listing.error == null;
        if (listing.error instanceof NeedsStoragePermission && askStoragePermission())
            return;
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
        setChangeListener(listing);
        if (host != null) {
            host.onItemCountChanged(adapter.getItemCount());
            host.setEmptyState(adapter.getItemCount() == 0);
            host.updateMenuState();
        }
    }

    private boolean storagePermissionAsked;

    /**
     * A folder of the device could not be listed without the storage permission: the user is
     * asked once, and the folder is listed again when it is granted. False when it can't be asked.
     */
    private boolean askStoragePermission() {
        if (storagePermissionAsked || !(getActivity() instanceof com.fenlerel.RequestPermissionActivity))
            return false;
        storagePermissionAsked = true;
        com.fenlerel.RequestPermissionActivity activity = (com.fenlerel.RequestPermissionActivity) getActivity();
        activity.addOnRequestPermissionResultRunnable(com.fenlerel.RequestPermissionActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
                new com.fenlerel.PermissionResultCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted && isAdded())
                            refresh();
                    }
                });
        com.dalnevia.android.ui.VersionCompatibilityUtils.get().requestPermissions(activity,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                com.fenlerel.RequestPermissionActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        return true;
    }

    /** Whether the loaded entry is shown; a search shows those whose names match. */
    protected boolean isShown(IListEntry entry) {
        return true;
    }

    /** Filters and sorts the loaded entries and shows them. */
    protected void showEntries() {
        if (loadedEntries == null)
            return;
        FileExtFilter enableFilter = getArguments() != null ? (FileExtFilter) getArguments().getParcelable("fileEnableFilter") : null;
        List<IListEntry> shown = new ArrayList<>(loadedEntries.size());
        for (IListEntry entry : loadedEntries) {
            if (!entry.isDirectory() && visibilityFilter != null && visibilityFilter.matchScore(entry.getName()) <= 0)
                continue;
            if (!isShown(entry))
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
        int id = item.getItemId();
        if (id == com.dalnevia.libfilemng.R.id.create_shortcut) {
            createShortcut(entry);
        } else if (id == com.dalnevia.libfilemng.R.id.rename || id == com.dalnevia.libfilemng.R.id.compress) {
            namedEntry = entry;
            NameDialogFragment.newInstance(id, entry, null, null).showIn(this);
        } else if (id == com.dalnevia.libfilemng.R.id.copy || id == com.dalnevia.libfilemng.R.id.cut) {
            boolean cut = id == com.dalnevia.libfilemng.R.id.cut;
            getTaskManager().performCutOrCopy(cut, cut ? com.dalnevia.libfilemng.R.plurals.number_cut_items : com.dalnevia.libfilemng.R.plurals.number_copy_items,
                    new Uri[]{entry.getUri()}, getUri(), false);
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        } else if (id == com.dalnevia.libfilemng.R.id.delete) {
            deleteEntries(new IListEntry[]{entry});
        } else if (id == com.dalnevia.libfilemng.R.id.unzip) {
            getTaskManager().extract(entry.getUri(), getUri(), opCallback);
        } else if (id == com.dalnevia.libfilemng.R.id.add_bookmark) {
            BookmarkManager.addBookmark(getActivity(), entry, null, null);
        } else if (id == com.dalnevia.libfilemng.R.id.delete_bookmark) {
            BookmarkManager.removeBookmark(getActivity(), null, entry);
        } else if (id == com.dalnevia.libfilemng.R.id.open_containing_folder) {
            container.openLocation(entry.getParentUri(), entry.getUri(), null);
        } else {
            return false;
        }
        return true;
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
