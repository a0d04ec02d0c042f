/*
 * Shows a WebDAV folder by passing its folder operations to the shared DavFragment.INST: the
 * locations of the current uri, listing a folder, and making a new folder in it.
 */
package com.dalnevia.libfilemng.fragment.webdav;

import android.net.Uri;

import com.dalnevia.libfilemng.fragment.DavFragment;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.RemoteDirFragment;
import com.dalnevia.office.filesList.IListEntry;

import java.util.List;

/**
 * A folder of a WebDAV server ("webdav://[user@]host:port/path").
 */
public class WebDavDirFragment extends RemoteDirFragment {

    @Override
    public List<LocationInfo> getLocations() {
        return DavFragment.INST.getLocationInfo(getUri());
    }

    @Override
    protected IListEntry[] list(Uri uri) throws Exception {
        List<IListEntry> entries = DavFragment.INST.enumFolder(uri, null);
        // The list from enumFolder becomes the array that list() must return, sized to the list,
        // so an empty folder gives an empty array.
        return entries.toArray(new IListEntry[entries.size()]);
    }

    @Override
    protected IListEntry makeFolder(Uri uri, String name) {
        return DavFragment.INST.createFolder(uri, name, null);
    }
}
