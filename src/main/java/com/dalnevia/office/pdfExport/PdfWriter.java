package com.dalnevia.office.pdfExport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a PDF file token by token. Indirect objects are numbered when added and written by
 * close in the order added, then the cross-reference table and trailer. Write failures surface as WriteException.
 */
public class PdfWriter {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** An I/O failure while writing. */
    public static class WriteException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public WriteException(IOException cause) {
            super(cause);
        }
    }

    /** Writes raw bytes into the file at the writer's position (for stream data). */
    public static class OutputStreamAdapter extends OutputStream {
        private final PdfWriter writer;

        public OutputStreamAdapter(PdfWriter writer) {
            this.writer = writer;
        }

        @Override
        public void write(int b) {
            writer.writeByte(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            writer.writeBytes(b, off, len);
        }

        @Override
        public void close() {
            // the file stays open; the writer closes it
        }
    }

    private final OutputStream out;
    private long position;
    private final List<PdfObject> objects = new ArrayList<PdfObject>();
    private int nextToWrite;
    private PdfStream streamLength;
    private long streamStart;
    private final int catalogRef;
    private final int pagesRef;
    private boolean closed;

    public PdfWriter(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
        writeRaw("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        pagesRef = addObject(new PdfObject() {
            @Override
            protected void writeTo(PdfWriter writer) {
                writer.writeRaw("<< /Type /Pages /Kids [] /Count 0 >>");
            }
        });
        catalogRef = addObject(new PdfObject() {
            @Override
            protected void writeTo(PdfWriter writer) {
                writer.writeRaw("<< /Type /Catalog /Pages " + pagesRef + " 0 R >>");
            }
        });
    }

    /** Numbers obj (from 1) and queues it; queued objects are written in order by close. */
    public int addObject(PdfObject obj) {
        objects.add(obj);
        obj.id = objects.size();
        return obj.id;
    }

    private void writePendingObjects() {
        // Objects added while one is written join the end of the queue.
        while (nextToWrite < objects.size()) {
            PdfObject obj = objects.get(nextToWrite++);
            obj.offset = position;
            writeRaw(obj.id + " 0 obj\n");
            obj.writeTo(this);
            writeRaw("\nendobj\n");
        }
    }

    public void writeRaw(String s) {
        byte[] b = s.getBytes(LATIN1);
        writeBytes(b, 0, b.length);
    }

    void writeByte(int b) {
        try {
            out.write(b);
            position++;
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    void writeBytes(byte[] b, int off, int len) {
        try {
            out.write(b, off, len);
            position += len;
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }

    public void beginDict() {
        writeRaw("<< ");
    }

    /** Begins a dictionary of the given /Type. */
    public void writeKey(String type) {
        writeText("Type");
        writeText(type);
    }

    public void endDict() {
        writeRaw(">> ");
    }

    public void beginArray() {
        writeRaw("[ ");
    }

    public void endArray() {
        writeRaw("] ");
    }

    /** Writes a name: /text, with the characters a name can't hold as #xx. */
    public void writeText(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('/');
        for (byte b : text.getBytes(Charset.forName("UTF-8"))) {
            int c = b & 0xFF;
            if (c < 0x21 || c > 0x7E || "#()<>[]{}/%".indexOf(c) >= 0)
                sb.append('#').append(String.format(Locale.ROOT, "%02X", c));
            else
                sb.append((char) c);
        }
        sb.append(' ');
        writeRaw(sb.toString());
    }

    /** Writes a string: (text), escaped. */
    public void writeName(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 3);
        sb.append('(');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == ')' || c == '\\')
                sb.append('\\');
            sb.append(c);
        }
        sb.append(") ");
        writeRaw(sb.toString());
    }

    public void writeInt(int value) {
        writeRaw(value + " ");
    }

    /** Writes a number without exponent, with at most four decimals. */
    public void writeFloat(float value) {
        String s = String.format(Locale.ROOT, "%.4f", value);
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (s.charAt(end - 1) == '0')
                end--;
            if (s.charAt(end - 1) == '.')
                end--;
            s = s.substring(0, end);
        }
        if (s.equals("-0"))
            s = "0";
        writeRaw(s + " ");
    }

    /** Writes a two-byte hex string, for example <0041>. */
    public void writeHex(int value) {
        writeRaw(String.format(Locale.ROOT, "<%04X> ", value & 0xFFFF));
    }

    public void writeBox(float left, float bottom, float right, float top) {
        beginArray();
        writeFloat(left);
        writeFloat(bottom);
        writeFloat(right);
        writeFloat(top);
        endArray();
    }

    public void writeRef(int id) {
        writeRaw(id + " 0 R ");
    }

    /** Begins a stream with a dictionary holding only its length, and its data. */
    public void beginStream() {
        beginStreamDict();
        endDict();
        beginStreamData();
    }

    /** Begins a stream's dictionary with its /Length; the caller adds keys and ends it. */
    public void beginStreamDict() {
        streamLength = new PdfStream();
        int ref = addObject(streamLength);
        beginDict();
        writeText("Length");
        writeRef(ref);
    }

    /** Begins the data of the stream whose dictionary has just ended. */
    public void beginStreamData() {
        writeRaw("\nstream\n");
        streamStart = position;
    }

    /** Ends the stream's data and sets its length. */
    public void endStream() {
        if (streamLength != null)
            streamLength.setLength(position - streamStart);
        streamLength = null;
        writeRaw("\nendstream");
    }

    public void close() {
        if (closed)
            return;
        closed = true;
        try {
            writePendingObjects();
            long xref = position;
            StringBuilder sb = new StringBuilder();
            sb.append("xref\n0 ").append(objects.size() + 1).append('\n');
            sb.append("0000000000 65535 f \n");
            for (PdfObject obj : objects)
                sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", obj.offset));
            sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root ").append(catalogRef).append(" 0 R >>\n");
            sb.append("startxref\n").append(xref).append("\n%%EOF\n");
            writeRaw(sb.toString());
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                throw new WriteException(e);
            }
        }
    }
}
