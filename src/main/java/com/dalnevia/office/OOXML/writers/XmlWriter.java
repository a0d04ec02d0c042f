package com.dalnevia.office.OOXML.writers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes one part of a zip package as XML. Element names take the prefix of the namespace on top of the
 * namespace stack (pushNamespace/popNamespace), or none when the stack is empty; attributes are written as
 * named, or with an explicit prefix. Names and values are bytes (ASCII names, UTF-8 values); values are
 * escaped. close() ends the zip entry and leaves the zip stream open.
 */
public class XmlWriter extends OutputStream {
    private static final byte[] DECLARATION =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n".getBytes(StandardCharsets.US_ASCII);

    private final OutputStream out;
    private final boolean entryOwned;
    private final ArrayList<XMLNamespace> namespaces = new ArrayList<XMLNamespace>();
    private final byte[] buffer = new byte[8192];
    private int count;
    private boolean closed;

    /** A part at the path of the zip with the XML declaration written first; newLines puts a line break after each element. */
    public XmlWriter(ZipOutputStream zip, String path, boolean newLines) throws IOException {
        this(zip, path);
        this.newLines = newLines;
        write(DECLARATION, 0, DECLARATION.length);
    }

    /** A part at the path of the zip with nothing written yet (for bytes made elsewhere). */
    public XmlWriter(ZipOutputStream zip, String path) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        this.out = zip;
        this.entryOwned = true;
    }

    /** XML written into any stream (which close() leaves open). */
    public XmlWriter(OutputStream out) {
        this.out = out;
        this.entryOwned = false;
    }

    private boolean newLines;

    // --- namespaces

    /** Element names are in the namespace from now on (a namespace the writers know, else unprefixed). */
    public final void pushNamespace(String uri) {
        XMLNamespace ns = XMLNamespace.forUri(uri);
        namespaces.add(ns);
    }

    public final void popNamespace() {
        if (!namespaces.isEmpty()) namespaces.remove(namespaces.size() - 1);
    }

    /** The known namespace with the prefix, or the current one when the prefix is null or unknown. */
    public final XMLNamespace getNamespace(String shortcut) {
        XMLNamespace ns = shortcut == null ? null : XMLNamespace.forShortcut(shortcut);
        if (ns == null) ns = current();
        if (ns == null) ns = new XMLNamespace("", "");
        return ns;
    }

    private XMLNamespace current() {
        return namespaces.isEmpty() ? null : namespaces.get(namespaces.size() - 1);
    }

    private void writeName(byte[] prefix, byte[] name) throws IOException {
        if (prefix != null && prefix.length > 0) {
            write(prefix, 0, prefix.length);
            write(':');
        }
        write(name, 0, name.length);
    }

    private byte[] currentPrefix() {
        XMLNamespace ns = current();
        return ns == null ? null : ns._nsShortcut;
    }

    // --- elements

    /** "<name" in the current namespace: attributes follow, then closeStartTag or closeEmptyElement. */
    public final void openElement(byte[] name) throws IOException {
        openElement(currentPrefix(), name);
    }

    public final void openElement(byte[] prefix, byte[] name) throws IOException {
        write('<');
        writeName(prefix, name);
    }

    public final void closeStartTag() throws IOException {
        write('>');
    }

    public final void closeEmptyElement() throws IOException {
        write('/');
        write('>');
        lineBreak();
    }

    public final void startElement(byte[] name) throws IOException {
        openElement(name);
        closeStartTag();
    }

    public final void endElement(byte[] name) throws IOException {
        endElement(currentPrefix(), name);
    }

    public final void endElement(byte[] prefix, byte[] name) throws IOException {
        write('<');
        write('/');
        writeName(prefix, name);
        write('>');
        lineBreak();
    }

    /** An element with no content; the attributes come as name, value pairs. */
    public final void emptyElement(byte[] name, byte[]... attributes) throws IOException {
        openElement(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) attribute(attributes[i], attributes[i + 1]);
        closeEmptyElement();
    }

    /** An element holding text only. */
    public final void textElement(byte[] name, String text) throws IOException {
        startElement(name);
        characters(text);
        endElement(name);
    }

    private void lineBreak() throws IOException {
        if (newLines) write('\n');
    }

    // --- attributes and text

    public final void attribute(byte[] name, byte[] value) throws IOException {
        write(' ');
        write(name, 0, name.length);
        write('=');
        write('"');
        escape(new String(value, StandardCharsets.UTF_8), true);
        write('"');
    }

    public final void attribute(byte[] prefix, byte[] name, byte[] value) throws IOException {
        write(' ');
        writeName(prefix, name);
        write('=');
        write('"');
        escape(new String(value, StandardCharsets.UTF_8), true);
        write('"');
    }

    public final void attribute(byte[] name, String value) throws IOException {
        attribute(name, value.getBytes(StandardCharsets.UTF_8));
    }

    public final void attribute(byte[] name, int value) throws IOException {
        attribute(name, String.valueOf(value).getBytes(StandardCharsets.US_ASCII));
    }

    public final void attribute(byte[] name, long value) throws IOException {
        attribute(name, String.valueOf(value).getBytes(StandardCharsets.US_ASCII));
    }

    public final void booleanAttribute(byte[] name, boolean value) throws IOException {
        attribute(name, value ? "1" : "0");
    }

    /** Text content, escaped. */
    public final void characters(String text) throws IOException {
        if (text != null) escape(text, false);
    }

    private void escape(String s, boolean attribute) throws IOException {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': if (attribute) sb.append("&quot;"); else sb.append(c); break;
                case '\t': case '\n': case '\r':
                    if (attribute) sb.append("&#").append((int) c).append(';'); else sb.append(c);
                    break;
                default:
                    // characters XML 1.0 does not allow are left out
                    if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) sb.append(c);
            }
        }
        byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
        write(b, 0, b.length);
    }

    // --- bytes

    @Override
    public final void write(int b) throws IOException {
        if (count == buffer.length) flushBuffer();
        buffer[count++] = (byte) b;
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        if (len > buffer.length - count) {
            flushBuffer();
            if (len > buffer.length) {
                out.write(b, off, len);
                return;
            }
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    /** Ends the part (the zip entry); the zip stream stays open for the next part. */
    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        flushBuffer();
        if (entryOwned) ((ZipOutputStream) out).closeEntry();
        else out.flush();
    }
}
