/*
 * Stores the last copied formatted text and graphics as one serialized Content object in a file
 * under the app's files directory, with each picture's bytes in its own file beside it. Write
 * calls build a new Content in memory: text accumulates in a builder, while spans, paragraphs and
 * hyperlinks are recorded as start and end offsets into it. close serializes that Content, deletes
 * picture files it no longer references, and makes it the content that readers see. Reading
 * methods load the file lazily once and then answer from the cached Content, so all callers share
 * one instance and every public method is synchronized on it.
 */
package com.dalnevia.office.clipboard;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.clipboard.text.properties.CParagraphProperties;
import com.dalnevia.office.clipboard.text.properties.CSpanProperties;
import com.dalnevia.office.word.documentModel.properties.ElementProperties;
import com.dalnevia.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.android.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The suite's shared clipboard: what one editor copies (formatted text and graphics) for the others
 * to paste, kept in the app's files (clipboard/shared) so that it outlasts the editor that wrote it.
 * It is the target that copies write to and the reader that pastes read from.
 */
public final class SharedClipboard implements ClipboardTarget, ClipboardReader {

    private static SharedClipboard instance;

    /** The shared clipboard of the app. */
    public static synchronized SharedClipboard getInstance() {
        // The instance is created on first use; its directory is made only when something is
        // written.
        if (instance == null)
            instance = new SharedClipboard(new File(AppContext.get().getFilesDir(), "clipboard/shared"));
        return instance;
    }

    /** A run of the text (a span, a paragraph or a hyperlink) and its properties or address. */
    private static final class Element implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * start is inclusive and end exclusive, both offsets into Content.text; properties is null
         * for a link, and address is null otherwise.
         */
        final int start;
        final int end;
        final ElementProperties properties;
        final String address;

