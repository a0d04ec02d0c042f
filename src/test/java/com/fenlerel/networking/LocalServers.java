/*
 * Starts test servers bound to the loopback address for the network-places tests: an FTP or FTPS
 * server and a Tomcat WebDAV server inside the JVM, and smbd as a child process. Each starter
 * gives one user name and password access to a folder and returns a handle that the caller must
 * stop; stop ends smbd. freePort and makeKey prepare a port number and a key store for these
 * starters, and names sorts listed entry names for comparison.
 */
package com.fenlerel.networking;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.util.Collections;
import java.util.List;

/**
 * Servers on this machine for the network places: an FTP server (Apache FtpServer) and a WebDAV
 * server (Tomcat's WebDAV servlet) in this process, and Samba's smbd (Debian's samba package)
 * started as a process, speaking SMB1 as jcifs 1.3.17 needs. Each serves a folder to one user with
 * a password, on 127.0.0.1.
 */
public final class LocalServers
    {
    /**
     * Only static helpers, so no instances are made.
     */
    private LocalServers()
        {
        }

    /** A port no one listens on now. */
    public static int freePort() throws IOException
        {
        // Port 0 makes the system choose a free port; the socket closes on return, so the caller
        // can bind that number.
        try (ServerSocket socket = new ServerSocket(0))
            {
            return socket.getLocalPort();
            }
        }

    /**
     * Plain FTP with no key store.
     */
    public static FtpServer startFtp(File root, int port, String user, String password) throws Exception
        {
        return startFtp(root, port, user, password, null);
        }

    /**
     * An FTP server; with a key store (a JKS file, password "secret") it serves explicit FTPS (AUTH
     * TLS) with that key.
     */
    public static FtpServer startFtp(File root, int port, String user, String password, File keyStore) throws Exception
        {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // The listener accepts connections on loopback only.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        // With a key store, TLS is set up on the same listener; with implicit SSL off, clients
        // start in plain text and switch over with AUTH TLS.
        if (keyStore != null)
            {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keyStore);
            // The key store password is fixed and matches the one makeKey uses.
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(false);
            }
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Passwords are kept in clear text, so the given password is compared as it is.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager manager = users.createUserManager();
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        // The user's home is the served folder, and WritePermission allows writes there.
        account.setHomeDirectory(root.getAbsolutePath());
        account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        manager.save(account);
        factory.setUserManager(manager);
        FtpServer server = factory.createServer();
        // The server is started before return; the caller stops it.
        server.start();
        return server;
        }

    public static Tomcat startWebDav(File root, File work, int port, final String user, final String password) throws Exception
        {
        Tomcat tomcat = new Tomcat();
        // Tomcat's working files go under work, apart from the served root.
        tomcat.setBaseDir(work.getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        // The hostname set above only names Tomcat's host; the address property is what binds the
        // connector to loopback.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // A root context whose document base is the served folder.
        Context context = tomcat.addContext("", root.getAbsolutePath());
        Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
        // Writable WebDAV with directory listings, loaded at startup and mapped to every path.
        servlet.addInitParameter("readonly", "false");
        servlet.addInitParameter("listings", "true");
        servlet.setLoadOnStartup(1);
        context.addServletMappingDecoded("/*", "webdav");
        // Every path requires the role dav.
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        SecurityCollection all = new SecurityCollection();
        all.addPattern("/*");
        constraint.addCollection(all);
        context.addConstraint(constraint);
        // HTTP Basic authentication, carried out by the BasicAuthenticator valve.
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        context.setLoginConfig(login);
        context.getPipeline().addValve(new BasicAuthenticator());
        // A one-user realm: getPassword gives the password only for the configured user and null
        // for any other name, so other names cannot sign in, and a user who passes gets the role
        // dav.
        context.setRealm(new RealmBase()
            {
            @Override
            protected String getPassword(String name)
                {
                return user.equals(name) ? password : null;
                }

            @Override
            protected Principal getPrincipal(String name)
                {
                return new GenericPrincipal(name, Collections.singletonList("dav"));
                }
            });
        tomcat.start();
        return tomcat;
        }

    /**
     * Starts smbd serving share as "share" on the port; dir holds its configuration and state.
     * The user signs in as user (mapped to root, as the share is written), with the password.
     */
    public static Process startSmb(File dir, File share, int port, String user, String password) throws Exception
        {
        // smbd keeps all its state under dir, so these folders must exist before it starts.
        for (String sub : new String[] { "private", "lock", "state", "cache", "pid", "ncalrpc" })
            new File(dir, sub).mkdirs();
        File conf = new File(dir, "smb.conf");
        try (FileWriter out = new FileWriter(conf))
            {
            out.write("[global]\n  server role = standalone server\n  server min protocol = NT1\n  ntlm auth = yes\n"
                + "  smb ports = " + port + "\n  interfaces = 127.0.0.1\n  bind interfaces only = yes\n  disable netbios = yes\n"
                + "  private dir = " + dir + "/private\n  lock directory = " + dir + "/lock\n  state directory = " + dir + "/state\n"
                + "  cache directory = " + dir + "/cache\n  pid directory = " + dir + "/pid\n  ncalrpc dir = " + dir + "/ncalrpc\n"
                + "  passdb backend = tdbsam:" + dir + "/private/passdb.tdb\n  username map = " + dir + "/users.map\n"
                + "  log file = " + dir + "/smbd.log\n  load printers = no\n  printing = bsd\n  printcap name = /dev/null\n"
                + "  disable spoolss = yes\n[share]\n  path = " + share.getAbsolutePath() + "\n  read only = no\n  force user = root\n");
            }
        // Maps the client's user name to the local account root, the only account made below.
        try (FileWriter out = new FileWriter(new File(dir, "users.map")))
            {
            out.write("root = " + user + "\n");
            }
        // Adds root to the passdb named in the configuration; -t reads the password from stdin,
        // typed twice as on a terminal.
        Process pdbedit = new ProcessBuilder("/usr/bin/pdbedit", "-s", conf.getPath(), "-a", "-u", "root", "-t")
            .redirectErrorStream(true).redirectOutput(new File(dir, "pdbedit.log")).start();
        // Closing stdin after the two lines lets pdbedit finish.
        try (OutputStream in = pdbedit.getOutputStream())
            {
            in.write((password + "\n" + password + "\n").getBytes("UTF-8"));
            }
        if (pdbedit.waitFor() != 0)
            throw new IOException("pdbedit failed, see " + new File(dir, "pdbedit.log"));
        // smbd makes a session of its own (it signals its whole process group when it stops).
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", conf.getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        // Polls up to 100 connection attempts 100 ms apart, about ten seconds; the first
        // successful connection means smbd is listening, and the probe socket is closed at once.
        for (int i = 0; i < 100; i++)
            {
            try (Socket socket = new Socket("127.0.0.1", port))
                {
                return smbd;
                }
            catch (IOException notYet)
                {
                Thread.sleep(100);
                }
            }
        // On timeout the process is ended before failing, so it does not linger.
        smbd.destroy();
        throw new IOException("smbd did not start, see " + new File(dir, "smbd.out"));
        }

    /** Makes a key store (JKS, password "secret") with a new self-signed key for 127.0.0.1, as keytool does. */
    public static File makeKey(File keyStore) throws Exception
        {
        // Any old store is deleted first, because keytool refuses to add an alias that already
        // exists.
        keyStore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "365", "-storetype", "JKS",
            "-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool could not make " + keyStore);
        return keyStore;
        }

    /** Ends smbd with the processes it started for its clients, and waits until it is gone. */
    public static void stop(Process smbd) throws InterruptedException
        {
        // Children are looked up while smbd is still alive; once it exits they would no longer
        // show up as its descendants.
        smbd.descendants().forEach(ProcessHandle::destroy);
        smbd.destroy();
        // Waits so that the port and smbd's files are free when stop returns.
        smbd.waitFor();
        }

    /**
     * Sorting the names makes comparisons independent of the order in which a listing returns
     * entries.
     */
    public static List<String> names(com.dalnevia.office.filesList.IListEntry[] entries)
        {
        List<String> names = new java.util.ArrayList<>();
        for (com.dalnevia.office.filesList.IListEntry entry : entries)
            names.add(entry.getName());
        Collections.sort(names);
        return names;
        }
    }
