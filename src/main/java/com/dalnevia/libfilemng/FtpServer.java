/*
 * Describes an FTP or FTPS server by adding a port, a listed name and the transfer and encryption
 * modes to the NetworkServer fields. Its address puts the port after the host, and equality
 * extends the base comparison with the port and both modes.
 */
package com.dalnevia.libfilemng;

import android.text.TextUtils;

/**
 * An FTP or FTPS server: its port, the name it is listed under, active or passive transfers and,
 * for FTPS, implicit or explicit encryption.
 */
public class FtpServer extends NetworkServer {
    private static final long serialVersionUID = 1L;

    public enum ConnectionMode {
        Active, Passive
    }

    public enum EncryptionMode {
        Implicit, Explicit
    }

    public final int port;
    public final String displayName;
    public final ConnectionMode conn;
    public final EncryptionMode crypt;

    public FtpServer(Type type, String host, int port, String user, String pass, boolean guest, String encoding,
                     String displayName, ConnectionMode conn, EncryptionMode crypt) {
        super(type, host, user, pass, guest, encoding);
        this.port = port;
        this.displayName = displayName;
        this.conn = conn;
        this.crypt = crypt;
    }

    @Override
    public String getAddress() {
        return buildAddress(port);
    }

    @Override
    public String getDisplayName() {
        // A null or empty display name falls back to the host.
        return TextUtils.isEmpty(displayName) ? host : displayName;
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals has already checked that obj is non-null and of exactly this class, so the
        // cast below cannot fail; displayName takes no part in the comparison.
        if (!super.equals(obj))
            return false;
        FtpServer other = (FtpServer) obj;
        return port == other.port && conn == other.conn && crypt == other.crypt;
    }
}
