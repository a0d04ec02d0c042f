package com.dalnevia.office.excel.xlsx;

import com.dalnevia.office.util.EmptyEntityHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads one XML part of a spreadsheet package: the subclass is told each element's start and end
 * (by local name) and gets an element's text in elementText when it set collectText. Answering false
 * from startElement or endElement ends the reading.
 */
public abstract class XmlPartParser {
    /** The package being read. */
    protected PartReader partReader;
    /** Whether the text of elements is gathered. */
    protected boolean collectText;
    /** The text gathered up to an element's end (null when none was gathered). */
    protected String elementText;
    private final StringBuilder text = new StringBuilder();

    /** Whether the part can be read. */
    protected abstract boolean isPartAvailable();

    protected abstract boolean startElement(String uri, String localName, Attributes attributes);

    protected abstract boolean endElement(String uri, String localName);

    /** Forgets the gathered text. */
    protected final void resetText() {
        text.setLength(0);
        elementText = null;
    }

    /** A truth value of an attribute: 1/true or 0/false, the default for anything else. */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (value == null)
            return defaultValue;
        if (value.equals("1") || value.equalsIgnoreCase("true"))
            return true;
        if (value.equals("0") || value.equalsIgnoreCase("false"))
            return false;
        return defaultValue;
    }

    /** Reads the part of the path from the package; false when it is not there. */
    public final boolean parse(PartReader reader, String path) throws IOException {
        this.partReader = reader;
        if (!isPartAvailable())
            return false;
        try (InputStream in = reader.open(path)) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(in, new Handler());
        } catch (Stop stop) {
            // the subclass ended the reading
        } catch (SAXException e) {
            if (e.getException() instanceof Stop)
                return true;
            throw new IOException("The part " + path + " is not well-formed XML", e);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e);
        }
        return true;
    }

    private static final class Stop extends RuntimeException {
        Stop() {
            super(null, null, false, false);
        }
    }

    private final class Handler extends EmptyEntityHandler {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (!XmlPartParser.this.startElement(uri, localName, attributes))
                throw new Stop();
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            elementText = collectText ? text.toString() : null;
            if (!XmlPartParser.this.endElement(uri, localName))
                throw new Stop();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (collectText)
                text.append(ch, start, length);
        }
    }
}
