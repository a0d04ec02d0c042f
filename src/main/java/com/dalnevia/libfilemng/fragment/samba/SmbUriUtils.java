package com.dalnevia.libfilemng.fragment.samba;

import android.net.Uri;

/**
 * SMB locations carry the credentials they are read with in their user info:
 * smb://[domain;]user:password@host/share/path (each part uri-encoded).
 */
public final class SmbUriUtils {
    private SmbUriUtils() {
    }

    public static class Credentials {
        public final String domain;
        public final String user;
        public final String pass;

        public Credentials(String domain, String user, String pass) {
            this.domain = domain;
            this.user = user;
            this.pass = pass;
        }

        /** The user info to put in a location, encoded. */
        public String toUserInfo() {
            return (domain != null ? Uri.encode(domain) + ";" : "") + Uri.encode(user) + ":" + Uri.encode(pass != null ? pass : "");
        }
    }

    /** The credentials in the location; null when it has none. */
    public static Credentials getCredentials(Uri uri) {
        String info = uri.getEncodedUserInfo();
        if (info == null)
            return null;
        String domain = null;
        int semicolon = info.indexOf(';');
        if (semicolon >= 0) {
            domain = Uri.decode(info.substring(0, semicolon));
            info = info.substring(semicolon + 1);
        }
        int colon = info.indexOf(':');
        String user = Uri.decode(colon < 0 ? info : info.substring(0, colon));
        String pass = colon < 0 ? "" : Uri.decode(info.substring(colon + 1));
        return new Credentials(domain, user, pass);
    }

    public static Uri removeCredentials(Uri uri) {
        String authority = uri.getEncodedAuthority();
        if (authority == null || authority.indexOf('@') < 0)
            return uri;
        return uri.buildUpon().encodedAuthority(authority.substring(authority.lastIndexOf('@') + 1)).build();
    }

    /** The location with the credentials in it (replacing any it had); as it is for null. */
    public static Uri addCredentials(Uri uri, Credentials credentials) {
        if (credentials == null)
            return uri;
        return uri.buildUpon().encodedAuthority(credentials.toUserInfo() + "@" + removeCredentials(uri).getEncodedAuthority()).build();
    }
}
