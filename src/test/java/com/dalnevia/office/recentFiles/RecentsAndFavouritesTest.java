/*
 * Binds a real RecentFilesService into the Robolectric app and checks recents and favourites as
 * the home list shows them. Before each test the static store instances are cleared by reflection,
 * and the service's binder is registered for its intent. Files are recorded through
 * RecentFilesClient, and the main looper is idled so the requests reach the service. Results are
 * read back through RecentFilesListLoader or BookmarkListing. restart() clears the instances again
 * mid-test, so later reads must come from the stores' files. Bookmark calls finish through a
 * callback, which await() waits for by pumping the main looper.
 */
package com.dalnevia.office.recentFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.dalnevia.libfilemng.bookmarks.BookmarkDatabase;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.entry.BookmarkListEntry;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.libfilemng.fragment.bookmarks.BookmarkListing;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fragment.recentfiles.FavoriteListEntry;
import com.dalnevia.office.fragment.recentfiles.RecentFilesListLoader;
import com.fenlerel.android.AppContext;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Recents and favourites as the home list gets them: files recorded through RecentFilesClient (to
 * the bound RecentFilesService), listed by RecentFilesListLoader, favourites toggled through
 * BookmarkManager and listed by BookmarkListing; both stores survive a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsAndFavouritesTest
    {
    /** Held as the system holds a running service (its handler holds it only weakly). */
    private RecentFilesService service;
    /**
     * Both files are created empty in setup; the home list drops recorded files that no longer
     * exist, so they must be on disk.
     */
    private File a;
    private File b;

    /** Binding RecentFilesService (as the manifest declares it) gives the client its Messenger. */
    @Before
    public void bindService() throws Exception
        {
        // Static instances can outlive a test's app, so they are cleared before this test's stores
        // are used.
        restart();
        AppContext app = AppContext.get();
        service = Robolectric.setupService(RecentFilesService.class);
        Intent intent = new Intent(app, RecentFilesService.class);
        // A later bindService with an equal intent connects to this service's binder instead of
        // finding nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RecentFilesService.class), service.onBind(intent));
        a = new File(app.getFilesDir(), "Report.docx");
        b = new File(app.getFilesDir(), "Budget.xlsx");
        // createNewFile returns false for an existing file, and the && stops at the first failure.
        assertTrue(a.createNewFile() && b.createNewFile());
        }

    private static List<IListEntry> homeList()
        {
        // Pending client messages are handled first, so the listing sees every recorded file.
        ShadowLooper.idleMainLooper();
        return new RecentFilesListLoader().loadEntries(new ListingRequest()).entries;
        }

    private static String uri(File f)
        {
        return Uri.fromFile(f).toString();
        }

    /** A new start (also of each test's app): the stores are opened again from their files. */
    private static void restart() throws Exception
        {
        // Each class must declare a static field named exactly "instance", or getDeclaredField
        // throws and the test fails.
        for (Class<?> c : new Class<?>[] { RecentFilesDb.class, BookmarkDatabase.class })
            {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            }
        }

    @Test
    public void openedFilesListNewestFirstAndAreRemovedAndCleared() throws Exception
        {
        // Taken before the first add, so any timestamp the store records must be at least this.
        long before = System.currentTimeMillis();
        RecentFilesClient.addRecent(uri(a), a.getName(), "docx", 0, false);
        ShadowLooper.idleMainLooper();
        // The sleep keeps the two timestamps apart, so newest-first order is decided by time and
        // not by a tie.
        Thread.sleep(10);
        RecentFilesClient.addRecent(uri(b), b.getName(), "xlsx", 0, false);

        List<IListEntry> list = homeList();
        assertEquals(2, list.size());
        assertEquals("Budget.xlsx", list.get(0).getName());
        assertTrue(list.get(0).getTimestamp() >= before);
        assertFalse(list.get(0).getDescription().toString().isEmpty());
        assertEquals("Report.docx", list.get(1).getName());

        // Opened again: back on top.
        Thread.sleep(10);
        // Re-adding a recorded URI must move it to the top.
        RecentFilesClient.addRecent(uri(a), a.getName(), "docx", 0, false);
        assertEquals("Report.docx", homeList().get(0).getName());

        // The entry menu's remove; the list survives a restart.
        RecentFilesClient.remove(uri(a));
        // No rebind follows, so the list below is read back from the recents store.
        restart();
        list = homeList();
        assertEquals(1, list.size());
        assertEquals("Budget.xlsx", list.get(0).getName());

        // A recorded file that is gone leaves the list.
        assertTrue(b.delete());
        // The entry is still recorded, yet the missing file keeps it off the list; recreating and
        // re-adding brings it back as one entry.
        assertTrue(homeList().isEmpty());
        assertTrue(b.createNewFile());
        RecentFilesClient.addRecent(uri(b), b.getName(), "xlsx", 0, false);
        assertEquals(1, homeList().size());

        // Clear list.
        RecentFilesClient.clear();
        assertTrue(homeList().isEmpty());
        }

    @Test
    public void favouriteToggleListsItFirstAndSurvivesRestart() throws Exception
        {
        RecentFilesClient.addRecent(uri(a), a.getName(), "docx", 0, false);
        RecentFilesClient.addRecent(uri(b), b.getName(), "xlsx", 0, false);
        ShadowLooper.idleMainLooper();
        // A live activity serves as the context BookmarkManager needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] done = new boolean[1];

        BookmarkManager.addBookmark(activity, new BookmarkListEntry(a, a.getName()), null, () -> done[0] = true);
        await(done);
        assertTrue(BookmarkManager.isBookmarked(Uri.fromFile(a)));
        // Restart between adding and listing, so the favourite comes from the bookmark store.
        restart();
        List<IListEntry> favourites = new BookmarkListing(false).loadEntries(new ListingRequest()).entries;
        assertEquals(1, favourites.size());
        assertEquals("Report.docx", favourites.get(0).getName());

        // On the home list the favourite comes first and not again among the recents.
        List<IListEntry> list = homeList();
        // Two and not three: a appears only once, as the favourite.
        assertEquals(2, list.size());
        assertTrue(list.get(0) instanceof FavoriteListEntry);
        assertEquals(uri(a), list.get(0).getUriString());
        assertEquals("Budget.xlsx", list.get(1).getName());

        done[0] = false;
        // The entry from the home list itself is passed for removal.
        BookmarkManager.removeBookmark(activity, () -> done[0] = true, list.get(0));
        await(done);
        assertFalse(BookmarkManager.isBookmarked(Uri.fromFile(a)));
        assertTrue(new BookmarkListing(false).loadEntries(new ListingRequest()).entries.isEmpty());
        // Once unmarked, a shows again among the recents.
        assertEquals(2, homeList().size());
        }

    /** A favourite renamed from the list keeps its file and is listed under the new name. */
    @Test
    public void renamedFavouriteKeepsItsFile() throws Exception
        {
        final boolean[] done = new boolean[1];
        BookmarkManager.addBookmark(Robolectric.buildActivity(Activity.class).setup().get(), new BookmarkListEntry(a, a.getName()), null, () -> done[0] = true);
        await(done);
        new BookmarkListing(false).loadEntries(new ListingRequest()).entries.get(0).rename("Quarterly");

        // Renaming the favourite leaves the file under its old name on disk.
        assertTrue(a.exists());
        assertEquals("Quarterly", new BookmarkListing(false).loadEntries(new ListingRequest()).entries.get(0).getName());
        }

    @Test
    public void renamedFolderTakesOnlyTheEntriesUnderIt() throws Exception
        {
        String root = Uri.fromFile(AppContext.get().getFilesDir()).toString();
        RecentFilesClient.addRecent(root + "/my_docs", "my_docs", null, 0, false);
        RecentFilesClient.addRecent(root + "/my_docs/a.txt", "a.txt", "txt", 0, false);
        // myXdocs differs from my_docs only where '_' stands, which in a SQL LIKE pattern matches
        // any single character; the assertions require it to keep its URI.
        RecentFilesClient.addRecent(root + "/myXdocs/b.txt", "b.txt", "txt", 0, false);
        RecentFilesClient.renameRecentFile(root + "/my_docs", root + "/papers", null);
        // The rename is a client request, so the looper runs before the store is read.
        ShadowLooper.idleMainLooper();

        java.util.Set<String> uris = new java.util.HashSet<>();
        for (RecentFilesClient.RecentFileEntry e : RecentFilesSync.getRecentFiles(false))
            uris.add(e.uri);
        // The entry under the folder gets the new folder prefix.
        assertTrue(uris.toString(), uris.contains(root + "/papers/a.txt"));
        assertTrue(uris.toString(), uris.contains(root + "/myXdocs/b.txt"));
        }

    /** Runs the main looper until the background work has called back. */
    private static void await(boolean[] done) throws InterruptedException
        {
        // At most 500 rounds of a 10 ms sleep plus a looper idle, about five seconds, before the
        // assertion fails.
        for (int i = 0; i < 500 && !done[0]; i++)
            {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            }
        assertTrue(done[0]);
        }
    }
