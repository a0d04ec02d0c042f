/*
 * Shows the bookmarks as a directory-style screen whose loader is a BookmarkListing that includes
 * non-local bookmarks. It narrows the inherited menus so file operations are switched off and
 * removing a bookmark is offered instead. Deleting entries goes through BookmarkManager and then
 * reloads, and as a BookmarkManager listener the fragment also reloads whenever bookmarks change
 * elsewhere. The list is a root: it cannot go up, and its location bar holds a single favorites
 * item.
 */
package com.dalnevia.libfilemng.fragment.bookmarks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.android.AppContext;
import com.fenlerel.loaders.LoaderUtils;
import com.dalnevia.android.ui.Debug;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirLoader;
import com.dalnevia.office.filesList.IListEntry;

import java.util.ArrayList;
import java.util.List;

public class BookmarksFragment extends DirFragment
        implements BookmarkManager.Listener {

    @Override
    protected final DirLoader createLoader() {
        // false keeps network, storage and archive bookmarks in the list, not just local files.
        return new BookmarkListing(false);
    }

    @Override
    protected final List<LocationInfo> getLocationInfo() {
        // A single breadcrumb titled with the favorites string and pointing at the bookmarks URI;
        // the title comes from the application context, not from the fragment.
        List<LocationInfo> result = new ArrayList(1);
        Context context = AppContext.get();
        result.add(new LocationInfo(context.getString(R.string.favorites), IListEntry.BOOKMARKS_URI));
        return result;
    }

    @Override
    public final int getEmptyMessageResId() {
        return R.string.favorites_empty_msg;
    }

    @Override
    public final void prepareMenu(Menu menu) {
        // Each updateMenuItem call after the base setup overrides it: new folder, paste and
        // remove-from-list are switched off, and remove-bookmark is switched on.
        super.prepareMenu(menu);
        BasicDirFragment.updateMenuItem(menu, R.id.menu_new_folder, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.menu_paste, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.delete_from_list, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.delete_bookmark, true, true);
    }

    @Override
    protected final void prepareEntryMenu(IListEntry entry, Menu menu) {
        // The per-entry menu keeps only open-containing-folder and remove-bookmark; rename, copy,
        // cut, move, share, compress, delete, secure and add-bookmark are all switched off.
        super.prepareEntryMenu(entry, menu);
        BasicDirFragment.updateMenuItem(menu, R.id.open_containing_folder, true, true);
        BasicDirFragment.updateMenuItem(menu, R.id.rename, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.compress, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.copy, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.cut, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.delete, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.move, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.share, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.delete_from_list, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.delete_bookmark, true, true);
        BasicDirFragment.updateMenuItem(menu, R.id.add_bookmark, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.menu_delete, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.menu_cut, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.menu_copy, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.secure, false, false);
    }

    @Override
    protected final void prepareSelectionMenu(Menu menu) {
        // Multi-selection also drops compress, move and share after the base setup.
        super.prepareSelectionMenu(menu);
        BasicDirFragment.updateMenuItem(menu, R.id.compress, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.move, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.share, false, false);
    }

    @Override
    public final boolean canGoUp() {
        return false;
    }

    @Override
    public final boolean isModeSupported(String mode) {
        // Every view mode is accepted.
        return true;
    }

    @Override
    protected final void deleteEntries(final IListEntry[] entries) {
        // Removal goes to BookmarkManager along with this fragment, and reload then refreshes the
        // list.
        BookmarkManager.removeBookmark(getActivity(), this, entries);
        reload();
    }

    @Override
    protected final void openEntry(IListEntry entry, Bundle opts) {
        // The open is counted for analytics before the base class opens the entry.
        AnalyticsTracker.trackEvent("FB", "bookmarks", "open_bookmark");
        super.openEntry(entry, opts);
    }

    @Override
    protected final boolean isFileOperationsAllowed() {
        return false;
    }

    @Override
    protected final void createFolder(String fileName) {
        // The new-folder item is switched off in prepareMenu, so reaching this is reported through
        // Debug.fail.
        Debug.fail();
    }

    @Override
    public final void onFolderSelected(Uri selectedFolder, IListEntry sourceEntry, Bundle opts) {
        super.onFolderSelected(selectedFolder, sourceEntry, opts);
    }

    @Override
    public final void onBookmarksChanged() {
        // Reloading the loader runs BookmarkListing.loadEntries again.
        LoaderUtils.reload(loader);
    }
}
