package com.dalnevia.office.pdfExport;

/**
 * Writes the fonts a PDF uses.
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
}
