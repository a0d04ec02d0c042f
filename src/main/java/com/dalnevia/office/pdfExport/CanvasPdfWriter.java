package com.dalnevia.office.pdfExport;

import android.graphics.Canvas;

/**
 * A document writer whose pages are drawn on an Android Canvas: each page's canvas goes to the
 * callback when the page begins, and the exporter draws on it until the page ends.
 */
public abstract class CanvasPdfWriter extends DocumentWriter {

    public interface CanvasCallback {
        void onPageCanvas(Canvas canvas);
    }

    protected CanvasCallback canvasCallback;

    public void setCanvasCallback(CanvasCallback canvasCallback) {
        this.canvasCallback = canvasCallback;
    }
}
