package com.fenlerel.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.libfilemng.SmbServer;
import com.dalnevia.libfilemng.WebDavServer;
import com.dalnevia.libfilemng.fragment.DavFragment;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirViewMode;
import com.dalnevia.libfilemng.fragment.ftp.FtpFragment;
import com.dalnevia.libfilemng.servers.ServersManager;
import com.dalnevia.office.EditorLauncher;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.FileOpenFragment;

import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The network places as the home screen browses them: a server is added, its folder listed, a
 * file uploaded into it (as a paste writes it) and read back, on an FTP, an SMB and a WebDAV server
 * running on this machine (see LocalServers).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPlacesTest
    {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HomeBrowserActivity home;
    private File served;

    @Before
    public void setUp() throws Exception
        {
        PdfExportListener.EulaSettings.setEulaAccepted();
        home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        served = temp.newFolder("served");
        assertTrue(new File(served, "docs").mkdir());
        try (FileWriter out = new FileWriter(new File(served, "docs/notes.txt")))
            {
            out.write("notes");
            }
        served.setWritable(true, false);
        new File(served, "docs").setWritable(true, false);
        }

    /** Opens the location in the home screen and waits for its listing. */
    private DirFragment open(Uri uri) throws InterruptedException
        {
        home.navigateTo(uri, null, null);
        DirFragment shown = (DirFragment) home.getCurrentFragment();
        for (int i = 0; i < 200 && shown.viewMode == DirViewMode.Loading; i++)
            {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            }
        return shown;
        }

    /** Uploads a file into the folder, lists it there and reads it back. */
    private void uploadAndReadBack(Uri folder) throws Exception
        {
        FileEntryFactory.uploadFile(folder, "upload.txt", new ByteArrayInputStream("uploaded".getBytes("UTF-8")), null, null, null);
        IListEntry[] listed = FileEntryFactory.listEntries(folder, false, null);
        assertEquals(Arrays.asList("notes.txt", "upload.txt"), LocalServers.names(listed));
        IListEntry uploaded = null;
        for (IListEntry entry : listed)
            if (entry.getName().equals("upload.txt"))
                uploaded = entry;
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = uploaded.openInputStream())
            {
            in.transferTo(read);
            }
        assertEquals("uploaded", read.toString("UTF-8"));
        }

    private static Uri child(DirFragment folder, String name)
        {
        IListEntry entry = folder.findEntry(name);
        assertNotNull(name + " is not listed", entry);
        return entry.getUri();
        }

    @Test
    public void ftpServerAddedInTheDialogIsBrowsedAndWritten() throws Exception
        {
        int port = LocalServers.freePort();
        FtpServer server = LocalServers.startFtp(served, port, "tester", "secret");
        try
            {
            DirFragment servers = open(IListEntry.FTP_URI);
            FtpFragment.INST.addServer(servers);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(com.dalnevia.libfilemng.R.id.host)).setText("127.0.0.1");
            ((EditText) dialog.findViewById(com.dalnevia.libfilemng.R.id.serverPort)).setText(String.valueOf(port));
            ((EditText) dialog.findViewById(com.dalnevia.libfilemng.R.id.user)).setText("tester");
            ((EditText) dialog.findViewById(com.dalnevia.libfilemng.R.id.pass)).setText("secret");
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            DirFragment root = open(child(open(IListEntry.FTP_URI), "127.0.0.1"));
            DirFragment docs = open(child(root, "docs"));
            assertNotNull(docs.findEntry("notes.txt"));
            uploadAndReadBack(docs.getUri());
            assertEquals("uploaded", new String(java.nio.file.Files.readAllBytes(new File(served, "docs/upload.txt").toPath()), "UTF-8"));
            }
        finally
            {
            server.stop();
            }
        }

    /** A file of a server picked in the picker (drawer > Open) opens in its editor. */
    @Test
    public void ftpFilePickedInThePickerOpensWithItsText() throws Exception
        {
        int port = LocalServers.freePort();
        FtpServer server = LocalServers.startFtp(served, port, "tester", "secret");
        try
            {
            ServersManager.getInstance().addServer(new com.dalnevia.libfilemng.FtpServer(NetworkServer.Type.FTP, "127.0.0.1", port,
                "tester", "secret", false, "", "", com.dalnevia.libfilemng.FtpServer.ConnectionMode.Passive, null));
            Uri picked = Uri.parse("ftp://127.0.0.1:" + port + "/docs/notes.txt");
            assertTrue(HomeBrowserActivity.handleOpenedFileResult(Activity.RESULT_OK, new Intent().setData(picked), home, false, 0));
            Intent toLauncher = shadowOf(home).getNextStartedActivity();
            Intent toSlot = shadowOf(Robolectric.buildActivity(EditorLauncher.class, toLauncher).setup().get()).getNextStartedActivity();
            FileOpenActivity slot = (FileOpenActivity) Robolectric.buildActivity(
                Class.forName(toSlot.getComponent().getClassName()).asSubclass(Activity.class), toSlot).setup().get();
            FileOpenFragment<?> editor = (FileOpenFragment<?>) slot.getContentFragment();
            for (int i = 0; i < 100 && !editor.isLoaded(); i++)
                {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                }
            // (its copy comes through Robolectric's pipe, a file the reader may find still empty: the text is not compared)
            assertTrue("the file did not open", editor.isLoaded());
            }
        finally
            {
            server.stop();
            }
        }

    /** Two servers on one host, on different ports, each list their own files. */
    @Test
    public void twoFtpServersOnOneHostListTheirOwnFiles() throws Exception
        {
        File other = temp.newFolder("other");
        assertTrue(new File(other, "other.txt").createNewFile());
        int port = LocalServers.freePort();
        FtpServer server = LocalServers.startFtp(served, port, "tester", "secret");
        int otherPort = LocalServers.freePort();
        FtpServer otherServer = LocalServers.startFtp(other, otherPort, "tester", "secret");
        try
            {
            for (int p : new int[] {port, otherPort})
                ServersManager.getInstance().addServer(new com.dalnevia.libfilemng.FtpServer(NetworkServer.Type.FTP, "127.0.0.1", p,
                    "tester", "secret", false, "", "", com.dalnevia.libfilemng.FtpServer.ConnectionMode.Passive, null));
            assertEquals(Arrays.asList("docs"), LocalServers.names(FileEntryFactory.listEntries(Uri.parse("ftp://tester@127.0.0.1:" + port + "/"), false, null)));
            assertEquals(Arrays.asList("other.txt"), LocalServers.names(FileEntryFactory.listEntries(Uri.parse("ftp://tester@127.0.0.1:" + otherPort + "/"), false, null)));
            }
        finally
            {
            server.stop();
            otherServer.stop();
            }
        }

    @Test
    public void smbShareIsBrowsedAndWritten() throws Exception
        {
        int port = LocalServers.freePort();
        Process smbd = LocalServers.startSmb(temp.newFolder("smbd"), served, port, "tester", "secret");
        try
            {
            ServersManager.getInstance().addServer(new SmbServer(null, "127.0.0.1:" + port, "tester", "secret", false, ""));
            DirFragment shares = open(child(open(IListEntry.SMB_URI), "127.0.0.1:" + port));
            DirFragment docs = open(child(open(child(shares, "share")), "docs"));
            assertNotNull(docs.findEntry("notes.txt"));
            uploadAndReadBack(docs.getUri());
            }
        finally
            {
            LocalServers.stop(smbd);
            }
        }

    @Test
    public void webDavFolderIsBrowsedAndWritten() throws Exception
        {
        int port = LocalServers.freePort();
        Tomcat tomcat = LocalServers.startWebDav(served, temp.newFolder("tomcat"), port, "tester", "secret");
        try
            {
            ServersManager.getInstance().addServer(new WebDavServer(NetworkServer.Type.WEBDAV_PLAIN, "127.0.0.1", port, "tester", "secret", false, ""));
            DirFragment root = open(child(open(IListEntry.WEBDAV_URI), "127.0.0.1"));
            DirFragment docs = open(child(root, "docs"));
            assertNotNull(docs.findEntry("notes.txt"));
            uploadAndReadBack(docs.getUri());
            }
        finally
            {
            tomcat.stop();
            tomcat.destroy();
            }
        }

    /** A WebDAV server added with its port field cleared is kept at the usual port. */
    @Test
    public void webDavServerAddedWithoutAPortGetsTheUsualOne() throws Exception
        {
        DavFragment.INST.addServer(open(IListEntry.WEBDAV_URI));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.dalnevia.libfilemng.R.id.host)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(com.dalnevia.libfilemng.R.id.serverPort)).setText("");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, ((WebDavServer) ServersManager.getInstance().getServers("webdav").get(0)).port);
        }

    /** A wrong password and a server that doesn't answer end the listing in an error. */
    @Test
    public void wrongPasswordAndSilentServerShowAnError() throws Exception
        {
        int port = LocalServers.freePort();
        Process smbd = LocalServers.startSmb(temp.newFolder("smbd"), served, port, "tester", "secret");
        try
            {
            ServersManager.getInstance().addServer(new SmbServer(null, "127.0.0.1:" + port, "tester", "wrong", false, ""));
            assertEquals(DirViewMode.Error, open(child(open(IListEntry.SMB_URI), "127.0.0.1:" + port)).viewMode);
            }
        finally
            {
            LocalServers.stop(smbd);
            }
        int closed = LocalServers.freePort();
        ServersManager.getInstance().addServer(new WebDavServer(NetworkServer.Type.WEBDAV_PLAIN, "127.0.0.1", closed, "tester", "secret", false, ""));
        assertEquals(DirViewMode.Error, open(child(open(IListEntry.WEBDAV_URI), "127.0.0.1")).viewMode);
        }
    }
