/*
 * Shows the folder chooser in a bare host activity and checks it in PickFolder mode. It lists a
 * local folder's entries with folders first and files unpickable, goes into a tapped folder, and
 * hands the folder shown to the host on confirm before closing. From the root list it goes into
 * the pictures category and then into the storage's pictures. Each step is followed by settle() so
 * the background listing reaches the screen before views are read.
 */
package com.dalnevia.libfilemng.fragment.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.android.AppContext;
import com.fenlerel.android.DestroyableActivity;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.library.DeviceMediaStore;
import com.dalnevia.office.filesList.IListEntry;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The folder chooser in PickFolder mode: it opens at a local folder, lists its subfolders, goes
 * into the one tapped and hands that folder to its host on confirm; from the root list it opens
 * the library's categories.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserFragmentTest
    {
    /** A screen that opens the chooser and takes its answer. */
    public static class Host extends AppCompatActivity implements DirectoryChooserFragment.ChooserCallbacks, DestroyableActivity
        {
        /**
         * Set by onFolderChosen; stays null until the chooser confirms.
         */
        Uri chosen;

        @Override
        protected void onCreate(Bundle savedInstanceState)
            {
            // The theme is set before super.onCreate so the chooser's views inflate with it.
            setTheme(R.style.Theme_Office);
            super.onCreate(savedInstanceState);
            }

        @Override public boolean onFileChosen(Uri uri, Uri targetUri, IListEntry entry, String mimeType, String ext, String name) { return false; }
        @Override public boolean onFilesChosen(IListEntry[] entries) { return false; }
        @Override public boolean onFolderChosen(Uri uri) { chosen = uri; return true; }
        @Override public void onCancelled() { }
        /**
         * Runs the operation at once instead of posting it.
         */
        @Override public void postFragmentSafe(Runnable op) { op.run(); }
        }

    /** Lets the background listing finish and its result reach the screen. */
    private static void settle()
        {
        // Fifty rounds of a looper run and a 10 ms sleep, about half a second of real time, then
        // one last looper run for a result that came in during the final sleep.
        for (int i = 0; i < 50; i++)
            {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
            }
        ShadowLooper.idleMainLooper();
        }

    @Test
    public void pickFolderListsSubfoldersAndReturnsTheChosenOne() throws Exception
        {
        // Grants access to external storage, where Docs is made.
        shadowOf(AppContext.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        // mkdirs makes Docs along with Letters; Bills is then a plain mkdir inside the existing
        // Docs.
        assertTrue(new File(docs, "Letters").mkdirs() && new File(docs, "Bills").mkdir());
        assertTrue(new File(docs, "note.txt").createNewFile());

        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        DirectoryChooserFragment chooser = DirectoryChooserFragment.newInstance2(ChooserMode.PickFolder, Uri.fromFile(docs));
        // The chooser is shown through the host's fragment manager; its first listing appears only
        // after settle().
        chooser.show(host.getSupportFragmentManager(), "chooser");
        settle();

        DirFragment shown = chooser.getCurrentDirFragment();
        // It opens at the folder given to newInstance2.
        assertEquals(Uri.fromFile(docs), shown.getUri());
        RecyclerView list = (RecyclerView) shown.getView();
        // Three rows: the two folders and the file.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(shown.findEntry("Letters"));
        assertNotNull(shown.findEntry("Bills"));
        // Files are listed but can't be picked in a folder chooser.
        assertFalse(shown.findEntry("note.txt").isClickable());

        // Folders come first, by name: Bills, Letters. The tap opens Letters.
        View letters = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Letters", ((TextView) letters.findViewById(R.id.list_item_label)).getText().toString());
        letters.performClick();
        settle();
        assertEquals(Uri.fromFile(new File(docs, "Letters")), chooser.getCurrentDirFragment().getUri());

        View confirm = chooser.getView().findViewById(R.id.btnConfirm);
        // Confirm is enabled in the folder that was opened, so the folder shown is what gets
        // picked.
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        settle();
        assertEquals(Uri.fromFile(new File(docs, "Letters")), host.chosen);
        // The chooser has removed itself from the host once it handed over the folder.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("chooser"));
        }
    
    /** Taps the row of the list shown with this label. */
    private static void tap(DirFragment shown, String label)
        {
        RecyclerView list = (RecyclerView) shown.getView();
        // Only laid-out rows are children, so a label that is off screen is not found and nothing
        // is tapped.
        for (int i = 0; i < list.getChildCount(); i++)
            if (label.equals(((TextView) list.getChildAt(i).findViewById(R.id.list_item_label)).getText().toString()))
                list.getChildAt(i).performClick();
        settle();
        }

    @Test
    public void rootListOpensALibraryCategoryWithThePicturesOfTheStorage() throws Exception
        {
        shadowOf(AppContext.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        DeviceMediaStore.install();
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // One picture and one text file; only the picture should count in the category.
        assertTrue(pictures.mkdirs() && new File(pictures, "sunset.png").createNewFile() && new File(pictures, "notes.txt").createNewFile());

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DirectoryChooserFragment chooser = DirectoryChooserFragment.newInstance2(ChooserMode.PickFolder, IListEntry.ROOT_URI);
        chooser.show(host.getSupportFragmentManager(), "chooser");
        settle();
        tap(chooser.getCurrentDirFragment(), "Pictures");
        // Tapping Pictures in the root list opens the pictures category's library URI.
        assertEquals(Uri.parse("lib://pictures"), chooser.getCurrentDirFragment().getUri());
        // the category lists the storage with its count of pictures, and the storage its pictures
        tap(chooser.getCurrentDirFragment(), "Internal storage (1)");
        DirFragment shown = chooser.getCurrentDirFragment();
        assertNotNull(shown.findEntry("sunset.png"));
        // The text file is left out even though it sits in Pictures, so the storage lists by type,
        // not by folder.
        assertNull(shown.findEntry("notes.txt"));
        }
    }
