/*
 * Provides FTP and FTPS file access for the file browser on top of Apache Commons Net: listing
 * folders, looking up file details, reading, uploading, deleting and creating folders. Each
 * operation gets an FTPClient from openClientToHost, which picks plain FTP or FTPS, sets the
 * control encoding and hands connecting and login to connectClient. Listing and the entries handed
 * back to callers use a shared client cached per server in ftpClients. Reads, uploads, deletes and
 * folder creation open a private client and shut it down when done; a read does so when its stream
 * is closed. A URI with no authority stands for the root list of saved servers.
 */
package com.fenlerel.networking;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.fenlerel.threads.BackgroundThread;
import com.dalnevia.libfilemng.FtpServer;
import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.libfilemng.entry.FtpEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.dialog.FtpServerDialog;
import com.dalnevia.libfilemng.fragment.ftp.FtpDirFragment;
import com.dalnevia.libfilemng.fragment.ftp.FtpImplBase;
import com.dalnevia.libfilemng.fragment.ftp.FtpServerEntries;
import com.dalnevia.libfilemng.fragment.ftp.FtpServerFragment;
import com.dalnevia.libfilemng.servers.ServersManager;
import com.dalnevia.office.exceptions.AccessDeniedException;
import com.dalnevia.office.exceptions.RemoteFileNotFoundException;
import com.dalnevia.office.filesList.IListEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpImpl
    extends FtpImplBase
{
    /**
     * Single shared instance; the private constructor keeps callers from making others.
     */
    public static final FtpImpl INST = new FtpImpl();

    private static final String TAG = "FtpImpl";

    private FtpImpl()
    {
    }

    @Override
    public DirFragment getFtpServerFragment()
    {
        // A new fragment is built on every call, so no fragment state is shared between screens.
        return new FtpServerFragment();
    }

    @Override
    public DirFragment getFtpDirFragment()
    {
        return new FtpDirFragment();
    }

    @Override
    public void addServer(Fragment frag)
    {
        // Passes null rather than an existing server entry to the dialog.
        FtpServerDialog fsd = FtpServerDialog.newInstance((Serializable) null);
        fsd.showIn(frag);
    }

    /**
     * Clients are cached by the server's address (user, host and port), or by the URI authority
     * when there is no server entry. All access locks this map, and the close methods run on a
     * background thread.
     */
    private static HashMap<String, FTPClient> ftpClients = new HashMap<>();

    /**
     * Returns the shared client for a server, opening one when none is cached or the cached one is
     * disconnected. If openClientToHost throws, the IOException propagates and nothing is stored
     * under the key, even when a stale client was there before. The returned client stays
     * connected and is shared with other callers, so it must not be shut down by the caller.
     */
    public FTPClient getFtpClient(Uri uri, FtpServer server) throws IOException
    {
        FTPClient client;
        String key = server != null ? server.getAddress() : uri.getAuthority();

        // A cached client is reused only while it is connected. Otherwise it is dropped and
        // replaced by a freshly opened one under the same key.
        synchronized (ftpClients)
        {
            if (ftpClients.containsKey(key))
            {
                client = ftpClients.get(key);
                if (!client.isConnected())
                {
                    ftpClients.remove(key);
                    client = openClientToHost(uri, server);
                    ftpClients.put(key, client);
                }
            }
            else
            {
                client = openClientToHost(uri, server);
                ftpClients.put(key, client);
            }
        }

        return client;
    }

    /**
     * Returns at once. The key is the URI authority, so this matches clients that getFtpClient
     * cached without a server entry, or whose server address equals that authority.
     */
    public void closeFtpClient(final Uri uri)
    {
        final String hostName = uri.getAuthority();
        new StringBuilder("Closing connection to: ").append(uri);
        BackgroundThread t = new BackgroundThread(() ->
        {
            synchronized (ftpClients)
            {
                if (ftpClients.containsKey(hostName))
                {
                    shutdownQuietly(ftpClients.get(hostName));
                    ftpClients.remove(hostName);
                }
            }
        });
        t.start();
    }

    public void closeAll()
    {
        BackgroundThread t = new BackgroundThread(() ->
        {
            synchronized (ftpClients)
            {
                // Removing through the iterator empties the map while walking it without a
                // ConcurrentModificationException.
                for (Iterator<Map.Entry<String, FTPClient>> iterator = ftpClients.entrySet().iterator(); iterator.hasNext(); )
                {
                    Map.Entry<String, FTPClient> ftpClientEntry = iterator.next();
                    shutdownQuietly( ftpClientEntry.getValue() );
                    iterator.remove();
                }
            }
        });
        t.start();
    }

    /**
     * Opens a private, uncached client for one download. When no server is given, the saved server
     * matching the URI is looked up. Any connection or transfer failure is printed and gives null
     * rather than an exception.
     */
    @Override
    public InputStream getFtpInputStream(FtpServer server, Uri uri)
    {
        if (server == null)
            server = (FtpServer) ServersManager.getInstance().getServer(uri);

        FTPClient client = null;
        try
        {
            client = openClientToHost(uri, server);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        InputStream result = null;

        try
        {
            // Binary mode keeps the bytes unchanged instead of converting line endings as ASCII
            // mode would.
            client.setFileType(FTP.BINARY_FILE_TYPE);
            InputStream is = client.retrieveFileStream(uri.getPath());
            if (is != null)
            {
                // The wrapper takes over the client: closing the stream finishes the transfer and
                // shuts the client down, so callers must close it.
                result = new FtpInputStream(is, "");
                ((FtpInputStream) result).ftpClient = client;
            }
            else
            {
                // No stream means the retrieve failed, so the private client is released here
                // instead.
                shutdownQuietly(client);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses a private client that is always shut down in the finally block, whether or not the
     * delete worked.
     */
    public boolean deleteFile(FtpServer server, Uri uri, boolean isFile)
    {
        FTPClient client = null;
        try
        {
            client = openClientToHost(uri, server);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        boolean success = false;
        try
        {
            StringBuilder msg = new StringBuilder();
            msg.append("Deleting ");
            msg.append(uri.getPath());

            // isFile selects deleteFile for files and removeDirectory for directories, so a wrong flag makes the
            // delete fail.
            if (isFile)
            {
                success = client.deleteFile(uri.getPath());
            }
            else
            {
                success = client.removeDirectory(uri.getPath());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            shutdownQuietly(client);
        }

        // Any failure, connecting included, leaves success false and ends here in an unchecked
        // AccessDeniedException, so a normal return always gives true.
        if (!success)
        {
            StringBuilder msg = new StringBuilder();
            msg.append("Could not delete ");
            msg.append(uri.getPath());

            throw new AccessDeniedException(uri.getPath());
        }

        return success;
    }

    /**
     * Lists a folder as entries bound to the shared cached client. Lookup, connection and listing
     * errors are printed and yield fewer or no entries rather than an exception.
     */
    @Override
    public IListEntry[] enumFolder(Uri uri)
    {
        IListEntry[] entries = null;

        // With no authority the URI is the root of the FTP area, so the saved server list is
        // returned instead of contacting a host.
        if (TextUtils.isEmpty(uri.getAuthority()))
        {
            List<IListEntry> list = FtpServerEntries.getEntries();
            entries = new IListEntry[list.size()];
            entries = FtpServerEntries.getEntries().toArray(entries);
            return entries;
        }

        ArrayList<IListEntry> folders = new ArrayList<IListEntry>();
        FTPClient client = null;

        ServersManager dm = ServersManager.getInstance();
        FtpServer server = null;
        try
        {
            server = (FtpServer) dm.getServer(uri);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Resolving happens only when a saved server matches; otherwise the URI is used as given.
        if (server != null)
        {
            try
            {
                uri = ServersManager.resolveUri(uri);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The resolved URI string becomes the parent path stored in every entry.
        String fixedName = uri.toString();
        {
            try
            {
                client = getFtpClient(uri, server);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            FTPFile[] files = new FTPFile[0];
            // Without a client the listing stays empty and an empty array is returned.
            if (client != null)
                            {

                                try
                                {

                                    // getFiles reads the whole listing at once; a listing error
                                    // leaves files as the empty array.
                                    files = client.initiateListParsing(uri.getPath()).getFiles();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                for (int i = 0; i < files.length; i++)
                                {
                                    FTPFile file = files[i];

                                    // The list parser can return null for lines it could not
                                    // parse, and those are skipped.
                                    if (file != null)
                                    {
                                        FtpEntry fi = createEntryFromDetails(file, client, server, fixedName);
                                        folders.add(fi);
                                    }
                                }
                            }
        }

        entries = new IListEntry[folders.size()];
        entries = folders.toArray(entries);

        return entries;
    }

    /**
     * The entry keeps references to the client and server, not copies, so entries from one listing
     * share the cached connection.
     */
    public FtpEntry createEntryFromDetails(FTPFile ftpf, FTPClient ftpClient, FtpServer server, String path)
    {
        FtpEntry fi = new FtpEntry( ftpf );

        fi._ftpClient = ftpClient;
        fi._server = server;
        fi._path = path;

        return fi;
    }

    /**
     * Looks up one file's details, first with MLST and then by scanning its parent folder. Errors
     * are printed and give null.
     */
    public FTPFile getFtpFileInfo(FtpServer server, Uri uri, FTPClient client)
    {
        FTPFile ftpf = null;

        // With no client supplied, the cached client for the server is used.
        if (client == null)
        {
            try
            {
                client = getFtpClient(uri, server);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            ftpf = client.mlistFile(uri.getPath());
            if (ftpf == null)
            {
                // fall back to looking the file up in the directory listing
                List<String> segments = uri.getPathSegments();
                // For a path /a/b/c.txt the segments are [a, b, c.txt], so "/a/b" is listed and
                // searched for "c.txt"; for /x the sublist is empty and "/" is listed.
                FTPFile[] entries = client.listFiles("/" + TextUtils.join("/", segments.subList(0, segments.size() - 1)));
                String name = uri.getLastPathSegment();
                for (FTPFile file : entries)
                {
                    if (file.getName().equals(name))
                    {
                        ftpf = file;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (ftpf != null)
        {
            try
            {
                // The name is reset to the last path segment so the entry carries only the file
                // name, whichever lookup found it.
                ftpf.setName(uri.getLastPathSegment());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        return ftpf;
    }

    /**
     * Uploads through a private client, then builds the entry from a fresh lookup on the shared
     * client. Server lookup and resolve errors are printed and ignored, but connection and store
     * failures propagate as IOException because only a finally block guards them.
     */
    @Override
    public FtpEntry uploadFile(Uri tarUri, String name, java.io.InputStream is) throws IOException
    {
        boolean success = false;

        ServersManager dm = ServersManager.getInstance();
        FtpServer server = null;
        try
        {
            server = (FtpServer) dm.getServer(tarUri);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (server != null)
        {
            try
            {
                tarUri = ServersManager.resolveUri(tarUri);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // finalUri tracks where the data ended up: tarUri itself, or tarUri with name appended.
        Uri finalUri = tarUri;
        FTPClient ftpClient = null;

        try
        {
            ftpClient = openClientToHost(tarUri, server);

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // 1024 * 1000 gives a 1,024,000 byte transfer buffer.
            ftpClient.setBufferSize(1024 * 1000);
            // With a name, the file goes to tarUri/name and a failed store throws IOException.
            // Without one, the data is written to tarUri's path itself, and a failed store also
            // throws IOException.
            if (name != null)
            {
                success = ftpClient.storeFile(tarUri.getPath() + '/' + name, is);
                if (!success)
                {
                    throw new IOException(com.fenlerel.android.AppContext.get().getString(R.string.box_net_err_upload_failed));
                }
                finalUri = Uri.withAppendedPath(tarUri, name);
            }
            else
            {
                success = ftpClient.storeFile(tarUri.getPath(), is);
                if (!success)
                {
                    throw new IOException(com.fenlerel.android.AppContext.get().getString(R.string.box_net_err_upload_failed));
                }
            }
            ftpClient.sendCommand(FTPCmd.NOOP, null);
        }
        finally
        {
            shutdownQuietly(ftpClient);
        }

        // The upload client is already shut down at this point. The returned entry holds the
        // cached client for the server, which outlives this call.
        ftpClient = getFtpClient(tarUri, server);
        FTPFile ftpf = getFtpFileInfo(server, finalUri, ftpClient);
        return createEntryFromDetails(ftpf, ftpClient, server, tarUri.toString());
    }

    /**
     * Synchronized on the singleton, so only one folder creation runs at a time. Any exception is
     * printed and gives null.
     */
    @Override
    public synchronized FtpEntry createFolder(FtpServer server, Uri ftpUri, String name)
    {
        FTPClient ftpClient = null;

        try
        {
            // A lookup and resolve happen only when no server is passed; a supplied server leaves
            // ftpUri as given.
            if (server == null)
            {
                ServersManager dm = ServersManager.getInstance();
                server = (FtpServer) dm.getServer(ftpUri);
                ftpUri = ServersManager.resolveUri(ftpUri);
            }
            ftpClient = openClientToHost(ftpUri, server);

            StringBuilder msg = new StringBuilder();
            msg.append("Creating directory ");
            msg.append(ftpUri.getPath());
            msg.append("/");
            msg.append(name);

            String pathname = ftpUri.getPath() + "/" + name;
            // MKD goes out as a raw command; the entry returned depends on the lookup that
            // follows.
            ftpClient.sendCommand(FTPCmd.MKD, pathname);

            Uri newUri = Uri.withAppendedPath(ftpUri, name);
            FTPFile ftpf = getFtpFileInfo(server, newUri, ftpClient);
            // The details come from the private client, but the entry holds the shared client,
            // because the private one is shut down in the finally block.
            return createEntryFromDetails(ftpf, getFtpClient(ftpUri, server), server, ftpUri.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            shutdownQuietly(ftpClient);
        }

        return null;
    }

    @Override
    public IListEntry getFtpEntryByUri(Uri uri)
    {
        // Builds an entry from the URI string alone, without contacting the server.
        return new FtpEntry(uri.toString());
    }

    /**
     * Creates and connects a new client on every call; caching is left to getFtpClient.
     */
    private static FTPClient openClientToHost(Uri uri, FtpServer serverHint) throws IOException
    {
        FTPClient client;
        // FTPS is used only with a server entry of type FTPS; its encryption mode picks implicit
        // TLS or explicit TLS for the FTPSClient.
        boolean useFtps = serverHint != null && serverHint.type == NetworkServer.Type.FTPS;
        if (useFtps)
        {
            boolean implicit = serverHint.crypt == FtpServer.EncryptionMode.Implicit;
            client = new FTPSClient( implicit);
        }
        else
        {
            client = new FTPClient();
        }
        // Passive mode is set before connecting; connectClient may switch to active mode after
        // login.
        client.enterLocalPassiveMode();
        // An empty or missing server encoding falls back to UTF-8.
        if (serverHint != null && !serverHint.encoding.equalsIgnoreCase(""))
        {
            client.setControlEncoding(serverHint.encoding);
        }
        else
        {
            client.setControlEncoding("UTF-8");
        }

        connectClient(client, uri, serverHint);
        // After login, PBSZ 0 and PROT P switch the FTPS data channel to encrypted transfers.
        if (useFtps)
        {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }

        return client;
    }

    /**
     * Connects, checks the greeting, logs in and applies connection settings. A refused connection
     * or a failed login throws RemoteFileNotFoundException.
     */
    private static void connectClient(FTPClient client, Uri uri, FtpServer server) throws IOException
    {
        // The whole connect-and-login sequence runs only when the client is not connected. Otherwise the
        // client is returned as it is.
        if (!client.isConnected())
        {
            new StringBuilder("Client not connected. Server: ").append(server);

            int serverPort = 21;
            if (server != null)
            {
                serverPort = server.port;
            }
            else
            {
                if (uri.getPort() != -1)
                {
                    serverPort = uri.getPort();
                }
            }

            client.connect(InetAddress.getByName(uri.getHost()), serverPort);

            int reply = client.getReplyCode();
            // A negative greeting disconnects before throwing, so no socket is left open.
            if (!FTPReply.isPositiveCompletion(reply))
            {
                client.disconnect();
                throw new RemoteFileNotFoundException("FTP server refused connection.");
            }

            // The raw user info is taken still encoded so a percent-encoded colon inside a name or
            // password is not mistaken for the separator.
            String user = uri.getEncodedUserInfo();
            String pass = null;

            if (user != null && user.contains(":"))
            {
                // The first colon splits user info, so "alice:secret" gives user "alice" and pass
                // "secret", while "a:b:c" gives user "a" and pass "b:c". The parts are
                // percent-decoded.
                int separator = user.indexOf(':');
                pass = Uri.decode(user.substring(separator + 1));
                user = user.substring(0, separator);
            }
            if (user != null)
            {
                user = Uri.decode(user);
            }

            // With no user info, login is anonymous with a password of "user.name@" plus the local
            // host name.
            if (user == null)
            {
                user = "anonymous";
                pass = "user.name@" + InetAddress.getLocalHost().getHostName();
            }

            // By this point user is never null, so a non-guest server entry always replaces URI
            // credentials with its saved user and password.
            if (server != null)
            {
                if (server.guest)
                {
                    user = "anonymous";
                    pass = "user.name@" + InetAddress.getLocalHost().getHostName();
                }
                else if (user != null)
                {
                    user = server.user;
                    pass = server.pass;
                }
            }

            // A failed login shuts the client down before throwing.
            boolean success = client.login(user, pass);
            if (!success)
            {
                shutdownQuietly(client);
                throw new RemoteFileNotFoundException("Login failed");
            }

            // Without a server entry the client stays in the passive mode set by openClientToHost.
            if (server != null)
            {
                if (server.conn == FtpServer.ConnectionMode.Active)
                {
                    client.enterLocalActiveMode();
                }
                else
                {
                    client.enterLocalPassiveMode();
                }
            }

            // 1000 * 120 ms is a 120 second data timeout.
            client.setDataTimeout(java.time.Duration.ofMillis(1000 * 120));
        }
    }

    /**
     * Ends a session with QUIT and then disconnects; a null client is ignored.
     */
    private static void shutdownQuietly(FTPClient client)
    {
        if (client == null)
        {
            return;
        }

        try
        {
            client.sendCommand(FTPCmd.QUIT, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A separate try lets the disconnect still run when QUIT fails.
        try
        {
            client.disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a download stream, counts the bytes read and holds the client it must release on
     * close.
     */
    private static final class FtpInputStream
        extends InputStream
    {
        public FtpInputStream(InputStream is, Object tag)
        {
            stream = is;
            totalSize = 1000;
            this.tag = tag;
        }

        @Override
        public final int read() throws IOException
        {
            if (stream != null)
            {
                bytesRead += 1;
                updateProgress();
                return stream.read();
            }
            throw new IOException("Trying to read null stream");
        }

        @Override
        public final int read(byte[] buffer) throws IOException
        {
            if (stream != null)
            {
                int count = stream.read(buffer);
                bytesRead += count;
                updateProgress();
                return count;
            }
            throw new IOException("Trying to read null stream");
        }

        @Override
        public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
        {
            if (stream != null)
            {
                int count = stream.read(buffer, byteOffset, byteCount);
                bytesRead += count;
                updateProgress();
                return count;
            }
            throw new IOException("Trying to read null stream");
        }

        /**
         * Converts bytes read to a percentage of totalSize and advances lastReportedPercent only
         * in steps of at least 10. With totalSize 1000 and 250 bytes read, the value is 25; if 10
         * was last stored, 25 is stored, and a later 30 is ignored because 30 - 25 < 10.
         */
        private void updateProgress()
        {
            long newValue = (int) ((bytesRead * 100) / totalSize);
            if (newValue - lastReportedPercent >= 10)
            {
                lastReportedPercent = newValue;
            }
        }

        /**
         * The data stream is closed before completePendingCommand so the server can send its
         * transfer-complete reply.
         */
        @Override
        public final void close() throws IOException
        {
            if (stream != null)
            {
                stream.close();
            }
            if (ftpClient != null)
            {
                try
                {
                    // completePendingCommand reads the reply the server sends after a
                    // retrieveFileStream transfer.
                    ftpClient.completePendingCommand();
                }
                catch (Exception e)
                {
                    // ignored, the client is shut down below
                }

                shutdownQuietly(ftpClient);
            }
        }

        @Override
        public final int available() throws IOException
        {
            // This and the following overrides pass straight to the wrapped stream without
            // touching the byte count.
            return stream.available();
        }

        @Override
        public final void mark(int readlimit)
        {
            stream.mark(readlimit);
        }

        @Override
        public final synchronized void reset() throws IOException
        {
            stream.reset();
        }

        @Override
        public final boolean markSupported()
        {
            return stream.markSupported();
        }

        @Override
        public final long skip(long byteCount) throws IOException
        {
            return stream.skip(byteCount);
        }

        private InputStream stream;
        private long bytesRead;
        private long totalSize;
        private Object tag;
        private long lastReportedPercent;

        /**
         * Set by getFtpInputStream after construction; when null, close only closes the data
         * stream.
         */
        FTPClient ftpClient;
    }

    @Override
    public List<LocationInfo> getLocationInfo(Uri ftpDirUri)
    {
        // An empty authority means the server list root, which has its own location info.
        if (TextUtils.isEmpty(ftpDirUri.getAuthority()))
        {
            return FtpServerFragment.getRootLocationInfo();
        }
        else
        {
            return FtpDirFragment.createLocationInfo(ftpDirUri, null);
        }
    }

}
