/*
 * Follows a document from the home screen into an editor slot. showHome accepts the terms and
 * starts HomeBrowserActivity with a MAIN intent. Each test then either opens a file or asks for a
 * new Word document. follow() replays the chain by hand: the intent home started must target the
 * module's launcher. An EditorLauncher is built from it, and the intent it starts must name the
 * first Word slot. That slot is built and must host the module's fragment. idle() advances the
 * main looper by one second after each step, so delayed work posted along the way also runs.
 */
package com.dalnevia.office.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.office.Component;
import com.dalnevia.office.EditorLauncher;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.files.NewFileType;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.FileOpenFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The home screen hands a document to its module's launcher, which starts a slot activity of the
 * module: the host (FileOpenActivity) shows the module's fragment with the file, or with none for a
 * new document.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeOpensDocumentTest
{
    private HomeBrowserActivity home;

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Before
    public void showHome()
    {
        // The terms are accepted before home is built, as the chain starts from an accepted state.
        PdfExportListener.EulaSettings.setEulaAccepted();
        home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
    }

    /** Follows the home screen's intent through the module's launcher into the slot it starts. */
    private FileOpenFragment<?> follow(Component module) throws Exception
    {
        Intent toLauncher = shadowOf(home).getNextStartedActivity();
        assertEquals(module.launcher, toLauncher.getComponent());
        EditorLauncher launcher = Robolectric.buildActivity(EditorLauncher.class, toLauncher).setup().get();
        idle();
        Intent toSlot = shadowOf(launcher).getNextStartedActivity();
        // The same first Word slot is required for both the text file and the new Word document.
        assertEquals("com.dalnevia.office.slots.WordSlotActivity0", toSlot.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> slot = (Class<? extends Activity>) Class.forName(toSlot.getComponent().getClassName());
        // The cast requires every slot activity to be a FileOpenActivity.
        FileOpenActivity host = (FileOpenActivity) Robolectric.buildActivity(slot, toSlot).setup().get();
        idle();
        // Checked before the cast below, so a wrong fragment fails as an assertion.
        assertTrue(module.fragmentClass.isInstance(host.getContentFragment()));
        return (FileOpenFragment<?>) host.getContentFragment();
    }

    @Test
    public void fileTappedInHomeOpensInItsModuleSlot() throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(file);
        // The file needs content, since the editor must report it loaded.
        out.write("Hello".getBytes("UTF-8"));
        out.close();
        Uri uri = Uri.fromFile(file);
        FileBrowserActivity.openDocument(uri, "text/plain", "txt", uri, file.getName(), null, home, false,
                System.currentTimeMillis(), null, null);

        FileOpenFragment<?> editor = follow(Component.Word);
        // The fragment must hold the very file home opened.
        assertEquals(file, editor.getDataFile());
        assertTrue(editor.isLoaded());
    }

    @Test
    public void newDocumentButtonOpensModuleSlotWithNoFile() throws Exception
    {
        home.onNewFileRequested(NewFileType.WORD, "test");

        FileOpenFragment<?> editor = follow(Component.Word);
        // A new document has no data file.
        assertNull(editor.getDataFile());
        assertTrue(editor.isNewDocument());
    }
}
