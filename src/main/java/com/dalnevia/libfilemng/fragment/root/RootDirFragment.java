package com.dalnevia.libfilemng.fragment.root;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.StorageRoots;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirLoader;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.libfilemng.library.LibraryEntry;
import com.dalnevia.libfilemng.library.LibraryType;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountsListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of storage roots: "My Documents" once that folder is known, the internal storage, the
 * mounted SD cards, the library's categories (pictures, music, ... of all storage) and the remote
 * files (the network places).
 */
public class RootDirFragment extends DirFragment {
    private static Uri myDocumentsUri;

    public static void setMyDocumentsUri(Uri uri) {
        myDocumentsUri = uri;
    }

    /**
     * Uri.EMPTY while the folder is not known.
     */
    public static Uri getMyDocumentsUri() {
        return myDocumentsUri != null ? myDocumentsUri : Uri.EMPTY;
    }

    /** The location chain of the root list itself. */
    public static List<LocationInfo> getRootLocations() {
        List<LocationInfo> locations = new ArrayList<>(1);
        locations.add(new LocationInfo(AppContext.get().getString(R.string.root_locations_title), IListEntry.ROOT_URI));
        return locations;
    }

    @Override
    public List<LocationInfo> getLocations() {
        return getRootLocations();
    }

    @Override
    protected DirLoader createLoader() {
        return new DirLoader() {
            @Override
            public DirListing loadEntries(ListingRequest request) {
                return new DirListing(listRoots());
            }
        };
    }

    static List<IListEntry> listRoots() {
        List<IListEntry> roots = new ArrayList<>();
        Uri myDocuments = getMyDocumentsUri();
        if ("file".equals(myDocuments.getScheme()) && new File(myDocuments.getPath()).isDirectory())
            roots.add(new StorageRoots.NamedFolderEntry(new File(myDocuments.getPath()), AppContext.get().getString(R.string.my_documents)));
        roots.addAll(java.util.Arrays.asList(StorageRoots.getRoots()));
        for (LibraryType type : LibraryType.values())
            roots.add(new LibraryEntry(type.uri, type.getCategory().getDisplayName(), type.getCategory().icon, null));
        roots.add(AccountsListFragment.place(R.string.remote_files_title, R.drawable.ic_fb_small_localnetwork_gray, IListEntry.REMOTE_FILES_URI));
        return roots;
    }
}
