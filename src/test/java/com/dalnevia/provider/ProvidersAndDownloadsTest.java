package com.dalnevia.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.office.Component;
import com.dalnevia.office.OfficeDownloadActivty;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.services.FileDownloadService;
import com.fenlerel.android.AppContext;
import com.fenlerel.io.ListSerializer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * What the program serves to others and fetches from links: an image served through the cache of
 * CachedDownloadProvider, the favourites through DataProvider, and a document opened from a link
 * downloaded by OfficeDownloadActivty's service, then opened in its module. The remote side is a
 * small HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersAndDownloadsTest
    {
    private HttpServer http;
    private String base;

    @Before
    public void setUp() throws Exception
        {
        closeFavourites();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange ->
            {
            // The body names the requested path, so /files/report.docx is served as 29 bytes: 11
            // for "content of " and 18 for the path.
            byte[] body = ("content of " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            // A length of -1 tells HttpServer that no body follows; a found path sends the exact
            // body length instead.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            // Closing the response body ends the exchange, including a 404 with nothing written.
            try (OutputStream out = exchange.getResponseBody())
                {
                if (found)
                    out.write(body);
                }
            });
        http.start();
        // getAddress gives the port actually bound, since 0 was requested.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        }

    @After
    public void tearDown() throws Exception
        {
        http.stop(0);
        closeFavourites();
        }

    /** The favourites' database is kept by the process; each test starts and leaves it closed. */
    private static void closeFavourites() throws Exception
        {
        // Nulls BookmarkDatabase's private static "instance" field by reflection, so the next use
        // creates a new object.
        java.lang.reflect.Field instance = com.dalnevia.libfilemng.bookmarks.BookmarkDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        }


    private static byte[] read(InputStream in) throws Exception
        {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream stream = in)
            {
            // Copies until end of stream; the try-with-resources closes the stream even if copying
            // fails.
            stream.transferTo(out);
            }
        return out.toByteArray();
        }

    @Test
    public void cachedDownloadProviderServesAnImageOnceDownloaded() throws Exception
        {
        // Wraps the original URL in a provider URI; opening it makes the provider fetch the image
        // and keep a cached copy.
        Uri uri = CachedDownloadProvider.buildCacheUri(Uri.parse(base + "/banner.png"));
        byte[] served = read(AppContext.get().getContentResolver().openInputStream(uri));
        assertTrue(served.length > 0);
        // The copy is looked up by the original URL string, and its size must equal the bytes
        // served.
        File cached = CachedDownloadProvider.lookupCachedFile(base + "/banner.png");
        assertTrue(cached.isFile());
        assertEquals(served.length, cached.length());

        try
            {
            // The server answers this path with 404, which the resolver is expected to raise as
            // FileNotFoundException.
            AppContext.get().getContentResolver().openInputStream(CachedDownloadProvider.buildCacheUri(Uri.parse(base + "/missing.png")));
            fail("a missing image is served");
            }
        catch (FileNotFoundException expected)
            {
            }
        }

    @Test
    public void cachedImageClearedAfterItsDownloadIsDownloadedAgain() throws Exception
        {
        Uri uri = CachedDownloadProvider.buildCacheUri(Uri.parse(base + "/cleared.png"));
        byte[] served = read(AppContext.get().getContentResolver().openInputStream(uri));
        File cached = CachedDownloadProvider.lookupCachedFile(base + "/cleared.png");
        // Once the cached file is deleted, the next open must download the image again and bring
        // the file back at the same length.
        assertTrue(cached.delete());
        assertEquals(served.length, read(AppContext.get().getContentResolver().openInputStream(uri)).length);
        assertTrue(cached.isFile());
        }

    @Test
    public void dataProviderListsTheFavourites() throws Exception
        {
        File doc = new File(Environment.getExternalStorageDirectory(), "fav.docx");
        assertTrue(doc.createNewFile());
        // The file must exist on disk before it is wrapped in a FileListEntry and bookmarked.
        BookmarkManager.addBookmark(null, new com.dalnevia.libfilemng.entry.FileListEntry(doc), null, null);
        // the bookmark is written on a thread of its own
        for (int i = 0; i < 250 && !BookmarkManager.isBookmarked(Uri.fromFile(doc)); i++)
            Thread.sleep(20);
        // The provider returns all favourites as one JSON text in the first column of the first
        // row, which ListSerializer turns back into a list.
        Cursor cursor = AppContext.get().getContentResolver().query(Uri.parse("content://com.dalnevia.office.dataprovider/bookmarks"),
            null, null, null, null);
        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        List<?> bookmarks = ListSerializer.fromJson(cursor.getString(0));
        assertEquals(1, bookmarks.size());
        assertTrue(String.valueOf(bookmarks.get(0)), String.valueOf(bookmarks.get(0)).contains("fav.docx"));
        cursor.close();
        }

    @Test
    public void documentFromALinkIsDownloadedThenOpenedInItsModule() throws Exception
        {
        // The terms are accepted and storage writing is granted first, so the activity goes
        // straight on to starting its service.
        PdfExportListener.EulaSettings.setEulaAccepted();
        shadowOf(AppContext.get()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(OfficeDownloadActivty.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/files/report.docx"))).setup();
        Intent service = shadowOf(AppContext.get()).getNextStartedService();
        assertEquals(FileDownloadService.class.getName(), service.getComponent().getClassName());

        // handleIntent runs the download on this thread, so the file exists once the call returns.
        Robolectric.buildIntentService(FileDownloadService.class, service).create().handleIntent();
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.docx");
        // The server's body for this path is "content of /files/report.docx", so the saved file
        // must hold exactly that text.
        assertEquals("content of /files/report.docx", new String(Files.readAllBytes(downloaded.toPath()), "UTF-8"));
        Intent opened = shadowOf(AppContext.get()).getNextStartedActivity();
        assertEquals(Uri.fromFile(downloaded), opened.getData());
        // The saved file must be opened through the Word component's launcher.
        assertEquals(Component.Word.launcher, opened.getComponent());
        }
    }
