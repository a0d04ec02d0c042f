package com.dalnevia.office.pdfExport;

/**
 * A PDF file being written; close finishes and closes it.
 */
public interface PdfDocument {
    void close();
}
