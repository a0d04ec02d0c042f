/*
 * Renders one annotation's normal appearance into a bitmap sized to its box on the page, then
 * shows the error or hands the bitmap to PdfClipboard and runs onFinished.
 */
package com.dalnevia.office.pdf;

import android.graphics.Bitmap;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.ui.BackgroundTasks;
import com.fenlerel.pdf.ui.VisiblePage;

/**
 * Copies a stamp to the clipboard as a picture: its appearance drawn at the page's zoom.
 */
final class AnnotationCopyTask extends BackgroundTasks.DocumentTask
{
    final Annotation annotation;
    private final PdfDocumentController controller;
    private final VisiblePage page;
    private final boolean keepSelection;
    private final Runnable onFinished;
    private Bitmap bitmap;

    AnnotationCopyTask(PDFDocument document, PdfDocumentController controller, Annotation annotation, VisiblePage page, boolean keepSelection,
            Runnable onFinished)
    {
        super(document);
        this.controller = controller;
        this.annotation = annotation;
        this.page = page;
        this.keepSelection = keepSelection;
        this.onFinished = onFinished;
    }

    @Override
    public void doInBackground() throws Exception
    {
        int w = page.getWidthPx(), h = page.getHeightPx();
        com.fenlerel.pdf.PDFRect r = annotation.getBoundingBox(0);
        com.fenlerel.pdf.PDFMatrix matrix = page.pdfPage.makeTransformMappingContentToRect(0, 0, w, h);
        // Corners are mapped into page pixels and min/abs accept either order: corners at (120.7,
        // 340.2) and (180.3, 300.9) give left 120, top 300, width 59, height 39.
        com.fenlerel.pdf.PDFPoint p1 = new com.fenlerel.pdf.PDFPoint(r.left(), r.bottom()), p2 = new com.fenlerel.pdf.PDFPoint(r.right(), r.top());
        p1.convert(matrix);
        p2.convert(matrix);
        int left = (int) Math.min(p1.x, p2.x), top = (int) Math.min(p1.y, p2.y);
        // At least one pixel each way, so a zero-size box still yields a bitmap.
        int width = Math.max(1, (int) Math.abs(p1.x - p2.x)), height = Math.max(1, (int) Math.abs(p1.y - p2.y));
        // The same page mapping shifted by -left and -top puts the box's top-left corner at the
        // bitmap's origin.
        bitmap = page.pdfPage.loadAnnotationBitmap(annotation, page.pdfPage.makeTransformMappingContentToRect(-left, -top, w, h), width, height,
                Annotation.AppearanceMode.APPEARANCE_NORMAL, null);
    }

    @Override
    public void onRequestFinished(Throwable error)
    {
        if (controller.annotationCopyTask == this)
            controller.annotationCopyTask = null;
        // A cancelled task copies nothing and skips onFinished, though the controller's reference
        // is still cleared.
        if (isCancelled())
            return;
        if (error != null)
            controller.showError(error);
        else
            PdfClipboard.copyBitmap(controller, bitmap, keepSelection);
        if (onFinished != null)
            onFinished.run();
    }
}
