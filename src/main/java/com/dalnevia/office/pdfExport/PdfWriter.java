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
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a PDF file token by token. Indirect objects are numbered when added and written by
 * endDocument in the order added; a page's content stream is written into the file while the page
 * is drawn. Page coordinates run from the top left corner downwards, in points. Write failures
 * surface as WriteException.
 */
public class PdfWriter extends DocumentWriter {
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

    /** The fonts and pictures of the document. */
    public final FontRegistry fonts = new FontRegistry(this);
    private final FontWriter fontWriter = new FontWriter();
    /** The index of the page being drawn; -1 between pages. */
    public int currentPage = -1;
    public float pageWidth;
    public float pageHeight;

    private final OutputStream out;
    private long position;
    private final List<PdfObject> objects = new ArrayList<PdfObject>();
    private int nextToWrite;
    private PdfStream streamLength;
    private long streamStart;
    private final int catalogRef;
    private final int pagesRef;
    private final List<Integer> pageRefs = new ArrayList<Integer>();
    /** Resources of the current page: category (Font, XObject, ...) to name to value. */
    private Map<String, Map<String, String>> pageResources;
    private int mode;
    private int stringDelimiter;
    private boolean alphaSet;
    private boolean closed;

    public PdfWriter(File file) throws IOException {
        this(new FileOutputStream(file));
    }

