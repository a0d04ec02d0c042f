/*
 * Builds the attachment's display name when the task is created, copies the file's stream into the
 * annotation on the background thread, and on finish closes the view's annotation editor with true
 * on success or, after showing the error, with false.
 */
package com.dalnevia.office.pdf;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.ui.BackgroundTasks;
import com.fenlerel.pdf.ui.PDFView;

import java.io.InputStream;

/**
 * Attaches the file the user picked to a new file attachment annotation, and keeps it (a step of
 * undo) when done.
 */
final class AttachmentInsertTask extends BackgroundTasks.DocumentTask
{
    private final PdfDocumentController controller;
    private final FileAttachmentAnnotation annotation;
    private final Uri uri;
    private final String name;

    AttachmentInsertTask(PdfDocumentController controller, FileAttachmentAnnotation annotation, Uri uri)
    {
        super(controller.getDocument());
        this.controller = controller;
        this.annotation = annotation;
        this.uri = uri;
        name = displayName(controller, uri);
    }

    private static String displayName(PdfDocumentController controller, Uri uri)
    {
        // Only content uris are asked for OpenableColumns.DISPLAY_NAME, and this query runs on the
        // thread that creates the task; a missing cursor, an empty result or a null name falls
        // back below.
        if ("content".equals(uri.getScheme()))
        {
            Cursor cursor = controller.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst() && cursor.getString(0) != null)
                        return cursor.getString(0);
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "attachment";
    }

    @Override
    public void doInBackground() throws Exception
    {
        InputStream in = controller.getContentResolver().openInputStream(uri);
        // openInputStream may return null, which is reported as a PDF IO error.
        if (in == null)
            throw new PDFError(PDFError.PDF_ERR_IO);
        try
        {
            annotation.setFile(name, in);
        }
        finally
        {
            // The stream is closed even when setFile throws.
            in.close();
        }
    }

    @Override
    public void onRequestFinished(Throwable error)
    {
        PDFView view = controller.getPDFView();
        if (error != null)
        {
            controller.showError(error);
            if (view != null)
                view.closeAnnotationEditor(false);
            return;
        }
        if (view != null)
            view.closeAnnotationEditor(true);
    }
}
