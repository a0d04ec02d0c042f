/*
 * Three tests drive FileSaver. Two start it in SaveAs mode for minutes.docx in a fresh Docs
 * folder; one confirms a typed name and reads the activity result, and the other clears the name,
 * presses Done and sees the saver stay open. The third writes a .ppt deck and opens it in a
 * PowerPoint slot activity, then picks Save As from the viewer's menu. It builds FileSaver from
 * the intent the slot started for a result, confirms "deck2.pptx", feeds the result back to the
 * slot and opens the written file as a zip. settle runs after each step so that posted work can
 * finish.
 */
package com.dalnevia.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.chooser.DirectoryChooserFragment;
import com.dalnevia.office.powerpoint.PowerPointViewer;
import com.dalnevia.office.powerpoint.save.ppt.PptRoundTripTest;
import com.dalnevia.office.slots.PowerPointSlotActivity0;
import com.dalnevia.office.ui.FileOpenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Save As in the file picker: it opens at the folder it is given and answers with the folder and
 * the name the user typed (the extension kept); an editor's Save As offers its types, and the one
 * typed is written.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSaverTest
{
    /**
     * Runs the main looper 50 times with 10 ms of real sleep between rounds (about half a second),
     * then once more, so that work finishing on other threads and posting back is run as well; an
     * interrupt only cuts that one sleep short.
     */
    private static void settle()
    {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Save as of minutes.docx into the folder docs (made), started as an editor starts it. */
    private static FileSaver saveAsMinutesInto(File docs)
    {
        // Granted before the activity starts, so the saver runs with storage write access.
        shadowOf(AppContext.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // mkdirs returns false when the folder already exists, so this also fails a run that finds
        // Docs left over.
        assertTrue(docs.mkdirs());
        // The extras carry mode SaveAs, the starting folder as a file URI under "path", and the
        // current file name under "name".
        Intent intent = new Intent(AppContext.get(), FileSaver.class)
                .putExtra("mode", FileSaverMode.SaveAs).putExtra("path", Uri.fromFile(docs)).putExtra("name", "minutes.docx");
        FileSaver saver = Robolectric.buildActivity(FileSaver.class, intent).setup().get();
        settle();
        return saver;
    }

    @Test
    public void saveAsReturnsTheFolderAndName() throws Exception
    {
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        FileSaver saver = saveAsMinutesInto(docs);

        // The chooser is found by its fragment tag; its current folder fragment must be at Docs,
        // the folder passed in.
        DirectoryChooserFragment chooser = (DirectoryChooserFragment) saver.getSupportFragmentManager().findFragmentByTag("file_saver_chooser");
        assertEquals(Uri.fromFile(docs), chooser.getCurrentDirFragment().getUri());
        EditText name = (EditText) chooser.getView().findViewById(R.id.file_name_edit);
        // Only "minutes" is typed, yet the expected result is Docs/minutes.docx, so the ".docx"
        // comes from the name the saver was given.
        name.setText("minutes");
        chooser.getView().findViewById(R.id.btnConfirm).performClick();
        settle();

        assertTrue(saver.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(saver).getResultCode());
        // The result data is the Docs folder URI with the file name appended as one more path
        // segment.
        assertEquals(Uri.fromFile(docs).buildUpon().appendPath("minutes.docx").build(), shadowOf(saver).getResultIntent().getData());
    }

    @Test
    public void saveAsDoneWithTheNameClearedSavesNothing() throws Exception
    {
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        FileSaver saver = saveAsMinutesInto(docs);

        DirectoryChooserFragment chooser = (DirectoryChooserFragment) saver.getSupportFragmentManager().findFragmentByTag("file_saver_chooser");
        EditText name = (EditText) chooser.getView().findViewById(R.id.file_name_edit);
        // With an empty name, Done on the keyboard must not finish the saver.
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertFalse(saver.isFinishing());
    }

    @Test
    public void saveAsOfAPptWritesTheTypedPptx() throws Exception
    {
        shadowOf(AppContext.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PptRoundTripTest builds a presentation and writes it as deck.ppt at the storage root;
        // the Save As target is looked for beside it.
        File deck = PptRoundTripTest.save(PptRoundTripTest.presentation(null), new File(Environment.getExternalStorageDirectory(), "deck.ppt"));
        FileOpenActivity slot = Robolectric.buildActivity(PowerPointSlotActivity0.class, new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(deck))).setup().get();
        settle();
        // The slot's fragments are scanned for the PowerPoint viewer, which is handed the Save As
        // menu item as if it had been tapped.
        for (android.support.v4.app.Fragment viewer : slot.getSupportFragmentManager().getFragments())
            if (viewer instanceof PowerPointViewer)
                viewer.onOptionsItemSelected(new RoboMenuItem(com.dalnevia.office.R.id.pp_save_as_action));
        // The viewer started FileSaver for a result; that same intent starts the saver here, so it
        // gets the extras the viewer chose.
        ShadowActivity.IntentForResult saveAs = shadowOf(slot).getNextStartedActivityForResult();
        FileSaver saver = Robolectric.buildActivity(FileSaver.class, saveAs.intent).setup().get();
        settle();

        DirectoryChooserFragment chooser = (DirectoryChooserFragment) saver.getSupportFragmentManager().findFragmentByTag("file_saver_chooser");
        ((EditText) chooser.getView().findViewById(R.id.file_name_edit)).setText("deck2.pptx");
        chooser.getView().findViewById(R.id.btnConfirm).performClick();
        settle();
        // The saver's result code and intent are handed back to the slot together with the
        // original request intent, as the system would deliver them.
        shadowOf(slot).receiveResult(saveAs.intent, shadowOf(saver).getResultCode(), shadowOf(saver).getResultIntent());
        // Ten settle rounds (about five seconds) leave time for the new file to be written.
        for (int i = 0; i < 10; i++)
            settle();

        // A .pptx is a zip, so finding ppt/presentation.xml shows that the typed pptx type was
        // written, not the .ppt the deck was opened from.
        try (ZipFile pptx = new ZipFile(new File(deck.getParentFile(), "deck2.pptx"))) {
            assertTrue(pptx.getEntry("ppt/presentation.xml") != null);
        }
    }
}
