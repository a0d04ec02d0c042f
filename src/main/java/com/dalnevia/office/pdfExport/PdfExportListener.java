package com.dalnevia.office.pdfExport;

/**
 * Hears how a PDF export goes. Calls arrive on the listener's UI thread (through runOnUiThread).
 */
public interface PdfExportListener {
    void onPdfExportProgress(int progress);

    /**
     * The first argument is true when the export failed or was cancelled (the result was not
     * kept), false when the PDF is ready. result is what the exporter hands back (for example the
     * page source), error the failure if any, and resultUri where an uploaded result went.
     */
    void onPdfExportFinished(boolean failed, Object result, Throwable error, String resultUri);

    void runOnUiThread(Runnable runnable);
}
