package com.dalnevia.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.chooser.DirectoryChooserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Save As in the file picker: it opens at the folder it is given and answers with the folder and
 * the name the user typed (the extension kept).
 */
@RunWith(RobolectricTestRunner.class)
public class FileSaverTest
{
    private static void settle()
    {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void saveAsReturnsTheFolderAndName() throws Exception
    {
        shadowOf(AppContext.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        assertTrue(docs.mkdirs());

        Intent intent = new Intent(AppContext.get(), FileSaver.class)
                .putExtra("mode", FileSaverMode.SaveAs).putExtra("path", Uri.fromFile(docs)).putExtra("name", "minutes.docx");
        FileSaver saver = Robolectric.buildActivity(FileSaver.class, intent).setup().get();
        settle();

        DirectoryChooserFragment chooser = (DirectoryChooserFragment) saver.getSupportFragmentManager().findFragmentByTag("file_saver_chooser");
        assertEquals(Uri.fromFile(docs), chooser.getCurrentDirFragment().getUri());
        EditText name = (EditText) chooser.getView().findViewById(R.id.file_name_edit);
        name.setText("minutes");
        chooser.getView().findViewById(R.id.btnConfirm).performClick();
        settle();

        assertTrue(saver.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(saver).getResultCode());
        assertEquals(Uri.fromFile(docs).buildUpon().appendPath("minutes.docx").build(), shadowOf(saver).getResultIntent().getData());
    }
}