        Element(int start, int end, ElementProperties properties, String address) {
            this.start = start;
            this.end = end;
            this.properties = properties;
            this.address = address;
        }
    }

    private static final class Graphic implements Serializable {
        private static final long serialVersionUID = 1L;
        CGraphicsProperties properties;
        /**
         * The picture's file name inside dir, or null for a shape drawn from its properties alone.
         */
        String file;
        String mimeType;
    }

    private static final class Content implements Serializable {
        private static final long serialVersionUID = 1L;
        String text = "";
        final List<Element> spans = new ArrayList<>();
        final List<Element> paragraphs = new ArrayList<>();
        final List<Element> links = new ArrayList<>();
        final List<Graphic> graphics = new ArrayList<>();
    }

    private final File dir;
    private Content content;
    /**
     * writing is non-null only between the first write call and close; content caches what was
     * last kept or read.
     */
    private Content writing;
    private final StringBuilder text = new StringBuilder();
    /**
     * The offsets in text where the open span, paragraph and hyperlink began.
     */
    private int spanStart, paragraphStart, linkStart;
    private CSpanProperties span;
    private CParagraphProperties paragraph;
    private String linkAddress;

    SharedClipboard(File dir) {
        this.dir = dir;
    }

    private File contentFile() {
        return new File(dir, "content");
    }

    // ---- writing

    @Override
    public synchronized void open() {
        // While content is being written, open leaves it alone; otherwise it only loads what was
        // kept, and the first write call starts new content.
        if (writing != null)
            return;
        read();
    }

    /** Starts new content; the reader side of open() only reads what was kept. */
    private void begin() {
        // Every write method calls this first, so the first one after close starts new content and
        // later ones add to it.
        if (writing != null)
            return;
        writing = new Content();
        text.setLength(0);
        spanStart = paragraphStart = linkStart = 0;
        span = null;
        paragraph = null;
        linkAddress = null;
    }

    @Override
    public synchronized void text(String value) {
        begin();
        if (value != null)
            text.append(value);
    }

    @Override
    public synchronized void setSpanProperties(CSpanProperties properties) {
        begin();
        span = properties;
    }

    @Override
    public synchronized void endSpan() {
        begin();
        // An empty span is not recorded and only its start moves, though its properties are
        // dropped either way. Example: text("ab") then text("cd") from offset 0, then endSpan,
        // records [0,4).
        if (text.length() > spanStart)
            writing.spans.add(new Element(spanStart, text.length(), span, null));
        spanStart = text.length();
        span = null;
    }

    @Override
    public synchronized void setParagraphProperties(CParagraphProperties properties) {
        begin();
        paragraph = properties;
    }

    @Override
    public synchronized void endParagraph() {
        begin();
        // The open span is closed first, so no span runs past the paragraph's end.
        if (text.length() > spanStart)
            endSpan();
        if (text.length() > paragraphStart)
            writing.paragraphs.add(new Element(paragraphStart, text.length(), paragraph, null));
        paragraphStart = text.length();
        paragraph = null;
    }

    @Override
    public synchronized void startHyperlink(String address) {
        begin();
        linkStart = text.length();
        linkAddress = address;
    }

    @Override
    public synchronized void endHyperlink() {
        begin();
        // A link without an address, or with no text inside it, is not recorded.
        if (linkAddress != null && text.length() > linkStart)
            writing.links.add(new Element(linkStart, text.length(), null, linkAddress));
        linkAddress = null;
    }

    @Override
    public synchronized void addGraphic(CGraphicsProperties properties) {
        begin();
        Graphic graphic = new Graphic();
        graphic.properties = properties;
        writing.graphics.add(graphic);
    }

    @Override
    public synchronized void addGraphic(CGraphicsProperties properties, InputStream image, String fileName) {
        begin();
        Graphic graphic = new Graphic();
        graphic.properties = properties;
        graphic.mimeType = mimeType(fileName);
        dir.mkdirs();
        // The file gets a g prefix and a nanoTime suffix; close relies on that prefix to find
        // picture files to delete.
        File file = new File(dir, "g" + System.nanoTime());
        try (InputStream in = image; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[0x4000];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            graphic.file = file.getName();
        } catch (IOException e) {
            // A failed copy deletes the partial file and adds no graphic at all.
            file.delete();
            return;
        }
        writing.graphics.add(graphic);
    }

    private static String mimeType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        // Example: "Photo.JPG" gives "jpg" and image/jpeg. A name with no dot, such as "photo",
        // keeps the whole name and, like null or an empty name, falls through to image/png.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            case "wmf":
                return "image/x-wmf";
            case "emf":
                return "image/x-emf";
            default:
                return "image/png";
        }
    }

    /** Keeps what was written since open() (the graphics of what it replaces are deleted). */
    @Override
    public synchronized void close() {
        if (writing == null)
            return;
        // Text written after the last endSpan or endParagraph is closed into a span and a
        // paragraph of its own.
        if (text.length() > spanStart)
            endSpan();
        if (text.length() > paragraphStart)
            endParagraph();
        writing.text = text.toString();
        Content kept = writing;
        writing = null;
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(contentFile()))) {
            out.writeObject(kept);
        } catch (IOException e) {
            // A failed write removes the content file, so a later load from disk finds empty
            // content; the in-memory cache below still holds the copy.
            contentFile().delete();
        }
        // Picture files not named by the kept content are deleted, including those of the content
        // it replaces; the content file does not start with g, so it stays.
        Set<String> used = new HashSet<>();
        for (Graphic g : kept.graphics)
            used.add(g.file);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith("g") && !used.contains(f.getName()))
                    f.delete();
            }
        }
        content = kept;
    }

    // ---- reading

    private Content read() {
        if (content != null)
            return content;
        // A missing or unreadable file gives empty content, which is cached like real content.
        try (FileInputStream fileIn = new FileInputStream(contentFile()); ObjectInputStream in = new ObjectInputStream(fileIn)) {
            content = (Content) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            content = new Content();
        }
        return content;
    }

    /** Whether the text is the text that was copied last (the system clipboard still holds this copy). */
    public synchronized boolean holds(CharSequence value) {
        // A null or empty value never matches, even when the kept text is empty.
        return value != null && value.length() > 0 && read().text.contentEquals(value);
    }

    @Override
    public synchronized int getTextLength() {
        return read().text.length();
    }

    @Override
    public synchronized CharSequence getText(int start, int end) {
        String all = read().text;
        // Bounds outside the text are clamped to 0 and to the text's length.
        return all.substring(Math.max(0, start), Math.min(all.length(), end));
    }

    private List<Element> elements(ElementPropertiesType type) {
        // Any type other than paragraphProperties reads the spans.
        return type == ElementPropertiesType.paragraphProperties ? read().paragraphs : read().spans;
    }

    private static Element at(List<Element> elements, int position) {
        for (Element e : elements) {
            // The first element whose half-open range holds the position is returned.
            if (position >= e.start && position < e.end)
                return e;
        }
        return null;
    }

    @Override
    public synchronized int howLongIsElementAt(int position, ElementPropertiesType type) {
        List<Element> elements = elements(type);
        Element element = at(elements, position);
        if (element != null)
            return element.end - position;
        // Outside any element, the length runs to the next element's start or to the text's end.
        // Example: with spans [0,5) and [8,12) in 15 characters, position 6 gives 2 and position
        // 13 gives 2.
        int next = read().text.length();
        for (Element e : elements) {
            if (e.start > position)
                next = Math.min(next, e.start);
        }
        return next - position;
    }

    @Override
    public synchronized ElementProperties getPropertiesAt(int position, ElementPropertiesType type) {
        Element element = at(elements(type), position);
        return element != null ? element.properties : null;
    }

    @Override
    public synchronized boolean inHyperlinkRange(int position) {
        return at(read().links, position) != null;
    }

    @Override
    public synchronized String getHyperlinkAddress(int position) {
        Element link = at(read().links, position);
        return link != null ? link.address : null;
    }

    @Override
    public synchronized int getGraphicsCount() {
        return read().graphics.size();
    }

    @Override
    public synchronized CGraphicsProperties getGraphicProperties(int index) {
        return read().graphics.get(index).properties;
    }

    @Override
    public synchronized boolean hasStream(int index) {
        Graphic graphic = read().graphics.get(index);
        // This is also false when the picture file has since disappeared from dir.
        return graphic.file != null && new File(dir, graphic.file).isFile();
    }

    @Override
    public synchronized InputStream getGraphicStream(int index) throws IOException {
        Graphic graphic = read().graphics.get(index);
        if (graphic.file == null)
            return null;
        return new FileInputStream(new File(dir, graphic.file));
    }

    @Override
    public synchronized String getMimeType(int index) {
        return read().graphics.get(index).mimeType;
    }
}
