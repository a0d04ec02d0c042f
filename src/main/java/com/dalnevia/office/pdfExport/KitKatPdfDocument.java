/*
 * Renders export pages through Android's PdfDocument and saves the result into a file. Each
 * beginPage starts a numbered page and passes its canvas to the callback, endPage finishes that
 * page, and endDocument writes all finished pages out; close releases the document.
 */
package com.dalnevia.office.pdfExport;

import android.annotation.TargetApi;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the PDF with the system's PdfDocument (API 19): the pages are drawn on the canvases it
 * hands out, and endDocument writes the document into the file.
 */
@TargetApi(19)
public class KitKatPdfDocument extends CanvasPdfWriter {
    private final File file;
    private final PdfDocument document = new PdfDocument();
    private PdfDocument.Page page;
    private int pageCount;
    private boolean closed;

    public KitKatPdfDocument(File file) {
        this.file = file;
    }

    @Override
    public void beginDocument() {
    }

    @Override
    public void beginPage(float width, float height, float resolution) {
        // Sizes are rounded to whole points and page numbers start at 1; canvasCallback must be
        // set before the first page.
        page = document.startPage(new PdfDocument.PageInfo.Builder(Math.round(width), Math.round(height), ++pageCount).create());
        canvasCallback.onPageCanvas(page.getCanvas());
    }

    @Override
    public void endPage() {
        document.finishPage(page);
        page = null;
    }

    @Override
    public void endDocument() {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                document.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new PdfWriter.WriteException(e);
        }
    }

    @Override
    public void close() {
        // Calls after the first do nothing, so close can follow a failure or an earlier close.
        if (closed)
            return;
        closed = true;
        document.close();
    }
}
