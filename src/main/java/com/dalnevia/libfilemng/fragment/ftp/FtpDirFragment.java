/*
 * Shows one folder of an FTP server. Listing, folder creation and the location chain are all
 * handed to the FTP client FtpFragment.INST. The static createLocationInfo puts the server under
 * the FTP servers root.
 */
package com.dalnevia.libfilemng.fragment.ftp;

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
 * A folder of an FTP server ("ftp://[user@]host:port/path").
 */
public class FtpDirFragment extends RemoteDirFragment {

    /** The locations leading to the folder; the server is named by serverName, or as kept. */
    public static List<LocationInfo> createLocationInfo(Uri uri, String serverName) {
        // When no name is given, the name kept in ServersManager for the uri is used; if no server
        // is kept, the name stays null.
        if (serverName == null) {
            NetworkServer server = ServersManager.getInstance().getServer(uri);
            if (server != null)
                serverName = server.getDisplayName();
        }
        return chain(IListEntry.FTP_URI, AppContext.get().getString(R.string.ftp_servers_title), uri, serverName);
    }

    @Override
    public List<LocationInfo> getLocations() {
        return FtpFragment.INST.getLocationInfo(getUri());
    }

    @Override
    protected IListEntry[] list(Uri uri) {
        return FtpFragment.INST.enumFolder(uri);
    }

    @Override
    protected IListEntry makeFolder(Uri uri, String name) {
        // The server is passed as null, so the client has only the folder uri to work from.
        return FtpFragment.INST.createFolder(null, uri, name);
    }
}
