package com.dalnevia.office.pdfExport;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A PdfWriter whose pages are drawn by the system's PdfDocument (API 19): getCanvas() is the
 * canvas of the page begun last, drawn with the system's fonts, and endDocument writes the
 * document into the target stream. The PdfWriter operations (PdfCanvas's) are not used with it.
 */
@TargetApi(19)
public class NativePdfWriter extends PdfWriter {
    private final OutputStream target;
    private final PdfDocument document = new PdfDocument();
    private PdfDocument.Page page;
    private int pageCount;
    private boolean closed;

    public NativePdfWriter(OutputStream target) {
        // The base writer's own output (its file header) is not part of this document.
        super(new ByteArrayOutputStream());
        this.target = target;
    }

    /** The canvas of the current page, in points; null between pages. */
    public Canvas getCanvas() {
        return page != null ? page.getCanvas() : null;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public void beginPage(float width, float height, float resolution) {
        page = document.startPage(new PdfDocument.PageInfo.Builder(Math.round(width), Math.round(height), ++pageCount).create());
        currentPage = pageCount - 1;
        pageWidth = width;
        pageHeight = height;
    }

    @Override
    public void endPage() {
        if (page == null)
            return;
        document.finishPage(page);
        page = null;
        currentPage = -1;
    }

    @Override
    public void endDocument() {
        endPage();
        try {
            document.writeTo(target);
            target.flush();
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    @Override
    public void close() {
        if (closed)
            return;
        closed = true;
        document.close();
        try {
            target.close();
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }
}
