package com.dalnevia.office.excel.g.c;

import java.io.IOException;

/**
 * Writes one XML part of the package: writeContent gives its elements.
 */
public abstract class SheetPartWriter {
    protected final XmlContext context;

    protected SheetPartWriter(XmlContext context) {
        this.context = context;
    }

    protected abstract void writeContent(XmlSink sink) throws IOException;

    /** Writes the part to the path of the package. */
    public final void write(String path) throws IOException {
        context.startPart(path);
        XmlSink sink = new XmlSink(context.zip);
        writeContent(sink);
        sink.flush();
        context.zip.closeEntry();
    }
}
