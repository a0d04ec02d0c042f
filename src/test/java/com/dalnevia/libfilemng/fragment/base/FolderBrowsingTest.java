/*
 * Runs the home screen's folder browser against real files in external storage. setUp makes a
 * folder Try holding Sub, b-notes.txt (20 bytes) and a-memo.txt (4 bytes). Helpers open a folder,
 * read the names its list shows, click an item of an entry's menu and answer a name dialog. File
 * operations go through a bound ModalTaskServiceImpl. Every navigation or operation is followed by
 * settle() so looper work and results are done before the checks.
 */
package com.dalnevia.libfilemng.fragment.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.copypaste.ModalTaskServiceImpl;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the device as the home screen browses it: listed and sorted, a file copied and
 * pasted, renamed, compressed, deleted (one confirmation) and extracted through the entries' menus and the folder's options,
 * searched by name, summed by the storage analyzer, and added to the favourites, which then list
 * it; a sound file tapped opens in the music player, a picture in the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowsingTest
    {
    private HomeBrowserActivity home;
    private File folder;

    @Before
    public void setUp() throws Exception
        {
        closeFavourites();
        AppContext app = AppContext.get();
        // Grants write access to external storage, where the test folder lives.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ModalTaskServiceImpl service = Robolectric.setupService(ModalTaskServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ModalTaskServiceImpl.class),
            service.onBind(new Intent(app, ModalTaskServiceImpl.class)));
        PdfExportListener.EulaSettings.setEulaAccepted();
        home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        folder = new File(Environment.getExternalStorageDirectory(), "Try");
        assertTrue(new File(folder, "Sub").mkdirs());
        // These are 20 and 4 bytes; the size sort and the analyzer's sums below rest on these
        // lengths.
        write(new File(folder, "b-notes.txt"), "notes, a longer text");
        write(new File(folder, "a-memo.txt"), "memo");
        }

    @After
    public void tearDown() throws Exception
        {
        closeFavourites();
        }

    /** The favourites' database is kept by the process; each test starts and leaves it closed. */
    private static void closeFavourites() throws Exception
        {
        // The field isn't public, so setAccessible(true) is needed before the write; null is
        // passed as the object because the field is static.
        java.lang.reflect.Field instance = com.dalnevia.libfilemng.bookmarks.BookmarkDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        }

    private static void write(File file, String text) throws Exception
        {
        try (FileWriter out = new FileWriter(file))
            {
            out.write(text);
            }
        }

    /** Lets the listing, a file operation or a dialog finish on the main looper. */
    private static void settle() throws InterruptedException
        {
        // Each of the 40 rounds gives 50 ms of looper time and a 10 ms real sleep: two seconds of
        // looper time and about 0.4 s of real time in all.
        for (int i = 0; i < 40; i++)
            {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            }
        }

    private DirFragment open(Uri uri) throws InterruptedException
        {
        home.navigateTo(uri, null, null);
        // Navigation finishes on the looper, so the fragment is read only after settle().
        settle();
        return (DirFragment) home.getCurrentFragment();
        }

    private static List<String> shown(DirFragment dir)
        {
        List<String> names = new ArrayList<>();
        android.view.View view = dir.getView();
        // a search shows its field over the list
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
            (view instanceof android.support.v7.widget.RecyclerView ? view : ((android.view.ViewGroup) view).getChildAt(1));
        // the analyzer shows its chart over the list
        EntryAdapter adapter = (EntryAdapter) list.getAdapter();
        // Names come in adapter order, which is the order the list shows.
        for (IListEntry entry : adapter.getEntries())
            names.add(entry.getName());
        return names;
        }

    private static void menu(DirFragment dir, int id, String entryName)
        {
        IListEntry entry = dir.findEntry(entryName);
        assertNotNull(entryName + " is not listed", entry);
        // the item as the entry's menu shows it
        android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(dir.getActivity(), dir.getView());
        popup.inflate(R.menu.fb_entry_menu);
        // A new popup menu is inflated and prepared the way the fragment prepares it for this
        // entry, so an item the entry lacks is hidden or disabled and the assert below fails.
        dir.prepareEntryMenu(entry, popup.getMenu());
        MenuItem item = popup.getMenu().findItem(id);
        assertTrue(entryName + ": the menu doesn't offer " + item.getTitle(), item.isVisible() && item.isEnabled());
        // The call returns true only if the fragment handled the click.
        assertTrue(dir.onEntryMenuItemClick(item, entry));
        }

    /** Types the name into the name dialog shown and confirms it. */
    private static void answerName(String name) throws InterruptedException
        {
        // Runs pending tasks so the dialog opened by the menu click is showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_name)).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Settles so the rename or compress that the dialog started has finished.
        settle();
        }

    @Test
    public void folderIsListedSortedAndItsFilesCopiedRenamedCompressedAndExtracted() throws Exception
        {
        DirFragment dir = open(Uri.fromFile(folder));
        assertEquals(DirViewMode.List, dir.viewMode);
        // Folders come first, then files by name.
        assertEquals(List.of("Sub", "a-memo.txt", "b-notes.txt"), shown(dir));
        dir.setSort(DirSort.Size, true);
        // By size, larger first, with the folder still at the top: 20 bytes before 4.
        assertEquals(List.of("Sub", "b-notes.txt", "a-memo.txt"), shown(dir));

        menu(dir, R.id.copy, "a-memo.txt");
        DirFragment sub = open(Uri.fromFile(new File(folder, "Sub")));
        // Paste is an options item of the folder shown, so it is fired on Sub's fragment.
        assertTrue(sub.onOptionsItemSelected(new RoboMenuItem(R.id.menu_paste)));
        settle();
        assertEquals("memo", new String(java.nio.file.Files.readAllBytes(new File(folder, "Sub/a-memo.txt").toPath()), "UTF-8"));

        menu(sub, R.id.rename, "a-memo.txt");
        answerName("renamed.txt");
        assertTrue(new File(folder, "Sub/renamed.txt").isFile());
        // The rename reloads the list, which now holds only the renamed file.
        assertEquals(List.of("renamed.txt"), shown(sub));

        menu(sub, R.id.compress, "renamed.txt");
        answerName("packed.zip");
        assertTrue(new File(folder, "Sub/packed.zip").isFile());
        // one confirmation deletes
        menu(sub, R.id.delete, "renamed.txt");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Settles so the delete task ends before the file is checked.
        settle();
        assertTrue(!new File(folder, "Sub/renamed.txt").exists());
        // Extracting packed.zip brings back renamed.txt with its text, so the archive held the
        // file under its name.
        menu(sub, R.id.unzip, "packed.zip");
        settle();
        assertEquals("memo", new String(java.nio.file.Files.readAllBytes(new File(folder, "Sub/renamed.txt").toPath()), "UTF-8"));

        // back goes to the folder shown before
        home.onBackPressed();
        settle();
        // The same fragment object is current again, not a new one for the same folder.
        assertEquals(dir, home.getCurrentFragment());
        }

    @Test
    public void searchFindsFilesByNameInTheFolderAndBelow() throws Exception
        {
        // A match one folder below shows that the search goes into subfolders.
        write(new File(folder, "Sub/deep-memo.txt"), "deep");
        DirFragment dir = open(Uri.fromFile(folder));
        assertTrue(dir.onOptionsItemSelected(new RoboMenuItem(R.id.menu_find)));
        settle();
        DirFragment search = (DirFragment) home.getCurrentFragment();
        ((EditText) search.getView().findViewById(R.id.search_field)).setText("MEMO");
        // It settles up to five more times until exactly two names are listed.
        for (int i = 0; i < 5 && shown(search).size() != 2; i++)
            settle();
        List<String> found = shown(search);
        java.util.Collections.sort(found);
        // Typing MEMO found both lower-case names, so the match ignores case; the list is sorted
        // because its order isn't checked.
        assertEquals(List.of("a-memo.txt", "deep-memo.txt"), found);
        }

    @Test
    public void analyzerSumsTheFolderAndItsSubfolders() throws Exception
        {
        write(new File(folder, "Sub/inner.txt"), "123456789");
        DirFragment dir = open(Uri.fromFile(folder));
        assertTrue(dir.onOptionsItemSelected(new RoboMenuItem(R.id.menu_analyze)));
        settle();
        DirFragment analyzer = (DirFragment) home.getCurrentFragment();
        assertTrue(analyzer.isAnalyzerView());
        // Sub comes first even though its 9 bytes are fewer than 20, so folders still lead.
        assertEquals(List.of("Sub", "b-notes.txt", "a-memo.txt"), shown(analyzer));
        assertEquals(9, analyzer.findEntry("Sub").getSize());
        assertEquals(20, analyzer.findEntry("b-notes.txt").getSize());
        android.widget.TextView dirSize = (android.widget.TextView) analyzer.getView().findViewById(R.id.analyzer_dirsize);
        // The header shows the total, 9 + 20 + 4 = 33 bytes, formatted the way the app formats
        // file sizes.
        assertEquals(analyzer.getString(R.string.analyzer_dir_size, com.fenlerel.util.FileUtils.formatFileSize(33).trim()), dirSize.getText().toString());
        }

    @Test
    public void fileAddedToTheFavouritesIsListedThere() throws Exception
        {
        // Adds the file to the favourites through its own entry menu.
        menu(open(Uri.fromFile(folder)), R.id.add_bookmark, "b-notes.txt");
        // a folder of a network place too (listing the favourites doesn't ask the server)
        com.dalnevia.libfilemng.bookmarks.BookmarkManager.addBookmark(home,
            new com.dalnevia.libfilemng.entry.WebDavEntry(Uri.parse("webdav://tester@127.0.0.1:8080/docs/"), true, null, null), null, null);
        settle();
        DirFragment favourites = open(IListEntry.BOOKMARKS_URI);
        List<String> listed = shown(favourites);
        java.util.Collections.sort(listed);
        // The network entry is listed under its last path segment, docs.
        assertEquals(List.of("b-notes.txt", "docs"), listed);
        }
    
    /** Puts the file into the folder, taps its row and answers the activity the tap opens. */
    private String tapFile(String name) throws Exception
        {
        write(new File(folder, name), "RIFF");
        DirFragment dir = open(Uri.fromFile(folder));
        // The list is the fragment's root view here, as no search or analyzer is shown.
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) dir.getView();
        // Only rows that are laid out are children; the row is matched by its entry being the same
        // object findEntry returns.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((EntryViewHolder) list.getChildViewHolder(list.getChildAt(i))).entry == dir.findEntry(name))
                {
                // a finger taps only a row that is enabled
                assertTrue("the row is disabled", list.getChildAt(i).isEnabled());
                list.getChildAt(i).performClick();
                }
        // The tap starts an activity; its intent is resolved through the package manager to the
        // class that would handle it.
        Intent opened = shadowOf(home).getNextStartedActivity();
        return home.getPackageManager().resolveActivity(opened, 0).activityInfo.name;
        }

    @Test
    public void soundFileTappedOpensInTheMusicPlayer() throws Exception
        {
        assertEquals(com.fenlerel.jump.JumpActivity.class.getName(), tapFile("song.wav"));
        }

    @Test
    public void pictureTappedOpensInTheImageViewer() throws Exception
        {
        assertEquals(com.dalnevia.libfilemng.fragment.imageviewer.ImageViewActivity.class.getName(), tapFile("photo.png"));
        }
    }
