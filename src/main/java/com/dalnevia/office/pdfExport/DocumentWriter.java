package com.dalnevia.office.pdfExport;

/**
 * A PDF being written page by page. PdfExportTask makes one for its temporary file, hands it to
 * writeDocument and closes it afterwards; the exporter draws its pages between beginDocument and
 * endDocument, each between beginPage and endPage. endDocument completes the file.
 */
public abstract class DocumentWriter {
    public abstract void beginDocument();

    /**
     * Starts a page of width x height points. resolution is the dpi at which the page's raster
     * content (pictures) is drawn.
     */
    public abstract void beginPage(float width, float height, float resolution);

    public abstract void endPage();

    public abstract void endDocument();

    /** Releases the file; safe after a failure and more than once. */
    public abstract void close();
}
