/*
 * Captures the graphics selection and the page under it when created, draws that part of the page
 * into a bitmap in the background, then shows the error or hands the bitmap to PdfClipboard and
 * runs onFinished.
 */
package com.dalnevia.office.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.ui.BackgroundTasks;
import com.fenlerel.pdf.ui.GraphicsSelectionView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.VisiblePage;

/**
 * Copies a picture the user selected on a page to the clipboard: the selected part of the page
 * drawn at the page's zoom.
 */
final class GraphicsCopyTask extends BackgroundTasks.DocumentTask
{
    final int graphicsIndex;
    final boolean isAnnotationGraphics;
    private final PdfDocumentController controller;
    private final boolean keepSelection;
    private final Runnable onFinished;
    private final VisiblePage page;
    private final Rect rect;
    private Bitmap bitmap;

    GraphicsCopyTask(PDFDocument document, PdfDocumentController controller, int graphicsIndex, boolean isAnnotationGraphics, boolean keepSelection,
            Runnable onFinished)
    {
        super(document);
        this.controller = controller;
        this.graphicsIndex = graphicsIndex;
        this.isAnnotationGraphics = isAnnotationGraphics;
        this.keepSelection = keepSelection;
        this.onFinished = onFinished;
        PDFView view = controller.getPDFView();
        GraphicsSelectionView selection = view != null ? view.getGraphicsSelectionView() : null;
        // The selection's rect is copied, so later moves of the selection don't change what is
        // copied; the page is the one under its centre.
        rect = selection != null ? new Rect(selection.getRectInView()) : null;
        page = rect != null ? view.findPageAt(rect.centerX(), rect.centerY()) : null;
        // View coordinates become page pixels: a rect (100,200)-(300,260) with scroll (0,1500) and
        // page offset (20,1400) moves by (-20,100) to (80,300)-(280,360).
        if (page != null)
            rect.offset(view.getScrollX() - page.getOffsetX(), view.getScrollY() - page.getOffsetY());
    }

    @Override
    public void doInBackground() throws Exception
    {
        // A null page also covers a null rect, since page is null whenever rect is; an empty rect
        // copies nothing.
        if (page == null || rect.isEmpty())
            return;
        bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        // The content is drawn shifted by -left and -top so the rect's corner lands at the
        // bitmap's origin; the draw's result code goes to PDFError.throwError.
        com.fenlerel.pdf.PDFError.throwError(page.pdfPage.loadContentInBitmap(
                page.pdfPage.makeTransformMappingContentToRect(-rect.left, -rect.top, page.getWidthPx(), page.getHeightPx()), bitmap,
                rect.width(), rect.height(), null, com.fenlerel.pdf.PDFPage.DRAW_CONTENT, false));
    }

    @Override
    public void onRequestFinished(Throwable error)
    {
        if (controller.graphicsCopyTask == this)
            controller.graphicsCopyTask = null;
        if (isCancelled())
            return;
        // With no bitmap nothing is copied, yet onFinished still runs; a cancelled task does
        // neither.
        if (error != null)
            controller.showError(error);
        else if (bitmap != null)
            PdfClipboard.copyBitmap(controller, bitmap, keepSelection);
        if (onFinished != null)
            onFinished.run();
    }
}
