/*
 * Shows the WebDAV servers the user keeps as the entries of the inherited WebDAV folder view,
 * under a breadcrumb chain for the servers list.
 */
package com.dalnevia.libfilemng.fragment.webdav;

import android.net.Uri;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.entry.ServerEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.RemoteDirFragment;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;

import java.util.List;

/**
 * The list of the WebDAV servers ("webdav://"); a server opens at its root folder.
 */
public class WebDavServerFragment extends WebDavDirFragment {

    @Override
    public List<LocationInfo> getLocations() {
        // The chain starts at WEBDAV_URI, titled with the servers' title, and runs to this
        // fragment's own uri.
        return RemoteDirFragment.chain(IListEntry.WEBDAV_URI, AppContext.get().getString(R.string.webdav_servers_title), getUri(), null);
    }

    @Override
    protected IListEntry[] list(Uri uri) {
        // The uri passed in is not used, so every location gives the same "webdav" server entries.
        List<IListEntry> entries = ServerEntry.list("webdav");
        return entries.toArray(new IListEntry[entries.size()]);
    }
}
