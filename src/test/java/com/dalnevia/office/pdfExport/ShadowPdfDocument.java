/*
 * Shadows the native methods of PdfDocument so PDF export can run under Robolectric. Creating a
 * document registers it under a numeric handle; nativeStartPage looks the handle up and returns a
 * white bitmap canvas. nativeFinishPage files that bitmap with its page size, and nativeWriteTo
 * turns the filed bitmaps into PDFBox pages. Calls must follow PdfDocument's order of create,
 * start and finish for each page, write, then close, because finishing files whatever the last
 * start created.
 */
package com.dalnevia.office.pdfExport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's PDF backend behind android.graphics.pdf.PdfDocument, which
 * Robolectric lacks (its native methods do nothing there). Each page's canvas draws into a bitmap
 * at twice the page's resolution (144 dpi), and writeTo writes each page as one picture of the
 * page's size, with PDFBox. The page canvases are Robolectric's native ones: needs
 * GraphicsMode.NATIVE. Registered for every run in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Pixels per point. A 595 by 842 page becomes a 1190 by 1684 bitmap.
     */
    private static final float SCALE = 2;
    /**
     * The static start-page method receives only the handle, so this map is how it reaches the
     * instance. It is locked on each access because exports run on other threads.
     */
    private static final Map<Long, ShadowPdfDocument> documents = new HashMap<Long, ShadowPdfDocument>();
    /**
     * Starts at 1 and grows by one per document, so handles are never reused within a run.
     */
    private static long nextHandle = 1;

    private final List<Bitmap> pages = new ArrayList<Bitmap>();
    private final List<float[]> sizes = new ArrayList<float[]>();
    private Bitmap page;
    private float[] size;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (documents) {
            documents.put(nextHandle, this);
            return nextHandle++;
        }
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight, int contentLeft, int contentTop,
                                          int contentRight, int contentBottom) {
        ShadowPdfDocument shadow;
        synchronized (documents) {
            shadow = documents.get(document);
        }
        // Math.max(1, ...) keeps a zero-sized page from asking createBitmap for an empty bitmap,
        // which it rejects.
        shadow.page = Bitmap.createBitmap(Math.max(1, Math.round(pageWidth * SCALE)), Math.max(1, Math.round(pageHeight * SCALE)),
                Bitmap.Config.ARGB_8888);
        // Pages start white, so areas left unpainted stay white in the PDF.
        shadow.page.eraseColor(Color.WHITE);
        shadow.size = new float[] {pageWidth, pageHeight};
        // The canvas is built on the bitmap's native handle through hidden Canvas methods. Scaling
        // before translating keeps the content offset in page units, so a contentLeft of 36 moves
        // drawing by 72 pixels.
        long bitmap = (Long) ReflectionHelpers.callInstanceMethod(shadow.page, "getNativeInstance");
        long canvas = (Long) ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, bitmap));
        ReflectionHelpers.callStaticMethod(Canvas.class, "nScale", ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, SCALE), ClassParameter.from(float.class, SCALE));
        ReflectionHelpers.callStaticMethod(Canvas.class, "nTranslate", ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, (float) contentLeft), ClassParameter.from(float.class, (float) contentTop));
        // This handle is the canvas that the PdfDocument page draws on.
        return canvas;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages.add(page);
        // The page size is kept alongside the bitmap, so the PDF page gets the page's own size and
        // not the doubled bitmap size.
        sizes.add(size);
        page = null;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        PDDocument pdf = new PDDocument();
        try {
            for (int p = 0; p < pages.size(); p++) {
                Bitmap bitmap = pages.get(p);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // TYPE_INT_RGB drops alpha; the pages were erased to white, so the colours show as
                // drawn over white.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage pdfPage = new PDPage(new PDRectangle(sizes.get(p)[0], sizes.get(p)[1]));
                pdf.addPage(pdfPage);
                PDImageXObject picture = LosslessFactory.createFromImage(pdf, image);
                PDPageContentStream content = new PDPageContentStream(pdf, pdfPage);
                // Drawing the picture at page size halves it again, so the page keeps 144 pixels
                // per inch.
                content.drawImage(picture, 0, 0, sizes.get(p)[0], sizes.get(p)[1]);
                content.close();
            }
            pdf.save(out);
        } finally {
            pdf.close();
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        synchronized (documents) {
            documents.remove(document);
        }
        // Removing the handle lets the map release this shadow and its page bitmaps.
        pages.clear();
    }
}
