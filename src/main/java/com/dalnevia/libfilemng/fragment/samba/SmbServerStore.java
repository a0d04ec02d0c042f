package com.dalnevia.libfilemng.fragment.samba;

import android.net.Uri;

import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.libfilemng.SmbServer;
import com.dalnevia.libfilemng.entry.ServerEntry;
import com.dalnevia.libfilemng.servers.ServersManager;
import com.dalnevia.office.filesList.IListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMB servers as list entries; each opens at its shares, with its credentials in the location
 * (a guest's are the empty user).
 */
public final class SmbServerStore {
    private SmbServerStore() {
    }

    public static List<IListEntry> getServerEntries() {
        List<IListEntry> entries = new ArrayList<>();
        for (NetworkServer server : ServersManager.getInstance().getServers("smb")) {
            String domain = server instanceof SmbServer ? ((SmbServer) server).domain : null;
            SmbUriUtils.Credentials credentials = server.guest ? new SmbUriUtils.Credentials(null, "", "")
                    : new SmbUriUtils.Credentials(android.text.TextUtils.isEmpty(domain) ? null : domain, server.user, server.pass);
            Uri uri = SmbUriUtils.addCredentials(Uri.parse("smb://" + server.host + "/"), credentials);
            entries.add(new ServerEntry(server, uri));
        }
        return entries;
    }
}
