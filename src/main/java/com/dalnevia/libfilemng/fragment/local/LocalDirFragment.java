package com.dalnevia.libfilemng.fragment.local;

import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.FileUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BaseFileProvider;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirLoader;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.exceptions.NeedsStoragePermission;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.filesList.SDCardUnmountedException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a folder of the device's storage ("file://" uri). Hidden names (starting with a dot) are
 * left out. A folder that is gone, an unmounted card or a missing storage permission end the
 * listing with FolderNotFoundException, SDCardUnmountedException or NeedsStoragePermission.
 */
public class LocalDirFragment extends DirFragment {

    @Override
    public List<LocationInfo> getLocations() {
        Uri uri = getArguments() != null ? (Uri) getArguments().getParcelable("folder_uri") : null;
        return uri != null ? FileEntryFactory.getLocationInfo(uri) : super.getLocations();
    }

    @Override
    protected BaseFileProvider createLoader() {
        final Uri uri = getUri();
        return new DirLoader() {
            @Override
            public DirListing loadEntries(ListingRequest request) {
                return listFolder(uri);
            }
        };
    }

    /** Folders and files can be made in a folder of the device. */
    @Override
    public boolean canShowFolder() {
        return true;
    }

    @Override
    protected void createFolder(String fileName) {
        File folder = new File(getUri().getPath(), fileName);
        if (folder.mkdir())
            refresh();
        else
            Toast.makeText(getActivity(), R.string.folder_not_created, Toast.LENGTH_SHORT).show();
    }

    static DirListing listFolder(Uri uri) {
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null)
            return new DirListing(null, new FolderNotFoundException(uri.toString()));
        File dir = new File(path);
        if (!FileEntryFactory.needsNoStoragePermission(uri) && !AppContext.hasStoragePermission())
            return new DirListing(null, new NeedsStoragePermission(path));
        // Folders outside any storage volume have no state (or "unknown").
        String state = Environment.getStorageState(dir);
        if (state != null && !Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
                && !Environment.MEDIA_UNKNOWN.equals(state))
            return new DirListing(null, new SDCardUnmountedException(path));
        File[] files = dir.isDirectory() ? dir.listFiles() : null;
        if (files == null)
            return new DirListing(null, new FolderNotFoundException(path));
        List<IListEntry> entries = new ArrayList<>(files.length);
        for (File file : files) {
            if (!FileUtils.isHiddenName(file.getName()))
                entries.add(new FileListEntry(file));
        }
        return new DirListing(entries);
    }
}
