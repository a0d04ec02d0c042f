/*
 * Prints a PDFDocument through the Android print framework by exporting the chosen pages one by
 * one into a new CachedPdfDocument opened in a spool directory, then saving it and copying the
 * bytes to the printer's file descriptor. onStart makes the spool directory, onLayout stores the
 * print attributes and reports the page count, and onWrite clears the spool and starts a chain of
 * PagePrintTasks. Each finished task schedules the next page or saves the result. The current
 * job's callback, ranges, descriptor and cancellation signal live in fields the tasks read, and
 * onFinish deletes the spool directory.
 */
package com.dalnevia.office.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFSize;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.ui.BackgroundTasks;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.android.ui.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public final class PdfPrintAdapter extends PrintDocumentAdapter {
    /**
     * -1 leaves the printer's resolution uncapped; a positive value caps the DPI used for export.
     */
    int maxDpi = UNLIMITED_DPI;

    Context context;
    PDFDocument document;
    String jobName;

    CancellationSignal cancellationSignal;

    WriteResultCallback writeCallback;
    PageRange[] pageRanges;
    ParcelFileDescriptor descriptor;

    PrintAttributes printAttributes;
    private File spoolDir;

    public PdfPrintAdapter(Context context, PDFDocument doc,
            String jobName, File spoolDir) {
        this.context = context.getApplicationContext();
        this.document = doc;
        this.jobName = jobName;
        this.spoolDir = new File(spoolDir, ".print");
    }

    @Override
    public final void onStart() {
        spoolDir.mkdirs();
    }

    @Override
    public final void onLayout(PrintAttributes old,
            PrintAttributes newAttributes,
            CancellationSignal cancellationSignal, LayoutResultCallback callback,
            Bundle metadata) {

        this.printAttributes = newAttributes;

        // Always reports the layout as changed, with the source document's full page count
        // whatever the attributes.
        callback.onLayoutFinished(
                new PrintDocumentInfo.Builder(this.jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(this.document.pageCount())
                        .build(), true);
    }

    private static final int UNLIMITED_DPI = -1;

    /**
     * The document given to super is the output document, while PdfPrintAdapter.this.document is
     * the source pages are read from.
     */
    final class PagePrintTask extends BackgroundTasks.DocumentTask {
        int pageIndex;
        String tempFilePath;

        PagePrintTask(int pageIndex, PDFDocument doc, String tempFilePath) {
            super(doc);
            this.pageIndex = pageIndex;
            this.tempFilePath = tempFilePath;
        }

        @Override
        public final void doInBackground() throws PDFError {
            // The page is read from the source document and exported into the task's document
            PDFPage page = new PDFPage(PdfPrintAdapter.this.document);
            page.open(pageIndex);
            PDFSize cropSize = page.getContentSize();
            // The content size is converted from points to mils only for the comparison with the
            // printable area in mils. Export receives just the fit factor, which is never above 1.
            float exportScale = 1000.0f / 72.0f;
            cropSize.width *= exportScale;
            cropSize.height *= exportScale;
            int maxWidth = printAttributes.getMediaSize().getWidthMils()
                    - printAttributes.getMinMargins().getLeftMils()
                    - printAttributes.getMinMargins().getRightMils();
            int maxHeight = printAttributes.getMediaSize().getHeightMils()
                    - printAttributes.getMinMargins().getTopMils()
                    - printAttributes.getMinMargins().getBottomMils();
            // Example: 612 × 792 becomes 8500 × 11000. With 8500 × 11000 mils and 250 on each
            // margin the area is 8000 × 10500, so the page is scaled down to fit.
            float scale = cropSize.width > maxWidth
                    ? maxWidth / cropSize.width
                            : 1;
            // The height test uses the width-scaled height: 8000 / 8500 gives about 0.941, and
            // 11000 × 0.941 is about 10353, below 10500, so 0.941 is kept. If the height were
            // still too tall, its own smaller factor would replace the width factor.
            scale = cropSize.height * scale > maxHeight
                    ? maxHeight / cropSize.height
                            : scale;
            // Takes the larger axis, so 300 × 600 gives 600, which maxDpi then caps when it is
            // positive.
            int dpi = printAttributes.getResolution().getHorizontalDpi();
            dpi = dpi < printAttributes.getResolution().getVerticalDpi()
                    ? printAttributes.getResolution().getVerticalDpi()
                            : dpi;
            dpi = maxDpi > 0 && dpi > maxDpi
                    ? maxDpi
                            : dpi;
            PDFError.throwError(page.export(document, scale, dpi));
        }

        @Override
        public final void onRequestFinished(Throwable error) {
            // Cancelling either the task or the framework's signal stops the chain and closes the
            // output document.
            if (isCancelled()
                    || cancellationSignal.isCanceled()) {
                writeCallback.onWriteCancelled();
                document.close();
            } else {
                boolean finish = false;
                if (error != null) {
                    writeCallback.onWriteFailed(error.getLocalizedMessage());
                    finish = true;
                } else {
                    final int currentPage = pageIndex;
                    int nextPage = currentPage + 1;
                    if (nextPage >= PdfPrintAdapter.this.document.pageCount()) {
                        nextPage = -1;
                    } else {
                        boolean found = false;
                        // Expects ranges in ascending order. With ranges 0–1 and 4–5 and current
                        // page 1, the first range ends at 1, so the next page jumps to 4; after
                        // page 5 no range matches and the job finishes. PageRange.ALL_PAGES ends
                        // at Integer.MAX_VALUE, so it continues to the last page.
                        for (int pi = 0; pi < pageRanges.length; pi++) {
                            if (pageRanges[pi].getStart() > currentPage) {
                                nextPage = pageRanges[pi].getStart();
                                found = true;
                                break;
                            } else if (pageRanges[pi].getEnd() > currentPage) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            nextPage = -1;
                        }
                    }

                    if (nextPage < 0) {
                        try {
                            // The finally block closes the output document whether saving succeeds
                            // or fails.
                            saveDocument(PdfPrintAdapter.this, document, tempFilePath);
                        } catch (Exception e) {
                            writeCallback.onWriteFailed(e.getLocalizedMessage());
                            return;
                        } finally {
                            document.close();
                        }
                        // Reports the requested ranges as written.
                        writeCallback.onWriteFinished(pageRanges);
                    } else {
                        BackgroundTasks.execute(
                                new PagePrintTask(nextPage, document, tempFilePath));
                    }
                }
                // Only the failure branch sets finish; the other branches close the document
                // themselves or hand it to the next task.
                if (finish)
                    document.close();
            }
        }
    }

    @Override
    public final void onWrite(
            PageRange[] pages, ParcelFileDescriptor descriptor, CancellationSignal
            cancellationSignal, WriteResultCallback callback) {

        // Stored for the page tasks, which report through these once the chain ends.
        this.cancellationSignal = cancellationSignal;
        this.writeCallback = callback;
        this.pageRanges = pages;
        this.descriptor = descriptor;


        PDFDocument sharedDoc;
        try {
            // Emptying the spool first removes the temporary files and cache directories left by
            // earlier jobs.
            UtilsSE.clearDir(spoolDir);

            sharedDoc = CachedPdfDocument.open(this.context, spoolDir);
        } catch (UnsatisfiedLinkError e) {
            UiUtils.reportError(e);
            throw e;
        } catch (SecurityException e) {
            UiUtils.reportError(e);
            throw e;
        } catch (PDFError pe) {
            callback.onWriteFailed(pe.getLocalizedMessage());
            return;
        }
        File tempFile;
        try {
            // The temporary file sits in the spool directory, so onFinish deletes it along with
            // the rest.
            tempFile = File.createTempFile("MSPDF", ".pdf", spoolDir);
        } catch (IOException e) {
            sharedDoc.close();
            callback.onWriteFailed(e.getLocalizedMessage());
            return;
        }
        // The pages array must not be empty; printing starts at the start of the first range.
        BackgroundTasks.execute(
                new PagePrintTask(pages[0].getStart(), sharedDoc, tempFile.getAbsolutePath()));
    }

    private static void saveDocument(
            PdfPrintAdapter adapter,
            PDFDocument sharedDoc, String tempFilePath)
                    throws PDFError, IOException {

        // Saves the whole output document first, then streams the file into the descriptor; the
        // auto-close stream also closes the descriptor when closed.
        sharedDoc.save(tempFilePath);

        FileInputStream input = null;
        ParcelFileDescriptor.AutoCloseOutputStream output = null;
        try {
            output = new ParcelFileDescriptor.AutoCloseOutputStream(
                    adapter.descriptor);
            input = new FileInputStream(tempFilePath);
            StreamUtils2.copy(input, output);
        } finally {
            StreamUtils2.closeQuietly(input, output);
        }
    }

    @Override
    public final void onFinish() {
        UtilsSE.deleteDir(this.spoolDir);
    }
}
