package com.fenlerel.networking;

import java.io.File;

/**
 * Starts the network places' servers for a try (README "Network places"): FTP on port 2121,
 * explicit FTPS on 2990 (with a key made at start), WebDAV on 8080 and SMB (share "share") on 4450, all on 127.0.0.1, serving the folder given as
 * the first argument (default try-servers) to user "tester" with password "secret". Runs until it
 * is stopped (Ctrl-C).
 */
public final class TryServers
    {
    private TryServers()
        {
        }

    public static void main(String[] args) throws Exception
        {
        File folder = new File(args.length > 0 ? args[0] : "try-servers").getAbsoluteFile();
        File served = new File(folder, "files");
        served.mkdirs();
        served.setWritable(true, false);
        LocalServers.startFtp(served, 2121, "tester", "secret");
        LocalServers.startFtp(served, 2990, "tester", "secret", LocalServers.makeKey(new File(folder, "ftps.jks")));
        LocalServers.startWebDav(served, new File(folder, "tomcat"), 8080, "tester", "secret");
        final Process smbd = LocalServers.startSmb(new File(folder, "smbd"), served, 4450, "tester", "secret");
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
            {
            try
                {
                LocalServers.stop(smbd);
                }
            catch (InterruptedException ignored)
                {
                }
            }));
        System.out.println("Serving " + served + " to tester / secret:");
        System.out.println("  FTP    127.0.0.1 port 2121");
        System.out.println("  FTPS   127.0.0.1 port 2990 (explicit)");
        System.out.println("  SMB    127.0.0.1:4450, share \"share\"");
        System.out.println("  WebDAV 127.0.0.1 port 8080");
        Thread.currentThread().join();
        }
    }
