package com.dalnevia.libfilemng.servers;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnevia.libfilemng.NetworkServer;
import com.fenlerel.io.ListSerializer;
import com.fenlerel.prefs.PreferenceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The network servers the user added, kept in the preferences. A location of a server (ftp://,
 * smb://, webdav:// with the server's host and port, and its user when given) leads back to it.
 */
public final class ServersManager {
    private static final String PREFS = "network_servers";
    private static final String KEY = "servers";
    private static final ServersManager INSTANCE = new ServersManager();

    private ServersManager() {
    }

    public static ServersManager getInstance() {
        return INSTANCE;
    }

    /** The servers as the preferences keep them. */
    public synchronized List<NetworkServer> getServers() {
        List<NetworkServer> servers = new ArrayList<>();
        String stored = PreferenceFactory.getPreferences(PREFS).getString(KEY, null);
        if (stored != null) {
            try {
                for (Object server : ListSerializer.fromJson(stored))
                    servers.add((NetworkServer) server);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return servers;
    }

    /** The servers of one kind (FTP and FTPS are one kind, so are plain and secure WebDAV). */
    public synchronized List<NetworkServer> getServers(String scheme) {
        List<NetworkServer> found = new ArrayList<>();
        for (NetworkServer server : getServers())
            if (server.getScheme().equals(scheme))
                found.add(server);
        return found;
    }

    /**
     * The server a location lies on: of its kind, on its host and port, and with its user when the
     * location names one; null when there is none.
     */
    public synchronized NetworkServer getServer(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.getHost()))
            return null;
        String user = uri.getUserInfo();
        if (user != null && user.indexOf(':') >= 0)
            user = user.substring(0, user.indexOf(':'));
        if (user != null && user.indexOf(';') >= 0)
            user = user.substring(user.indexOf(';') + 1);
        for (NetworkServer server : getServers()) {
            Uri address = server.getUri();
            if (!server.getScheme().equals(uri.getScheme()) || !uri.getHost().equalsIgnoreCase(address.getHost()))
                continue;
            if (uri.getPort() != address.getPort())
                continue;
            if (user == null || user.equals(server.guest ? "" : server.user))
                return server;
        }
        return null;
    }

    /** The location as the server is reached: without the user in it. */
    public static Uri resolveUri(Uri uri) {
        String authority = uri.getEncodedAuthority();
        if (authority == null || authority.indexOf('@') < 0)
            return uri;
        return uri.buildUpon().encodedAuthority(authority.substring(authority.lastIndexOf('@') + 1)).build();
    }

    /** Keeps a new server and gives it an id. */
    public synchronized void addServer(NetworkServer server) {
        List<NetworkServer> servers = getServers();
        int id = 0;
        for (NetworkServer kept : servers)
            id = Math.max(id, kept.id + 1);
        server.id = id;
        servers.add(server);
        save(servers);
    }

    /** Replaces the server with the same id. */
    public synchronized void updateServer(NetworkServer server) {
        List<NetworkServer> servers = getServers();
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).id == server.id) {
                servers.set(i, server);
                save(servers);
                return;
            }
        }
        addServer(server);
    }

    private static void save(List<NetworkServer> servers) {
        SharedPreferences.Editor editor = PreferenceFactory.getPreferences(PREFS).edit();
        try {
            editor.putString(KEY, ListSerializer.toJson(servers));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        editor.apply();
    }
}
