package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalnevia.libfilemng.copypaste.ModalTaskManager;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.AccountOperations;

import java.util.List;

/**
 * A screen that shows folder fragments (DirFragment) inside itself, such as the folder chooser:
 * the fragments open folders and files through it and report their loading, selection and errors
 * to it. As the fragments' container it opens the locations they ask for as folders; as the
 * global new-account listener it opens an account once it is added.
 */
public interface FilesHost extends FileMngContainer, AccountOperations.NewAccountListener {

    void openDirectory(Uri uri, Uri selectedUri, Bundle args);

    /**
     * A file was chosen in a folder; uri, when given, is the one to open instead of the entry's.
     */
    void openEntry(Uri uri, IListEntry entry, String gdEntryId, Bundle args);

    /** The menu depends on the shown folder and its state; this brings it up to date. */
    void updateMenuState();

    void onLoadError(Throwable t);

    void setLoadingState(boolean show);

    void setEmptyState(boolean show);

    void onItemCountChanged(int count);

    void onSelectionChanged(int selectedCount, String selectedTotalSize);

    boolean isMultiPickMode();

    boolean isSelectionAllowed();

    boolean isGetContent();

    void onRefresh();

    boolean isSearchActive();

    LocalSearchEditText getSearchField();

    boolean isFindVisible();

    boolean isFilterActive();

    int getSearchResultCount();

    /** The search field's state: canceled, or focus gained or lost. */
    void onStateChanged(boolean canceled, boolean hasFocus);

    void onViewReady();

    void addFooterAction(CharSequence title, CharSequence description, View.OnClickListener clickListener);

    /** Runs the file operations (copy, move, delete...) started from the shown folders. */
    ModalTaskManager getModalTaskManager();

    @Override
    default void openLocation(Uri uri, Uri selection, Bundle args) {
        openDirectory(uri, selection, args);
    }

    @Override
    default void openUri(Uri uri, Uri selection, Bundle args) {
        openDirectory(uri, selection, args);
    }

    @Override
    default void updateLocations(List<LocationInfo> locations, Fragment fragment) {
        onLocationChanged(locations, fragment);
    }

    /** The host has its own navigation button. */
    @Override
    default void setNavigationIcon(int resId) {
    }

    @Override
    default void showSnackbar(CharSequence title, CharSequence message, View.OnClickListener listener) {
    }

    @Override
    default int getAvailableHeight() {
        return 0;
    }

    @Override
    default void setContentFits(boolean fits) {
    }
}
