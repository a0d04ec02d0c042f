package com.dalnevia.office.OOXML;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Resolves the prefix of a qualified name to its namespace, from the xmlns declarations read.
 */
public class NamespaceResolver {
    private final Map<String, Namespace> prefixes = new HashMap<String, Namespace>();

    /** Takes the xmlns:prefix declarations among an element's attributes. */
    public final void addDeclarations(Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            String q = attributes.getQName(i);
            if (q.startsWith("xmlns:")) {
                Namespace n = Namespace.forUri(attributes.getValue(i));
                if (n != null) prefixes.put(q.substring(6), n);
            }
        }
    }

    /** The namespace of a qualified name's prefix, or null. */
    public final Namespace getNamespace(String qName) {
        int colon = qName.indexOf(':');
        if (colon < 0) return null;
        String prefix = qName.substring(0, colon);
        return "xml".equals(prefix) ? Namespace.XML : prefixes.get(prefix);
    }

    /** Whether a qualified name is the given local name in the namespace. */
    public final boolean is(String qName, Namespace namespace, String localName) {
        return getNamespace(qName) == namespace && localName.equals(TextStyleUtil.getLocalName(qName));
    }
}
