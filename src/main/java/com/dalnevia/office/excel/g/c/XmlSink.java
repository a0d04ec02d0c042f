package com.dalnevia.office.excel.g.c;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML as a part writer calls it: elements with a prefix, namespaces, attributes and text,
 * escaped. An element or attribute without a name is left out with all it holds.
 */
public final class XmlSink {
    private final Writer out;
    private final Deque<String> open = new ArrayDeque<>();
    /** How deep we are inside an element left out (0: writing). */
    private int skipped;
    private boolean tagOpen;
    /** The prefixes declared on the element whose start tag is open. */
    private final java.util.Set<String> declared = new java.util.HashSet<>();

    public XmlSink(OutputStream stream) {
        this.out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
    }

    private static String qualified(String name, String prefix) {
        return prefix == null || prefix.isEmpty() ? name : prefix + ":" + name;
    }

    public void startDocument() throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
    }

    /** Starts an element; its attributes follow until closeStartTag or endEmptyElement. */
    public void startElement(String name, String prefix) throws IOException {
        if (skipped > 0 || name == null || name.isEmpty()) {
            skipped++;
            return;
        }
        finishTag();
        String q = qualified(name, prefix);
        out.write('<');
        out.write(q);
        open.push(q);
        tagOpen = true;
        declared.clear();
    }

    /** Starts an element without attributes. */
    public void openElement(String name, String prefix) throws IOException {
        startElement(name, prefix);
        closeStartTag();
    }

    /** Declares a namespace on the open start tag (a prefix declared there already is not declared again). */
    public void namespace(String uri, String prefix) throws IOException {
        String key = prefix == null ? "" : prefix;
        if (skipped > 0 || !declared.add(key))
            return;
        out.write(prefix == null || prefix.isEmpty() ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
        out.write(escape(uri));
        out.write('"');
    }

    public void attribute(String name, String prefix, String value) throws IOException {
        if (skipped > 0 || name == null || name.isEmpty() || value == null)
            return;
        out.write(' ');
        out.write(qualified(name, prefix));
        out.write("=\"");
        out.write(escape(value));
        out.write('"');
    }

    public void attribute(String name, String prefix, long value) throws IOException {
        attribute(name, prefix, Long.toString(value));
    }

    public void attribute(String name, String prefix, double value) throws IOException {
        attribute(name, prefix, number(value));
    }

    public void attribute(String name, String prefix, boolean value) throws IOException {
        attribute(name, prefix, value ? "1" : "0");
    }

    /** Ends the start tag: content follows. */
    public void closeStartTag() throws IOException {
        if (skipped > 0)
            return;
        finishTag();
    }

    private void finishTag() throws IOException {
        if (tagOpen) {
            out.write('>');
            tagOpen = false;
        }
    }

    /** Ends an element whose start tag is still open, as an empty element. */
    public void endEmptyElement() throws IOException {
        if (skipped > 0) {
            skipped--;
            return;
        }
        open.pop();
        out.write("/>");
        tagOpen = false;
    }

    public void endElement() throws IOException {
        if (skipped > 0) {
            skipped--;
            return;
        }
        String q = open.pop();
        if (tagOpen) {
            out.write("/>");
            tagOpen = false;
            return;
        }
        out.write("</");
        out.write(q);
        out.write('>');
    }

    public void text(String text) throws IOException {
        if (skipped > 0 || text == null)
            return;
        finishTag();
        out.write(escape(text));
    }

    public void text(long value) throws IOException {
        text(Long.toString(value));
    }

    public void text(double value) throws IOException {
        text(number(value));
    }

    /** Writes what is pending; the stream stays open. */
    public void flush() throws IOException {
        out.flush();
    }

    private static String number(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            return Long.toString((long) value);
        return Double.toString(value);
    }

    static String escape(String s) {
        StringBuilder b = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String r = c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;"
                    : c < 0x20 && c != '\t' && c != '\n' && c != '\r' ? "" : null;
            if (r != null) {
                if (b == null)
                    b = new StringBuilder(s.substring(0, i));
                b.append(r);
            } else if (b != null) {
                b.append(c);
            }
        }
        return b == null ? s : b.toString();
    }
}
