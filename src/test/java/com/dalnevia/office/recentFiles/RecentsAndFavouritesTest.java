package com.dalnevia.office.recentFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalnevia.libfilemng.bookmarks.BookmarkDatabase;
import com.dalnevia.libfilemng.bookmarks.BookmarkInfo;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.fenlerel.android.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The recents store and the favourites: ordering, removal, clearing, the toggle and restarts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecentsAndFavouritesTest.App.class)
public class RecentsAndFavouritesTest
    {
    /** The application base the stores reach through AppContext.get(). */
    public static class App extends AppContext
        {
        @Override protected void initApp() { }
        }

    private static List<String> recentUris(RecentFilesDb db)
        {
        List<String> uris = new ArrayList<>();
        Cursor c = db.queryRecents(false);
        while (c.moveToNext())
            uris.add(c.getString(1));
        c.close();
        return uris;
        }

    @Test
    public void recentsAreNewestFirstRemovedAndCleared()
        {
        final int[] updates = new int[1];
        AppContext.registerLocalReceiver(new BroadcastReceiver()
            {
            @Override public void onReceive(Context context, Intent intent) { updates[0]++; }
            }, new IntentFilter("com.fenlerel.recents.updated"));

        RecentFilesDb db = RecentFilesDb.getInstance();
        SQLiteDatabase w = db.dbHelper.getWritableDatabase();
        RecentFilesDb.addRecent(w, "a.docx", "file:///sdcard/a.docx", "docx", false, 1000L, 10, false, true, false);
        RecentFilesDb.addRecent(w, "b.xlsx", "file:///sdcard/b.xlsx", "xlsx", false, 2000L, 20, false, true, false);
        ShadowLooper.idleMainLooper();
        assertEquals(2, updates[0]);
        assertEquals("file:///sdcard/b.xlsx", recentUris(db).get(0));

        // Opening a again moves it to the top; name and time come with it.
        RecentFilesDb.addRecent(w, "a.docx", "file:///sdcard/a.docx", "docx", false, 3000L, 10, false, true, false);
        Cursor c = db.queryRecents(false);
        c.moveToFirst();
        assertEquals("a.docx", c.getString(0));
        assertEquals(3000L, c.getLong(3));
        assertEquals(2, c.getCount());
        c.close();

        // Removed by the user: gone from the list, back when opened again.
        db.markDeleted("file:///sdcard/a.docx", true);
        assertEquals(1, recentUris(db).size());
        RecentFilesDb.addRecent(w, "a.docx", "file:///sdcard/a.docx", "docx", false, 4000L, 10, false, true, false);
        assertEquals("file:///sdcard/a.docx", recentUris(db).get(0));

        // A new helper on the same file (a restart) sees the same list.
        assertEquals(recentUris(db), recentUris(new RecentFilesDb(AppContext.get())));

        // Clear list: "uri LIKE ?" with "%" removes every row.
        RecentFilesDb.selectionArgs[0] = "%";
        w.delete("recent_files", "uri LIKE ?", RecentFilesDb.selectionArgs);
        assertTrue(recentUris(db).isEmpty());
        }

    @Test
    public void favouriteToggleIsStoredAndAnnounced() throws Exception
        {
        final int[] updates = new int[1];
        AppContext.registerLocalReceiver(new BroadcastReceiver()
            {
            @Override public void onReceive(Context context, Intent intent) { updates[0]++; }
            }, new IntentFilter("com.fenlerel.bookmarks.updated"));

        Uri uri = Uri.parse("file:///sdcard/a.docx");
        assertFalse(BookmarkManager.isBookmarked(uri));
        BookmarkManager.changeBookmarkUri(uri, uri);
        BookmarkDatabase.getInstance().addBookmarkRow("a.docx", uri, "docx", false, 1000L, 10L, false, false);
        BookmarkManager.updateBookmark(uri.toString(), true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, updates[0]);
        assertTrue(BookmarkManager.isBookmarked(uri));
        List<BookmarkInfo> list = BookmarkManager.loadBookmarks(true);
        assertEquals(1, list.size());
        assertEquals("a.docx", list.get(0).name);
        assertEquals("docx", list.get(0).extension);
        assertTrue(list.get(0).isShared);

        assertTrue(BookmarkManager.removeBookmark(uri.toString(), false));
        assertFalse(BookmarkManager.isBookmarked(uri));
        assertFalse(BookmarkManager.removeBookmark(uri.toString(), false));
        assertTrue(BookmarkManager.loadBookmarks(false).isEmpty());
        }
    }
