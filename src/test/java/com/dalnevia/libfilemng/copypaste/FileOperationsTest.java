/*
 * Runs copy-paste and delete of local folders through the screen's ModalTaskManager against a real
 * ModalTaskServiceImpl, and checks the naming rule PasteTask uses for taken names. setUp binds the
 * service and creates an empty dest folder. Each operation test starts a task and waits in
 * awaitResult() until the shared callback has stored the result and the URIs it reported. It then
 * checks both, and the files on disk. Dialogs the task raises are found with ShadowDialog and
 * answered by clicking their buttons.
 */
package com.dalnevia.libfilemng.copypaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.dalnevia.libfilemng.PendingOpActivity;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * File operations as a screen runs them: its ModalTaskManager binds ModalTaskServiceImpl (as the
 * manifest declares it), which runs the paste and delete tasks on local files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FileOperationsTest.App.class)
public class FileOperationsTest
    {
    /**
     * The application class the tests run under; its initApp override does nothing.
     */
    public static class App extends AppContext
        {
        @Override protected void initApp() { }
        }

    private PendingOpActivity activity;
    private File dir;
    /**
     * Both are written by the callback and read by awaitResult() and the assertions; result stays
     * null until a task reports.
     */
    private ModalTaskManager.OpResult result;
    private Collection<Uri> resultUris;

    private final ModalTaskManager.OpCallback callback = new ModalTaskManager.OpCallback()
        {
        @Override
        public void onResult(ModalTaskManager.OpType op, ModalTaskManager.OpResult opResult, Collection<Uri> uris)
            {
            result = opResult;
            resultUris = uris;
            }
        };

    @Before
    public void setUp() throws Exception
        {
        ModalTaskServiceImpl service = Robolectric.setupService(ModalTaskServiceImpl.class);
        AppContext app = AppContext.get();
        // Makes bindService for ModalTaskServiceImpl hand back the binder of the service made
        // above, so the manager's binding reaches that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ModalTaskServiceImpl.class),
                service.onBind(new Intent(app, ModalTaskServiceImpl.class)));
        activity = Robolectric.setupActivity(PendingOpActivity.class);
        dir = new File(app.getFilesDir(), "ops");
        // mkdirs() returns false if the folder is already there, so this also fails on a leftover
        // folder.
        assertTrue(new File(dir, "dest").mkdirs());
        }

    private static File write(File file, String text) throws Exception
        {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
        }

    private static String read(File file) throws Exception
        {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        }

    /** Runs the main looper until the task reports to the callback. */
    private void awaitResult() throws Exception
        {
        // At most 500 rounds of a looper run plus a 10 ms sleep, about five seconds of real time;
        // if nothing reports, it just returns and the assertions on result fail.
        for (int i = 0; i < 500 && result == null; i++)
            {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            }
        }

    @Test
    public void copyAndPasteCopiesAFolderWithItsFiles() throws Exception
        {
        File folder = new File(dir, "docs");
        assertTrue(new File(folder, "sub").mkdirs());
        write(new File(folder, "a.txt"), "alpha");
        write(new File(folder, "sub/b.txt"), "beta");

        ModalTaskManager manager = activity.getModalTaskManager();
        manager.performCutOrCopy(false, R.plurals.number_cut_items, new Uri[] { Uri.fromFile(folder) }, Uri.fromFile(dir), true);
        manager.pasteTo(Uri.fromFile(new File(dir, "dest")), callback);
        awaitResult();

        assertEquals(ModalTaskManager.OpResult.Success, result);
        File copy = new File(dir, "dest/docs");
        // The callback reports the pasted folder's new URI, not those of the files inside it.
        assertEquals(Arrays.asList(Uri.fromFile(copy)), resultUris);
        assertEquals("alpha", read(new File(copy, "a.txt")));
        assertEquals("beta", read(new File(copy, "sub/b.txt")));
        // The source file is still there, so the paste was a copy, not a move.
        assertTrue(new File(folder, "a.txt").exists());
        }

    @Test
    public void deleteRemovesAFolderOnceConfirmed() throws Exception
        {
        File folder = new File(dir, "old");
        assertTrue(folder.mkdirs());
        write(new File(folder, "c.txt"), "gamma");

        activity.getModalTaskManager().delete(new IListEntry[] { new FileListEntry(folder) }, Uri.fromFile(dir), false, callback);
        ShadowLooper.idleMainLooper();
        // Delete asks first; the latest dialog is that confirmation, and its positive button
        // starts the task.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitResult();

        assertEquals(ModalTaskManager.OpResult.Success, result);
        assertFalse(folder.exists());
        }

    /** A taken name gets " (n)" before its extension, counting up from an existing "(n)". */
    @Test
    public void uniqueNameAddsOrRaisesTheNumber()
        {
        final Set<String> taken = new HashSet<String>(Arrays.asList("a.txt", "a (1).txt", "notes", "x (9)", "y(z).doc"));
        PasteTask.NameTakenChecker checker = new PasteTask.NameTakenChecker()
            {
            @Override public boolean isTaken(String name) { return taken.contains(name); }
            };
        // a.txt and a (1).txt are both taken, so the counter goes to 2.
        assertEquals("a (2).txt", PasteTask.uniqueName("a.txt", checker));
        assertEquals("notes (1)", PasteTask.uniqueName("notes", checker));
        // An existing " (9)" is raised to 10 rather than a second counter being added.
        assertEquals("x (10)", PasteTask.uniqueName("x (9)", checker));
        // "(z)" has no space before it, so it is not taken as a counter, and " (1)" goes before
        // the extension.
        assertEquals("y(z) (1).doc", PasteTask.uniqueName("y(z).doc", checker));
        assertEquals("free.txt", PasteTask.uniqueName("free.txt", checker));
        }

    /** Keep both with "Do this for all folders" answers the next folder conflict too, unasked. */
    @Test
    public void keepBothForAllFoldersDuplicatesEachFolder() throws Exception
        {
        File p = new File(dir, "p"), q = new File(dir, "q");
        // Both folders already exist in dest, so pasting each one meets a name conflict.
        assertTrue(p.mkdir() && q.mkdir() && new File(dir, "dest/p").mkdir() && new File(dir, "dest/q").mkdir());

        ModalTaskManager manager = activity.getModalTaskManager();
        manager.performCutOrCopy(false, R.plurals.number_cut_items, new Uri[] { Uri.fromFile(p), Uri.fromFile(q) }, Uri.fromFile(dir), true);
        manager.pasteTo(Uri.fromFile(new File(dir, "dest")), callback);
        Dialog merge = null;
        // The conflict dialog comes from the running task, so the looper is polled until it shows,
        // for up to about five seconds.
        for (int i = 0; i < 500 && merge == null; i++)
            {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            merge = ShadowDialog.getLatestDialog();
            }
        ((android.widget.CheckBox) merge.findViewById(R.id.apply_for_all)).setChecked(true);
        ((AlertDialog) merge).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        awaitResult();

        assertEquals(ModalTaskManager.OpResult.Success, result);
        // The names p (1) and q (1) follow the uniqueName rule checked above.
        assertTrue(new File(dir, "dest/p (1)").isDirectory());
        assertTrue(new File(dir, "dest/q (1)").isDirectory());
        }
    }
