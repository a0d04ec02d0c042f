package com.dalnevia.office.OOXML.writers;

/** A namespace the writers know: its URI and the prefix its elements get. */
public class XMLNamespace {
    public final String _uri;
    public final byte[] _nsShortcut;

    public XMLNamespace(String uri, String shortcut) {
        _uri = uri;
        _nsShortcut = shortcut.getBytes();
    }

    public static final XMLNamespace PRESENTATION =
            new XMLNamespace("http://schemas.openxmlformats.org/presentationml/2006/main", "p");
    public static final XMLNamespace DRAWING =
            new XMLNamespace("http://schemas.openxmlformats.org/drawingml/2006/main", "a");
    public static final XMLNamespace RELATIONSHIPS =
            new XMLNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");

    static final XMLNamespace[] KNOWN = { PRESENTATION, DRAWING, RELATIONSHIPS };

    /** The known namespace with the URI, or null. */
    public static XMLNamespace forUri(String uri) {
        for (XMLNamespace ns : KNOWN)
            if (ns._uri.equals(uri)) return ns;
        return null;
    }

    /** The known namespace with the prefix, or null. */
    public static XMLNamespace forShortcut(String shortcut) {
        for (XMLNamespace ns : KNOWN)
            if (new String(ns._nsShortcut).equals(shortcut)) return ns;
        return null;
    }
}
