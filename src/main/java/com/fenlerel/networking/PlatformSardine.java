/*
 * Makes sardine clients whose https connections use a socket factory defined here. A plain socket
 * is connected first and then wrapped in a TLS socket from the platform's default
 * SSLSocketFactory. The handshake is run, and the platform's default host name verifier checks the
 * session before the socket is handed back to httpclient.
 */
package com.fenlerel.networking;

import com.github.sardine.impl.SardineImpl;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The WebDAV client (sardine) with https over the platform's TLS sockets and host name check.
 * httpclient's own https socket factory can't load beside the legacy org.apache.http classes that
 * Android keeps in the platform (an older AllowAllHostnameVerifier), so sardine's default one is
 * replaced.
 */
final class PlatformSardine extends SardineImpl {

    PlatformSardine(String user, String password) {
        super(user, password);
    }

    @Override
    protected ConnectionSocketFactory createDefaultSecureSocketFactory() {
        return new LayeredConnectionSocketFactory() {
            @Override
            public Socket createSocket(HttpContext context) throws IOException {
                // This is an unconnected plain socket; TLS is added only after connectSocket has
                // connected it.
                return new Socket();
            }

            @Override
            public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                        InetSocketAddress local, HttpContext context) throws IOException {
                // httpclient may hand over a socket it made earlier; otherwise a new one is made.
                Socket plain = socket != null ? socket : createSocket(context);
                if (local != null)
                    plain.bind(local);
                plain.connect(remote, timeout);
                // TLS is given the host's name rather than the resolved address, so the
                // certificate can be checked against that name.
                return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
            }

            @Override
            public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
                // autoClose is true, so closing the TLS socket also closes the plain socket under
                // it.
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
                // The handshake is run explicitly so that the session checked below holds the
                // peer's certificates.
                ssl.startHandshake();
                // A certificate that does not match the target name closes the socket and fails
                // the connection instead of returning the socket.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
                    ssl.close();
                    throw new SSLPeerUnverifiedException("Certificate does not match " + target);
                }
                return ssl;
            }
        };
    }
}
