/*
 * Describes an SMB network server, adding a domain to the host, user, password, flag and encoding
 * kept by NetworkServer and including it in equality.
 */
package com.dalnevia.libfilemng;

import com.dalnevia.office.util.DialogUtils;

public class SmbServer extends NetworkServer
{
    private static final long serialVersionUID = 6727440646733488895L;

    public final String domain;

    /**
     * No-argument form that leaves domain null.
     */
    @Deprecated
    private SmbServer()
    {
        domain = null;
    }

    public SmbServer(String domain, String host, String user,
            String password, boolean out, String encoding)
    {
        super(Type.SMB, host, user, password, out, encoding);
        this.domain = domain;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The fields from the parent class must match first; the domain then decides equality
        // through DialogUtils.areEqual.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof SmbServer))
            return false;
        SmbServer other = (SmbServer) obj;
        return DialogUtils.areEqual(domain, other.domain);
    }

}