    /** Writes the PDF into out (closed by close()). */
    public PdfWriter(OutputStream out) {
        this.out = new BufferedOutputStream(out);
        writeRaw("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        pagesRef = addObject(new PdfObject() {
            @Override
            protected void writeTo(PdfWriter writer) {
                writer.beginDict();
                writer.writeKey("Pages");
                writer.writeText("Kids");
                writer.beginArray();
                for (int ref : pageRefs)
                    writer.writeRef(ref);
                writer.endArray();
                writer.writeText("Count");
                writer.writeInt(pageRefs.size());
                writer.endDict();
            }
        });
        catalogRef = addObject(new PdfObject() {
            @Override
            protected void writeTo(PdfWriter writer) {
                writer.writeRaw("<< /Type /Catalog /Pages " + pagesRef + " 0 R >>");
            }
        });
    }

    /** Numbers obj (from 1) and queues it; queued objects are written in order by endDocument. */
    public int addObject(PdfObject obj) {
        objects.add(obj);
        obj.id = objects.size();
        return obj.id;
    }

    public FontWriter getFontWriter() {
        return fontWriter;
    }

    /** The depth of saved graphics states on the current page (push adds one, pop takes one). */
    public int getMode() {
        return mode;
    }

    public int getPageCount() {
        return pageRefs.size();
    }

    private void writePendingObjects() {
        // Objects added while one is written join the end of the queue.
        while (nextToWrite < objects.size()) {
            PdfObject obj = objects.get(nextToWrite++);
            if (obj.offset == 0)
                writeObject(obj);
        }
    }

    private void writeObject(PdfObject obj) {
        obj.offset = position;
        writeRaw(obj.id + " 0 obj\n");
        obj.writeTo(this);
        writeRaw("\nendobj\n");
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
    public void writeNumber(float value) {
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
        writeNumber(left);
        writeNumber(bottom);
        writeNumber(right);
        writeNumber(top);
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

    /** Writes the operator that the operands before it belong to, and ends the line. */
    public void writeOperator(String operator) {
        writeRaw(operator + "\n");
    }

    /** Writes the name of a resource of the current page and lists it among the page's resources. */
    void writeResource(String category, String name, String value) {
        Map<String, String> names = pageResources.get(category);
        if (names == null) {
            names = new TreeMap<String, String>();
            pageResources.put(category, names);
        }
        names.put(name, value);
        writeText(name);
    }

    /** Saves the graphics state. */
    public void push() {
        writeOperator("q");
        mode++;
    }

    /** Restores the graphics state saved last. */
    public void pop() {
        writeOperator("Q");
        mode--;
    }

    public void moveTo(float x, float y) {
        writeNumber(x);
        writeNumber(y);
        writeOperator("m");
    }

    public void lineTo(float x, float y) {
        writeNumber(x);
        writeNumber(y);
        writeOperator("l");
    }

    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        writeNumber(x1);
        writeNumber(y1);
        writeNumber(x2);
        writeNumber(y2);
        writeNumber(x3);
        writeNumber(y3);
        writeOperator("c");
    }

    public void closePath() {
        writeOperator("h");
    }

    public void appendRect(float x, float y, float width, float height) {
        writeNumber(x);
        writeNumber(y);
        writeNumber(width);
        writeNumber(height);
        writeOperator("re");
    }

    /** 0 butt, 1 round, 2 projecting square. */
    public void setLineCap(int cap) {
        writeInt(cap);
        writeOperator("J");
    }

    /** 0 miter, 1 round, 2 bevel. */
    public void setLineJoin(int join) {
        writeInt(join);
        writeOperator("j");
    }

    public void setLineWidth(float width) {
        writeNumber(width);
        writeOperator("w");
    }

    public void setMiterLimit(float limit) {
        writeNumber(limit);
        writeOperator("M");
    }

    /** intervals alternate dash and gap lengths; null draws solid lines. */
    public void setDashPattern(float[] intervals, float phase) {
        beginArray();
        if (intervals != null)
            for (float interval : intervals)
                writeNumber(interval);
        endArray();
        writeNumber(phase);
        writeOperator("d");
    }

    /** color is an Android ARGB colour; its alpha becomes the fill's opacity. */
    public void setFillColor(int color) {
        writeColor(color, "rg", "ca");
    }

    public void setStrokeColor(int color) {
        writeColor(color, "RG", "CA");
    }

    private void writeColor(int color, String operator, String alphaKey) {
        writeNumber(((color >> 16) & 0xFF) / 255f);
        writeNumber(((color >> 8) & 0xFF) / 255f);
        writeNumber((color & 0xFF) / 255f);
        writeOperator(operator);
        int alpha = color >>> 24;
        // Opacity stays until changed, so once a page has set one, every colour sets its own.
        if (alpha != 0xFF || alphaSet) {
            alphaSet = true;
            String name = alphaKey + alpha;
            writeResource("ExtGState", name, "<< /" + alphaKey + " " + String.format(Locale.ROOT, "%.4f", alpha / 255f) + " >>");
            writeOperator("gs");
        }
    }

    public void setFillPattern(int patternRef) {
        writePattern(patternRef, "cs", "scn");
    }

    public void setStrokePattern(int patternRef) {
        writePattern(patternRef, "CS", "SCN");
    }

    private void writePattern(int patternRef, String colorSpaceOperator, String colorOperator) {
        writeText("Pattern");
        writeOperator(colorSpaceOperator);
        writeResource("Pattern", "P" + patternRef, patternRef + " 0 R");
        writeOperator(colorOperator);
    }

    /** 0 fill, 1 stroke, 2 fill and stroke, 3 invisible, ... */
    public void setTextRenderMode(int renderMode) {
        writeInt(renderMode);
        writeOperator("Tr");
    }

    /** Opens a string operand with its delimiter, '(' or '<'; writeGlyph adds bytes until endText. */
    public void setTextParam(int delimiter) {
        stringDelimiter = delimiter;
        writeRaw(String.valueOf((char) delimiter));
    }

    /** Adds the low byte of b to the string that setTextParam opened. */
    public void writeGlyph(int b) {
        b &= 0xFF;
        if (stringDelimiter == '<') {
            writeRaw(String.format(Locale.ROOT, "%02X", b));
        } else if (b == '(' || b == ')' || b == '\\') {
            writeByte('\\');
            writeByte(b);
        } else if (b == '\r' || b == '\n') {
            writeRaw(b == '\r' ? "\\r" : "\\n");
        } else {
            writeByte(b);
        }
    }

    /** Closes the string that setTextParam opened. */
    public void endText() {
        writeRaw(stringDelimiter == '<' ? "> " : ") ");
    }

    @Override
    public void beginDocument() {
    }

    /** Starts a page; its content stream is written into the file as it is drawn. */
    @Override
    public void beginPage(float width, float height, float resolution) {
        currentPage = pageRefs.size();
        pageWidth = width;
        pageHeight = height;
        pageResources = new TreeMap<String, Map<String, String>>();
        mode = 0;
        alphaSet = false;
        final int contentsRef = addObject(new PdfObject() {
            @Override
            protected void writeTo(PdfWriter writer) {
                // written in place by beginPage and endPage
            }
        });
        final Map<String, Map<String, String>> resources = pageResources;
        final float mediaWidth = width;
        final float mediaHeight = height;
        pageRefs.add(addObject(new PdfObject() {
            @Override
            protected void writeTo(PdfWriter writer) {
                writer.beginDict();
                writer.writeKey("Page");
                writer.writeText("Parent");
                writer.writeRef(pagesRef);
                writer.writeText("MediaBox");
                writer.writeBox(0, 0, mediaWidth, mediaHeight);
                writer.writeText("Resources");
                writer.beginDict();
                for (Map.Entry<String, Map<String, String>> category : resources.entrySet()) {
                    writer.writeText(category.getKey());
                    writer.beginDict();
                    for (Map.Entry<String, String> resource : category.getValue().entrySet()) {
                        writer.writeText(resource.getKey());
                        writer.writeRaw(resource.getValue() + " ");
                    }
                    writer.endDict();
                }
                writer.endDict();
                writer.writeText("Contents");
                writer.writeRef(contentsRef);
                writer.endDict();
            }
        }));
        PdfObject contents = objects.get(contentsRef - 1);
        contents.offset = position;
        writeRaw(contentsRef + " 0 obj\n");
        beginStream();
        // The page's y axis points down from its top left corner, as on a canvas.
        writeRaw("1 0 0 -1 0 ");
        writeNumber(height);
        writeOperator("cm");
    }

    @Override
    public void endPage() {
        while (mode > 0)
            pop();
        endStream();
        writeRaw("\nendobj\n");
        currentPage = -1;
    }

    /** Writes the fonts and pictures, the page tree and the cross-reference table. */
    @Override
    public void endDocument() {
        if (currentPage >= 0)
            endPage();
        fontWriter.writeFontObjects(this);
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
    }

    @Override
    public void close() {
        if (closed)
            return;
        closed = true;
        try {
            out.close();
        } catch (IOException e) {
            throw new WriteException(e);
        }
    }
}
