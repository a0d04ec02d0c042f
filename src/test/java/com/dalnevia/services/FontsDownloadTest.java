/*
 * Each test points the static FontsManager.fonts2ZipUrl at a fresh CloudServer and may place a
 * one-entry fonts2.zip in the server's downloads folder. download waits for the font state, starts
 * the download as Settings would, and runs FileDownloadService's work on the test thread. It
 * returns the text of the first notification, which each test compares with the success or failure
 * string before checking what landed relative to FontsManager.getFontsDir().
 */
package com.dalnevia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.FontsManager;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The fonts package, downloaded from the local server as Settings' "Download fonts" starts it,
 * unzips into the fonts folder (a folder in the package too); a failed download and an entry that
 * leaves the folder install nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FontsDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start(0, folder.newFolder("cloud"));
        // The field is static, so the download service requests this URL.
        FontsManager.fonts2ZipUrl = server.getUrl() + "/fonts2.zip";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes fonts2.zip with exactly one entry; the name may contain folders or "..".
     */
    private void offerZip(String entryName) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.getDownloadsDir(), "fonts2.zip")))) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(new byte[] { 0, 1, 0, 0, 42 });
            zip.closeEntry();
        }
    }

    /** Starts the download as Settings does, and runs the service's work on this thread. */
    private static String download() throws InterruptedException {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A one-slot array lets the lambda store the selection, since a captured local must be
        // effectively final.
        final FontsBizLogic.FontSelection[] state = new FontsBizLogic.FontSelection[1];
        FontsBizLogic.loadFonts(activity, selection -> state[0] = selection);
        // loadFonts reports back asynchronously, so each round sleeps 20 ms and runs 100 ms of
        // looper time, for up to 50 rounds.
        for (int i = 0; i < 50 && state[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(state[0].isAvailable());
        state[0].startDownload(FontsBizLogic.Origins.PREFERENCES);
        // startDownload only queues a service start; calling onHandleIntent directly finishes the
        // work before the notification is read.
        Intent started = shadowOf(AppContext.get()).getNextStartedService();
        FileDownloadService service = Robolectric.buildService(FileDownloadService.class, started).create().get();
        service.onHandleIntent(started);
        NotificationManager manager = (NotificationManager) AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The outcome is read from the "android.text" extra of the first notification posted.
        return shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text");
    }

    @Test
    public void fontsPackageUnzipsIntoTheFontsFolder() throws Exception {
        offerZip("Carlito-Regular.ttf");
        assertEquals(AppContext.get().getString(com.dalnevia.office.officeCommon.R.string.fonts_downloaded), download());
        assertTrue(new File(FontsManager.getFontsDir(), "Carlito-Regular.ttf").isFile());
    }

    @Test
    public void fontsPackageWithAFolderUnzipsIntoIt() throws Exception {
        offerZip("Carlito/Carlito-Regular.ttf");
        assertEquals(AppContext.get().getString(com.dalnevia.office.officeCommon.R.string.fonts_downloaded), download());
        assertTrue(new File(FontsManager.getFontsDir(), "Carlito/Carlito-Regular.ttf").isFile());
    }

    @Test
    public void failedDownloadInstallsNothing() throws Exception {
        // No zip is offered, so the server has nothing at fonts2.zip, and the fonts folder must
        // stay empty.
        assertEquals(AppContext.get().getString(com.dalnevia.office.officeCommon.R.string.fonts_intalling_failed), download());
        assertEquals(0, FontsManager.getFontsDir().list().length);
    }

    @Test
    public void entryLeavingTheFontsFolderIsRefused() throws Exception {
        // "../escaped.ttf" resolves to the fonts folder's parent; the test expects a failure and
        // no file there.
        offerZip("../escaped.ttf");
        assertEquals(AppContext.get().getString(com.dalnevia.office.officeCommon.R.string.fonts_intalling_failed), download());
        assertFalse(new File(FontsManager.getFontsDir().getParentFile(), "escaped.ttf").exists());
    }
}
