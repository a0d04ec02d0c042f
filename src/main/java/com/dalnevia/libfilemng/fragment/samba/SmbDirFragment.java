package com.dalnevia.libfilemng.fragment.samba;

import android.net.Uri;

import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.RemoteDirFragment;
import com.dalnevia.libfilemng.servers.ServersManager;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;

import java.util.List;

/**
 * A share or folder of an SMB server ("smb://user:password@host/share/path/").
 */
public class SmbDirFragment extends RemoteDirFragment {

    /** The locations leading to the folder: the servers, the server, its share and folders. */
    public static List<LocationInfo> getLocations(Uri uri) {
        NetworkServer server = ServersManager.getInstance().getServer(uri);
        return chain(IListEntry.SMB_URI, AppContext.get().getString(R.string.smb_servers_title), uri,
                server != null ? server.getDisplayName() : null);
    }

    @Override
    public List<LocationInfo> getLocations() {
        return SambaFragment.INST.getLocationInfo(getUri());
    }

    @Override
    protected IListEntry[] list(Uri uri) {
        return SambaFragment.INST.enumFolder(uri);
    }

    @Override
    protected IListEntry makeFolder(Uri uri, String name) {
        return SambaFragment.INST.createFolder(uri.buildUpon().appendPath(name).appendPath("").build());
    }
}
