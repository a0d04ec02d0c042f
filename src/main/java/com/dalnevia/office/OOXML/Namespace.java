/*
 * A fixed set of namespace constants, each pairing a URI with a negative id. The constructor is
 * private, so these are the only instances, and callers such as NamespaceResolver compare them
 * with ==. forUri maps a URI read from a document back to its constant by scanning ALL.
 */
package com.dalnevia.office.OOXML;

/**
 * An XML namespace of the office formats, with the id the style tables key their names by.
 */
public final class Namespace {
    public static final Namespace OFFICE = new Namespace(-100, "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
    public static final Namespace STYLE = new Namespace(-200, "urn:oasis:names:tc:opendocument:xmlns:style:1.0");
    public static final Namespace DRAW = new Namespace(-300, "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0");
    public static final Namespace SVG = new Namespace(-400, "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0");
    public static final Namespace FO = new Namespace(-500, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0");
    public static final Namespace TEXT = new Namespace(-600, "urn:oasis:names:tc:opendocument:xmlns:text:1.0");
    public static final Namespace PRESENTATION = new Namespace(-700, "urn:oasis:names:tc:opendocument:xmlns:presentation:1.0");
    public static final Namespace SMIL = new Namespace(-900, "urn:oasis:names:tc:opendocument:xmlns:smil-compatible:1.0");
    public static final Namespace CHART = new Namespace(-1000, "urn:oasis:names:tc:opendocument:xmlns:chart:1.0");
    public static final Namespace DR3D = new Namespace(-1100, "urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0");
    public static final Namespace XLINK = new Namespace(-1200, "http://www.w3.org/1999/xlink");
    /**
     * NamespaceResolver also returns XML directly for the reserved xml prefix, with no declaration
     * needed.
     */
    public static final Namespace XML = new Namespace(-1300, "http://www.w3.org/XML/1998/namespace");
    public static final Namespace TABLE = new Namespace(-1500, "urn:oasis:names:tc:opendocument:xmlns:table:1.0");
    public static final Namespace MANIFEST = new Namespace(-1700, "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
    /**
     * forUri only searches this array, so a new constant must be added here too, or its URI
     * resolves to null.
     */
    static final Namespace[] ALL = {OFFICE, STYLE, DRAW, SVG, FO, TEXT, PRESENTATION, SMIL, CHART, DR3D, XLINK, XML,
            TABLE, MANIFEST};

    private final int id;
    private final String uri;

    private Namespace(int id, String uri) {
        this.id = id;
        this.uri = uri;
    }

    public int getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    /** The known namespace of a URI, or null. */
    public static Namespace forUri(String uri) {
        for (Namespace n : ALL) {
            // This is an exact string match, so a URI that differs in case or by a trailing slash
            // is not found; a null uri matches nothing and gives null.
            if (n.uri.equals(uri)) return n;
        }
        return null;
    }
}
