package com.dalnevia.libfilemng;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * A network server the user added (FTP, SMB or WebDAV): where it is, how to sign in to it and the
 * encoding of its names. The servers are kept by ServersManager, which gives each its id.
 */
public class NetworkServer implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        FTP, FTPS, SMB, WEBDAV_PLAIN, WEBDAV_SSL
    }

    /** The id ServersManager gave the server; -1 until it is kept there. */
    public int id = -1;
    public final Type type;
    public final String host;
    public final String user;
    public final String pass;
    /** Signs in as a guest (anonymous), without the user and password. */
    public final boolean guest;
    public final String encoding;

    protected NetworkServer(Type type, String host, String user, String password, boolean guest, String encoding) {
        this.type = type;
        this.host = host;
        this.user = user;
        this.pass = password;
        this.guest = guest;
        this.encoding = encoding != null ? encoding : "";
    }

    /** For deserialization only. */
    @Deprecated
    protected NetworkServer() {
        this(null, null, null, null, false, null);
    }

    /** The server's address as a uri string, e.g. smb://user@host/ (subclasses add their port). */
    public String getAddress() {
        return buildAddress(null);
    }

    /** The name the server is listed under: its display name when it has one, else its host. */
    public String getDisplayName() {
        return host;
    }

    public Uri getUri() {
        return Uri.parse(getAddress());
    }

    /** The uri scheme of the server's locations. */
    public String getScheme() {
        if (type == Type.SMB)
            return "smb";
        if (type == Type.WEBDAV_PLAIN || type == Type.WEBDAV_SSL)
            return "webdav";
        return "ftp";
    }

    /** scheme://[user@]host[:port]/ ; a guest's address names no user. */
    protected String buildAddress(Object port) {
        StringBuilder address = new StringBuilder(getScheme()).append("://");
        if (!guest && !TextUtils.isEmpty(user))
            address.append(Uri.encode(user)).append('@');
        address.append(host);
        if (port != null)
            address.append(':').append(port);
        return address.append('/').toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass())
            return false;
        NetworkServer other = (NetworkServer) obj;
        return type == other.type && TextUtils.equals(host, other.host) && TextUtils.equals(user, other.user)
                && TextUtils.equals(pass, other.pass) && guest == other.guest && TextUtils.equals(encoding, other.encoding);
    }

    @Override
    public int hashCode() {
        return (String.valueOf(type) + host + user).hashCode();
    }

    @Override
    public String toString() {
        return getAddress();
    }
}
