package com.dalnevia.libfilemng.fragment.root;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirLoader;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountsListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of storage roots: "My Documents" once that folder is known, the internal storage, the
 * mounted SD cards and the remote files (the network places).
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
            roots.add(new NamedFolderEntry(new File(myDocuments.getPath()), AppContext.get().getString(R.string.my_documents)));
        File internal = Environment.getExternalStorageDirectory();
        if (internal != null && internal.isDirectory())
            roots.add(new NamedFolderEntry(internal, AppContext.get().getString(R.string.internal_storage)));
        // Removable cards: the app's folder on each lies under <card>/Android/data.
        File[] appDirs = ContextCompat.getExternalFilesDirs(AppContext.get(), null);
        for (int i = 1; i < appDirs.length; i++) {
            File appDir = appDirs[i];
            if (appDir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(appDir)))
                continue;
            String path = appDir.getAbsolutePath();
            int cut = path.indexOf("/Android/data");
            if (cut > 0)
                roots.add(new NamedFolderEntry(new File(path.substring(0, cut)), AppContext.get().getString(R.string.sd_card)));
        }
        roots.add(AccountsListFragment.place(R.string.remote_files_title, R.drawable.ic_fb_small_localnetwork_gray, IListEntry.REMOTE_FILES_URI));
        return roots;
    }

    /** A storage root shown under its title rather than its folder name. */
    static final class NamedFolderEntry extends FileListEntry {
        private final String title;

        NamedFolderEntry(File dir, String title) {
            super(dir);
            this.title = title;
        }

        @Override
        public String getName() {
            return title;
        }

        @Override
        public boolean isDirectory() {
            return true;
        }
    }
}
