package com.dalnevia.office.util;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that reads no external entity of a document's parts: each resolves to empty text.
 */
public class EmptyEntityHandler extends DefaultHandler {
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
