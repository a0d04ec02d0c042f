package com.fenlerel.pdf;

import android.graphics.Bitmap;

/**
 * Drawn graphics of a page (an annotation's appearance) kept as drawing, so that they can be put
 * on the clipboard at any size: a one-page PDF of their size in points.
 */
public class PDFVectorGraphics {

    private byte[] data;
    private float width;
    private float height;

    public PDFVectorGraphics() {
    }

    public final void set(byte[] data, float width, float height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public final boolean isEmpty() {
        return data == null;
    }

    public final float getWidth() {
        return width;
    }

    public final float getHeight() {
        return height;
    }

    /** The graphics as a picture of the size in pixels; null when there are none. */
    public final Bitmap toBitmap(int widthPx, int heightPx) throws PDFError {
        if (data == null || widthPx <= 0 || heightPx <= 0)
            return null;
        PDFDocument doc = new PDFDocument();
        doc.init(data);
        try {
            PDFPage page = new PDFPage(doc);
            page.open(0);
            Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
            PDFError.throwError(page.loadContentInBitmap(page.makeTransformMappingContentToRect(0, 0, widthPx, heightPx),
                    bitmap, widthPx, heightPx, null, PDFPage.DRAW_CONTENT, false));
            return bitmap;
        } finally {
            doc.close();
        }
    }
}
