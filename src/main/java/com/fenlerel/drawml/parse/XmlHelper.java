package com.fenlerel.drawml.parse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.dalnevia.office.util.EmptyEntityHandler;

/**
 * DOM helpers for the parts of DrawingML and ODF files. Elements keep their prefixed names
 * ("a:solidFill"), as the files write them, so lookups name the prefix too. Every lookup on a null
 * element finds nothing.
 */
public final class XmlHelper {
    private XmlHelper() {
    }

    /** The root element of an XML stream; the stream is read to its end, not closed. */
    public static Element parse(InputStream in) throws IOException, SAXException {
        if (in == null) throw new IOException("no stream");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EmptyEntityHandler());
            return builder.parse(new NonClosingStream(in)).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    /** As parse. */
    public static Element readElement(InputStream in) throws IOException, SAXException {
        return parse(in);
    }

    /** The child elements, in document order. */
    public static List<Element> childElements(Element parent) {
        List<Element> list = new ArrayList<Element>();
        if (parent == null) return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    public static Element firstChildElement(Element parent) {
        List<Element> list = childElements(parent);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first child with one of the names, or null. */
    public static Element findChild(Element parent, String... names) {
        for (Element e : childElements(parent)) {
            for (String name : names) {
                if (name.equals(e.getTagName())) return e;
            }
        }
        return null;
    }

    /** The children with one of the names, in document order. */
    public static List<Element> findChildren(Element parent, String... names) {
        List<Element> list = new ArrayList<Element>();
        for (Element e : childElements(parent)) {
            for (String name : names) {
                if (name.equals(e.getTagName())) {
                    list.add(e);
                    break;
                }
            }
        }
        return list;
    }

    /** An attribute's value, or null when the element or the attribute is missing. */
    public static String getAttribute(Element e, String name) {
        if (e == null || !e.hasAttribute(name)) return null;
        return e.getAttribute(name);
    }

    /** An integer attribute, or 0 when missing or not a number. */
    public static int getIntAttribute(Element e, String name) {
        return getIntAttributeOrDefault(e, name, 0);
    }

    public static int getIntAttributeOrDefault(Element e, String name, int def) {
        String v = getAttribute(e, name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException ex) {
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException ex2) {
                return def;
            }
        }
    }

    public static float getFloatAttribute(Element e, String name) {
        return getFloatAttribute(e, name, 0f);
    }

    public static float getFloatAttribute(Element e, String name, float def) {
        String v = getAttribute(e, name);
        if (v == null) return def;
        try {
            return Float.parseFloat(v.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static boolean getBooleanAttribute(Element e, String name) {
        return getBooleanAttribute(e, name, false);
    }

    public static boolean getBooleanAttribute(Element e, String name, boolean def) {
        String v = getAttribute(e, name);
        return v == null ? def : parseBoolean(v);
    }

    /** XML Schema booleans: "1" and "true" (also "on", as ODF writes). */
    public static boolean parseBoolean(String v) {
        return v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()) || "on".equalsIgnoreCase(v.trim()));
    }

    /** The name without its prefix. */
    public static String localName(String qualifiedName) {
        int colon = qualifiedName == null ? -1 : qualifiedName.indexOf(':');
        return colon < 0 ? qualifiedName : qualifiedName.substring(colon + 1);
    }

    /** Keeps the parser from closing a stream that the caller still reads (zip entries). */
    private static final class NonClosingStream extends java.io.FilterInputStream {
        NonClosingStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
