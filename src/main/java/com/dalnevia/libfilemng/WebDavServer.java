/*
 * Describes a WebDAV server over a plain or SSL connection and adds a port that is used both in
 * equality and in the address string.
 */
package com.dalnevia.libfilemng;

import com.dalnevia.android.ui.UiUtils;

public class WebDavServer extends NetworkServer
{
    public final int port;

    public WebDavServer(Type type, String host, int port, String user,
            String password, boolean out, String encoding)
    {
        super(type, host, user, password, out, encoding);
        // Only the two WebDAV types are accepted; the assert message is the name of the given
        // type.
        UiUtils.assertTrue(type == Type.WEBDAV_PLAIN || type == Type.WEBDAV_SSL,
                String.valueOf(type));
        this.port = port;
    }

    @Deprecated
    private WebDavServer()
    {
        // No-argument form with port set to -1.
        port = -1;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
            return false;
        // The cast assumes obj is a WebDavServer once the parent class check has passed; only the
        // ports are compared next.
        WebDavServer other = (WebDavServer) obj;
        return port == other.port;
    }

    @Override
    public final String getAddress()
    {
        // The port is boxed and passed to buildAddress, which produces the final address string.
        return super.buildAddress(Integer.valueOf(port));
    }

}
