package com.dalnevia.office.fragment.recentfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalnevia.android.ui.recyclerview.FileBrowserAdapter;
import com.dalnevia.android.ui.recyclerview.FileBrowserEntryItem;
import com.dalnevia.android.ui.recyclerview.FileBrowserHeaderItem;
import com.dalnevia.android.ui.recyclerview.FileBrowserTopItem;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.recentFiles.RecentFilesClient;
import com.dalnevia.office.recentFiles.RecentFilesService;
import com.fenlerel.android.AppContext;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home list: a recorded file shows under "Last opened" below the tiles row; the view switches
 * to a grid; the entry menu makes it a favourite (then it is listed under "Favorites") and back,
 * removes it from the list; "Clear list" empties the recents and the module tiles show.
 * (HomeHost hosts the fragment as HomeBrowserActivity does, by HOME_URI; use HomeBrowserActivity
 * once it compiles.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OsHomeFragmentTest.App.class)
public class OsHomeFragmentTest
    {
    public static class App extends AppContext
        {
        @Override protected void initApp() { }
        }

    public static class HomeHost extends com.dalnevia.libfilemng.FileBrowserActivity
        {
        @Override protected int getLayoutId() { return com.dalnevia.libfilemng.R.layout.file_browser_singlepane; }
        @Override protected Uri getDefaultUri() { return com.dalnevia.office.filesList.IListEntry.HOME_URI; }
        @Override protected android.support.v4.app.Fragment createSpecialFragment(Uri uri)
            { return com.dalnevia.office.filesList.IListEntry.HOME_URI.equals(uri) ? new OsHomeFragment() : null; }
        }

    /** Held here: the service's message handler only keeps a weak reference to it. */
    private RecentFilesService service;

    @Before
    public void bindService() throws Exception
        {
        // The stores are static singletons: open them afresh on this test's app, not an earlier one's.
        for (Class<?> c : new Class<?>[] { com.dalnevia.office.recentFiles.RecentFilesDb.class,
                com.dalnevia.libfilemng.bookmarks.BookmarkDatabase.class })
            {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            }
        AppContext app = AppContext.get();
        service = Robolectric.setupService(RecentFilesService.class);
        Intent intent = new Intent(app, RecentFilesService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RecentFilesService.class), service.onBind(intent));
        }

    /** Runs the main looper (delayed reloads included) while the listings load off it, until the
     *  list shows what the step leads to (at most 10 s: a loaded machine loads slowly). */
    private static FileBrowserAdapter settle(RecyclerView list,
            java.util.function.Predicate<FileBrowserAdapter> loaded) throws InterruptedException
        {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
            {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (list.getAdapter() != null && loaded.test((FileBrowserAdapter) list.getAdapter()))
                break;
            }
        return (FileBrowserAdapter) list.getAdapter();
        }

    private static boolean favouriteFirst(FileBrowserAdapter adapter)
        {
        return adapter.getItemCount() > 2 && adapter.getItem(2) instanceof FileBrowserEntryItem
                && ((FileBrowserEntryItem) adapter.getItem(2)).entry instanceof FavoriteListEntry;
        }

    @Test
    public void recentsListGridAndFavourite() throws Exception
        {
        File a = new File(AppContext.get().getFilesDir(), "a.docx");
        assertTrue(a.createNewFile());
        RecentFilesClient.addRecent(Uri.fromFile(a).toString(), a.getName(), "docx", 0, false);
        ShadowLooper.idleMainLooper();

        HomeHost activity = Robolectric.buildActivity(HomeHost.class).setup().get();
        OsHomeFragment home = (OsHomeFragment) activity.getCurrentFragment();
        RecyclerView list = (RecyclerView) home.getView().findViewById(R.id.templates_view);
        FileBrowserAdapter adapter = settle(list, shown -> shown.getItemCount() > 2);
        assertTrue(adapter.getItem(0) instanceof FileBrowserTopItem);
        assertTrue(adapter.getItem(1) instanceof FileBrowserHeaderItem);
        FileBrowserEntryItem item = (FileBrowserEntryItem) adapter.getItem(2);
        assertEquals("a.docx", item.entry.getName());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch_view_mode));
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(list.getAdapter() instanceof GridRecentFilesAdapter);

        home.onEntryMenuItemSelected(new RoboMenuItem(R.id.add_bookmark), item);
        adapter = settle(list, OsHomeFragmentTest::favouriteFirst); // the insert runs on a thread of its own
        assertTrue(BookmarkManager.isBookmarked(item.entry.getUri()));
        FileBrowserEntryItem favourite = (FileBrowserEntryItem) adapter.getItem(2);
        assertTrue(favourite.entry instanceof FavoriteListEntry);

        home.onEntryMenuItemSelected(new RoboMenuItem(R.id.delete_bookmark), favourite);
        adapter = settle(list, shown -> shown.getItemCount() > 2 && !favouriteFirst(shown));
        assertFalse(BookmarkManager.isBookmarked(item.entry.getUri()));
        item = (FileBrowserEntryItem) adapter.getItem(2);
        assertFalse(item.entry instanceof FavoriteListEntry);

        // "Remove from list" takes it off; "Clear list" (confirmed) empties the rest. Nothing left:
        // the module tiles show instead.
        File b = new File(AppContext.get().getFilesDir(), "b.xlsx");
        assertTrue(b.createNewFile());
        RecentFilesClient.addRecent(Uri.fromFile(b).toString(), b.getName(), "xlsx", 0, false);
        home.refresh();
        adapter = settle(list, shown -> shown.getItemCount() == 4);
        assertEquals(4, adapter.getItemCount());
        home.onEntryMenuItemSelected(new RoboMenuItem(R.id.delete_from_list), item);
        adapter = settle(list, shown -> shown.getItemCount() == 3);
        assertEquals(3, adapter.getItemCount());
        assertEquals("b.xlsx", ((FileBrowserEntryItem) adapter.getItem(2)).entry.getName());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_recent));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        adapter = settle(list, shown -> shown.getItemCount() == 0);
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.new_module_entries).getVisibility());
        }

    /** "Last opened" collapsed in the list stays collapsed when the view switches to a grid (of three columns). */
    @Test
    public void collapsedSectionStaysCollapsedInGrid() throws Exception
        {
        for (String name : new String[] { "c.docx", "d.docx", "e.docx", "f.docx" })
            {
            File f = new File(AppContext.get().getFilesDir(), name);
            assertTrue(f.createNewFile());
            RecentFilesClient.addRecent(Uri.fromFile(f).toString(), name, "docx", 0, false);
            }
        ShadowLooper.idleMainLooper();

        HomeHost activity = Robolectric.buildActivity(HomeHost.class).setup().get();
        OsHomeFragment home = (OsHomeFragment) activity.getCurrentFragment();
        RecyclerView list = (RecyclerView) home.getView().findViewById(R.id.templates_view);
        FileBrowserAdapter adapter = settle(list, shown -> shown.getItemCount() > 4);
        adapter.toggleSection(1);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch_view_mode));
        adapter = (FileBrowserAdapter) list.getAdapter();
        assertEquals(FileBrowserHeaderItem.State.collapsed, ((FileBrowserHeaderItem) adapter.getItem(1)).state);
        adapter.toggleSection(1); // the section states are shared by later tests' screens
        }
    }
