package com.dalnevia.office.pdfExport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the fonts and pictures that a PDF's pages use: their names in the content, their entries
 * in the page resources and, when the document ends, their objects.
 */
public class FontWriter {

    /**
     * A font of the document. Its writer writes the font dictionary, its other objects and its
     * ToUnicode map through these hooks.
     */
    public abstract static class FontEntry {
        public final String name;

        protected FontEntry(String name) {
            this.name = name;
        }

        protected abstract void writeToUnicode(PdfWriter writer);

        protected abstract void writeFontObjects(PdfWriter writer);

        protected abstract void writeFontDictionary(PdfWriter writer);
    }

    /** The font dictionary object of each font used, in the order of first use. */
    private final Map<FontEntry, Integer> fontRefs = new LinkedHashMap<FontEntry, Integer>();

    /** Writes the font's resource name (for the font operator) and adds it to the page's fonts. */
    public void writeFont(PdfWriter writer, final FontEntry font) {
        Integer ref = fontRefs.get(font);
        if (ref == null) {
            ref = writer.addObject(new PdfObject() {
                @Override
                protected void writeTo(PdfWriter writer) {
                    font.writeFontDictionary(writer);
                }
            });
            fontRefs.put(font, ref);
        }
        writer.writeResource("Font", "F" + ref, ref + " 0 R");
    }

    /** Writes the picture's resource name (for the XObject operator) and adds it to the page's. */
    public void writeImage(PdfWriter writer, BitmapInfo info) {
        writer.writeResource("XObject", "Im" + info.id, info.id + " 0 R");
    }

    /**
     * Adds the ToUnicode map, descriptor and program of every font used; called when the document
     * ends, once every glyph is known.
     */
    void writeFontObjects(PdfWriter writer) {
        for (FontEntry font : fontRefs.keySet()) {
            font.writeToUnicode(writer);
            font.writeFontObjects(writer);
        }
    }
}
