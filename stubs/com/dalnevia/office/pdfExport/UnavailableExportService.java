package com.dalnevia.office.pdfExport;

/**
 * Stand-in for the PDF export engines of the editor modules that are not in this build (the
 * documents' models and renderers). It converts nothing: every export it is given is reported at
 * once as failed, with an UnsupportedOperationException.
 */
public class UnavailableExportService extends PdfExportService {
    @Override
    protected void startExportImpl() {
        notifyListenerExportCancel(new UnsupportedOperationException("PDF export is not available for this document type"));
    }
}
