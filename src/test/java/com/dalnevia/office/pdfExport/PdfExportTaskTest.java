/*
 * Checks PdfWriter by running PdfExportTask subclasses whose writeDocument draws on the task's
 * writer through a PdfCanvas, then parsing the bytes with PDFBox. The parsed PDF is checked for
 * page sizes, an embedded subset font, images with their alpha masks, and the operators in the
 * content stream. Each run starts with start2 and is awaited through a latch in the listener,
 * which records failure, error and result. A failure thrown in writeDocument must come back
 * through the listener with its own exception.
 */
package com.dalnevia.office.pdfExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnevia.office.powerpoint.pdfExport.PdfCanvas;
import com.fenlerel.android.AppContext;
import com.fenlerel.remote.FontUtilsRemote;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The export task's own writer (PdfWriter, as on devices before the system's PDF writer): pages
 * drawn through PdfCanvas become a PDF with the fonts and pictures it uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfExportTaskTest {

    /** Hears the task's outcome. */
    static final class Outcome implements PdfExportListener {
        /**
         * Counted down once when the task finishes; await gives up after 60 seconds and fails the
         * test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        boolean failed;
        Throwable error;
        Object result;

        @Override
        public void onPdfExportProgress(int progress) {
        }

        @Override
        public void onPdfExportFinished(boolean failed, Object result, Throwable error, String resultUri) {
            this.failed = failed;
            this.result = result;
            this.error = error;
            done.countDown();
        }

        @Override
        public void runOnUiThread(Runnable runnable) {
            // Runs UI work at once on the calling thread, so finishing needs no looper. The
            // latch's countDown and await order the field writes before the test reads them.
            runnable.run();
        }

        void await() throws InterruptedException {
            assertTrue(done.await(60, TimeUnit.SECONDS));
        }
    }

    /** Draws two pages on the writer through PdfCanvas; the second throws when asked to fail. */
    static final class Drawing extends PdfExportTask {
        private final boolean fail;

        Drawing(OutputStream out, PdfExportListener listener, PageSource pages, boolean fail) {
            super(out, listener, pages);
            this.fail = fail;
        }

        @Override
        protected void writeDocument(DocumentWriter document) {
            // The cast relies on the task handing over its own PdfWriter; any other writer would
            // throw ClassCastException.
            PdfWriter writer = (PdfWriter) document;
            PdfCanvas canvas = new PdfCanvas(AppContext.get(), writer);
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            // A 10 by 8 picture of half-transparent red, alpha 0x80 and colour FF0000. Both values
            // are checked later, in the image and in its soft mask.
            Bitmap picture = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0x80FF0000);
            writer.beginDocument();
            writer.beginPage(200, 100, 144);
            canvas.drawRect(new RectF(10, 10, 60, 40), paint);
            canvas.drawText("Hello", 20, 80, paint);
            canvas.drawBitmap(picture, 100, 10, paint);
            writer.endPage();
            // Throws after the first page has ended, so the failure happens partway through the
            // document.
            if (fail)
                throw new IllegalStateException("drawing failed");
            writer.beginPage(300, 400, 144);
            canvas.drawRoundRect(new RectF(10, 10, 100, 60), 5, 5, paint);
            canvas.drawBitmap(picture, 0, 0, paint);
            writer.endPage();
            writer.endDocument();
        }
    }

    /**
     * One page at offset and index 0, with every page id visible. The task hands this object back
     * as its result, which is checked with assertSame.
     */
    private static final PdfExportTask.PageSource ALL = new PdfExportTask.PageSource() {
        @Override
        public int getPageCount() {
            return 1;
        }

        @Override
        public int getPageOffset(int index) {
            return 0;
        }

        @Override
        public int getPageIndex(int pageId) {
            return 0;
        }

        @Override
        public boolean isPageVisible(int pageId) {
            return true;
        }
    };

    /** The device's fonts are Robolectric's (read once per run, by the first export that draws text). */
    @Before
    public void useRobolectricFonts() {
        // The property names the font directory of Robolectric's native runtime.
        FontUtilsRemote.fontsDir = System.getProperty("robolectric.nativeruntime.fontdir");
    }

    @Test
    public void pagesDrawnOnPdfCanvasMakeAPdfWithTheSubsetFontAndPictures() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Outcome outcome = new Outcome();
        // start2 runs the task; its outcome arrives through the listener.
        new Drawing(out, outcome, ALL, false).start2();
        outcome.await();
        assertFalse(String.valueOf(outcome.error), outcome.failed);
        // The result reported on finishing is the page source the task was given.
        assertSame(ALL, outcome.result);

        PDDocument pdf = Loader.loadPDF(out.toByteArray());
        try {
            assertEquals(2, pdf.getNumberOfPages());
            PDPage first = pdf.getPage(0);
            // Each media box matches the size passed to beginPage: 200 by 100 for the first page
            // and 300 by 400 for the second.
            assertEquals(200, first.getMediaBox().getWidth(), 0.01);
            assertEquals(100, first.getMediaBox().getHeight(), 0.01);
            assertEquals(400, pdf.getPage(1).getMediaBox().getHeight(), 0.01);

            COSName fontName = first.getResources().getFontNames().iterator().next();
            // Text is written as a Type 0 font whose CIDFontType2 descendant embeds the TrueType
            // data in FontFile2.
            PDType0Font font = (PDType0Font) first.getResources().getFont(fontName);
            PDCIDFontType2 cidFont = (PDCIDFontType2) font.getDescendantFont();
            assertNotNull(cidFont.getFontDescriptor().getFontFile2());
            // Parsed as an embedded font, so only the tables a subset keeps are required.
            TrueTypeFont embedded = new TTFParser(true).parseEmbedded(cidFont.getFontDescriptor().getFontFile2().createInputStream());
            // .notdef and H, e, l, o in the order drawn
            assertEquals(5, embedded.getNumberOfGlyphs());
            assertTrue(embedded.getAdvanceWidth(1) > 0);
            // toUnicode maps glyph ids back to text. "Hello" gives id 1 for H and id 4 for o, with
            // l stored only once.
            assertEquals("H", font.toUnicode(1));
            assertEquals("o", font.toUnicode(4));

            COSName imageName = first.getResources().getXObjectNames().iterator().next();
            PDImageXObject image = (PDImageXObject) first.getResources().getXObject(imageName);
            assertEquals(10, image.getWidth());
            assertEquals(8, image.getHeight());
            // The soft mask keeps the alpha: its first sample is 0x80.
            assertEquals(0x80, image.getSoftMask().getImage().getRaster().getSample(0, 0, 0));
            // The alpha byte is masked off, leaving the opaque red of the image itself.
            assertEquals(0xFF0000, image.getImage().getRGB(0, 0) & 0xFFFFFF);
            // the same picture is written once
            assertEquals(imageName, pdf.getPage(1).getResources().getXObjectNames().iterator().next());
        } finally {
            pdf.close();
        }
    }

    @Test
    public void aFailureWhileDrawingIsReportedWithItsError() throws Exception {
        Outcome outcome = new Outcome();
        new Drawing(new ByteArrayOutputStream(), outcome, ALL, true).start2();
        outcome.await();
        assertTrue(outcome.failed);
        assertEquals("drawing failed", outcome.error.getMessage());
    }

    @Test
    public void aBitmapDrawnWithAMatrixKeepsTheCanvasTranslation() throws Exception {
        String content = contentOfAPage(canvas -> {
            canvas.translate(50, 20);
            Matrix matrix = new Matrix();
            matrix.setScale(2, 2);
            // The expected matrix combines the canvas's translation with the scale: scale 2 placed
            // at 50, 20 reads "2 0 0 2 50 20".
            canvas.drawBitmap(Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888), matrix, new Paint());
        });
        // the picture's transform is the scale after the canvas's translation
        assertTrue(content, content.contains("2 0 0 2 50 20"));
    }

    @Test
    public void aBitmapDrawnIntoAScaledRectangleStartsAtItsCorner() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        // the picture is scaled twice from the rectangle's corner, not from the page's
        String content = contentOfAPage(canvas -> canvas.drawBitmap(bitmap, new Rect(0, 0, 10, 8), new RectF(30, 40, 50, 56), new Paint()));
        assertTrue(content, content.contains("2 0 0 2 30 40"));
        // The integer Rect overload must give the same placement.
        content = contentOfAPage(canvas -> canvas.drawBitmap(bitmap, new Rect(0, 0, 10, 8), new Rect(30, 40, 50, 56), new Paint()));
        assertTrue(content, content.contains("2 0 0 2 30 40"));
    }

    @Test
    public void aTransparentFillAfterAnOpaqueOneSetsItsOwnColour() throws Exception {
        String content = contentOfAPage(canvas -> {
            Paint paint = new Paint();
            paint.setColor(0xFFFF0000);
            canvas.drawRect(10, 10, 50, 50, paint);
            paint.setColor(0x00000000);
            canvas.drawRect(60, 10, 90, 50, paint);
        });
        // the second square is filled fully transparent, not in the first one's red
        assertTrue(content, content.contains("60 10 30 40 re\n0 0 0 rg\n/ca0 gs"));
    }

    /** The content stream of a one-page PDF that draw drew through PdfCanvas. */
    private static String contentOfAPage(Consumer<PdfCanvas> draw) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Outcome outcome = new Outcome();
        // A one-page task of 200 by 100 that hands a canvas on its writer to the caller's drawing.
        new PdfExportTask(out, outcome, ALL) {
            @Override
            protected void writeDocument(DocumentWriter document) {
                PdfWriter writer = (PdfWriter) document;
                writer.beginDocument();
                writer.beginPage(200, 100, 144);
                draw.accept(new PdfCanvas(AppContext.get(), writer));
                writer.endPage();
                writer.endDocument();
            }
        }.start2();
        outcome.await();
        assertFalse(String.valueOf(outcome.error), outcome.failed);
        PDDocument pdf = Loader.loadPDF(out.toByteArray());
        try {
            // ISO-8859-1 maps each byte to one char, so the operators read back unchanged.
            return new String(pdf.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
        } finally {
            pdf.close();
        }
    }
}
