package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirLoader;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A folder of a network server (FTP, SMB, WebDAV), or the list of the servers of one kind when
 * the location names no server. The server's client lists it off the main thread; a listing that
 * gives nothing (the server did not answer or refused) ends as FolderNotFoundException.
 */
public abstract class RemoteDirFragment extends DirFragment {

    /** The entries of the location; null when it could not be listed. */
    protected abstract IListEntry[] list(Uri uri) throws Exception;

    /** Makes the folder in the location; null when it could not be made. */
    protected abstract IListEntry makeFolder(Uri uri, String name) throws Exception;

    @Override
    protected DirLoader createLoader() {
        final Uri uri = getUri();
        return new DirLoader() {
            @Override
            public DirListing loadEntries(ListingRequest request) {
                try {
                    IListEntry[] entries = list(uri);
                    if (entries == null)
                        return new DirListing(null, new FolderNotFoundException(uri.toString()));
                    return new DirListing(new ArrayList<>(Arrays.asList(entries)));
                } catch (Exception e) {
                    return new DirListing(null, e);
                }
            }
        };
    }

    /** Folders are made on a server, not in the list of servers. */
    @Override
    public boolean canShowFolder() {
        return !TextUtils.isEmpty(getUri().getAuthority());
    }

    @Override
    protected void createFolder(final String fileName) {
        final Uri uri = getUri();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IListEntry made = null;
                try {
                    made = makeFolder(uri, fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean ok = made != null;
                AppContext.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok)
                            refresh();
                        else if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.folder_not_created, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * The locations leading to a server's folder: the list of the servers (rootTitle at rootUri),
     * the server (serverName, or its host when null), then each folder of the path.
     */
    public static List<LocationInfo> chain(Uri rootUri, String rootTitle, Uri uri, String serverName) {
        List<LocationInfo> locations = new ArrayList<>();
        locations.add(new LocationInfo(rootTitle, rootUri));
        if (TextUtils.isEmpty(uri.getAuthority()))
            return locations;
        Uri.Builder builder = new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority()).path("/");
        locations.add(new LocationInfo(serverName != null ? serverName : uri.getHost(), builder.build()));
        for (String segment : uri.getPathSegments())
            locations.add(new LocationInfo(segment, builder.appendPath(segment).build()));
        return locations;
    }
}
