package com.dalnevia.libfilemng.ftp;

import android.net.Uri;

/**
 * Brings ftp uris to one form, so the same server file compares equal however its uri was
 * written: lower-case host, no password, no default port.
 */
public final class FtpUriConverter
{
    private FtpUriConverter()
    {
    }

    /** Nothing needs setting up before convert. */
    public static void init()
    {
    }

    public static Uri convert(Uri uri)
    {
        if (uri == null || !"ftp".equals(uri.getScheme()) || uri.getHost() == null)
            return uri;
        String user = uri.getEncodedUserInfo();
        if (user != null && user.indexOf(':') >= 0)
            user = user.substring(0, user.indexOf(':'));
        String authority = (user != null ? user + "@" : "") + uri.getHost().toLowerCase(java.util.Locale.ENGLISH);
        if (uri.getPort() != -1 && uri.getPort() != 21)
            authority += ":" + uri.getPort();
        return uri.buildUpon().encodedAuthority(authority).build();
    }
}
