package com.dalnevia.office.pdfExport;

/**
 * An indirect object of the PDF file. PdfWriter.addObject numbers it at once and calls writeTo
 * later, between "N 0 obj" and "endobj", so values it reads may still be set after it is added.
 */
public abstract class PdfObject {
    int id;
    long offset;

    protected abstract void writeTo(PdfWriter writer);
}
