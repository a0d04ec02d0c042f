package com.dalnevia.office.pdfExport;

/**
 * An indirect integer object holding the length of a stream: the length is set when the stream
 * data has been written, which is before the writer writes this object.
 */
public class PdfStream extends PdfObject {
    long length;

    public void setLength(long length) {
        this.length = length;
    }

    @Override
    protected void writeTo(PdfWriter writer) {
        writer.writeRaw(Long.toString(length));
    }
}
