package com.dalnevia.office.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.pdf.PdfViewerTest;
import com.dalnevia.libfilemng.fragment.chooser.DirectoryChooserFragment;
import com.dalnevia.office.FileSaver;
import com.dalnevia.office.PdfExportListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Convert to PDF on the home screen: the user picks the document in the file picker, and the home
 * screen hands it to the PDF export (which binds the module's export service).
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertToPdfTest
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
    public void pickedDocumentReachesPdfExport() throws Exception
    {
        PdfExportListener.EulaSettings.setEulaAccepted();
        // PDF export is a paid feature: this test runs it as a paying user (set here only).
        Object unpaid = PdfViewerTest.setPaid();
        try {
            convert();
        } finally {
            PdfViewerTest.restoreLicence(unpaid);
        }
    }

    private void convert() throws Exception
    {
        shadowOf(AppContext.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        assertTrue(docs.mkdirs() && new File(docs, "letter.docx").createNewFile());

        HomeBrowserActivity home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle();
        home.onNewFileRequested(NewFileType.PDF_CONVERT, "test");
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FileSaver.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(7, pick.requestCode);

        pick.intent.putExtra("path", Uri.fromFile(docs));
        FileSaver saver = Robolectric.buildActivity(FileSaver.class, pick.intent).setup().get();
        settle();
        DirectoryChooserFragment chooser = (DirectoryChooserFragment) saver.getSupportFragmentManager().findFragmentByTag("file_saver_chooser");
        View file = ((RecyclerView) chooser.getCurrentDirFragment().getView()).getLayoutManager().findViewByPosition(0);
        file.performClick();
        settle();
        assertEquals(Uri.fromFile(new File(docs, "letter.docx")), shadowOf(saver).getResultIntent().getData());

        shadowOf(home).receiveResult(pick.intent, shadowOf(saver).getResultCode(), shadowOf(saver).getResultIntent());
        settle();
        // The controller binds the export service of the document's module.
        assertTrue(shadowOf(AppContext.get()).getBoundServiceConnections().get(0) instanceof com.dalnevia.office.pdfExport.PdfExportController);
        // A document's export service: the word processor's is not in the build yet.
        assertEquals(com.dalnevia.office.pdfExport.UnavailableExportService.class.getName(),
                shadowOf(AppContext.get()).getNextStartedService().getComponent().getClassName());
    }
}
