package com.dalnevia.libfilemng.entry;

import android.net.Uri;

import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.servers.ServersManager;
import com.dalnevia.office.filesList.IListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A network server in the list of the servers of its kind; it opens as its root folder.
 */
public class ServerEntry extends BaseEntry {
    public final NetworkServer server;
    private final Uri uri;

    public ServerEntry(NetworkServer server, Uri uri) {
        this.server = server;
        this.uri = uri;
        _icon = server.type == NetworkServer.Type.SMB ? R.drawable.ic_fb_small_localnetwork_gray : R.drawable.ic_fb_small_ftp_gray;
    }

    /** The kept servers of the kind (scheme) as entries, opening at their addresses. */
    public static List<IListEntry> list(String scheme) {
        List<IListEntry> entries = new ArrayList<>();
        for (NetworkServer server : ServersManager.getInstance().getServers(scheme))
            entries.add(new ServerEntry(server, server.getUri()));
        return entries;
    }

    @Override
    public String getName() {
        return server.getDisplayName();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public long getSize() {
        return -1;
    }
}
