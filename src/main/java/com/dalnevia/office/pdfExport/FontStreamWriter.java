package com.dalnevia.office.pdfExport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Receives a font program and writes it Flate-compressed as the data of the stream the writer has
 * open. Closing it ends that stream and sets lengthObject to the uncompressed length (the font's
 * Length1).
 */
public class FontStreamWriter extends OutputStream {
    private final PdfWriter writer;
    private final DeflaterOutputStream out;
    private final PdfStream lengthObject;
    private long count;
    private boolean closed;

    public FontStreamWriter(PdfWriter writer, OutputStream out, PdfStream lengthObject) {
        this.writer = writer;
        this.out = new DeflaterOutputStream(out);
        this.lengthObject = lengthObject;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    @Override
    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        out.close();
        lengthObject.setLength(count);
        writer.endStream();
    }
}
