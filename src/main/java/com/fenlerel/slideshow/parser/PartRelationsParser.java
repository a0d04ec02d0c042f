package com.fenlerel.slideshow.parser;

import com.fenlerel.drawml.opc.Relationship;
import com.fenlerel.drawml.parse.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a relationships part of a package: the type of each target it names. A part that is no
 * relationships part names none.
 */
public final class PartRelationsParser extends PartLoader {
    public PartRelationsParser(SlideShowParser parser, ZipFile zipFile, String path) {
        super(parser, zipFile, path);
    }

    /** Target to relationship type. */
    public Map<String, String> parseRelations() throws IOException, SAXException {
        Map<String, String> map = new HashMap<String, String>();
        if (path == null || !path.endsWith(".rels")) return map;
        Element root;
        try (InputStream in = openStream()) {
            root = XmlHelper.parse(in);
        }
        for (Element r : XmlHelper.findChildren(root, "Relationship")) {
            Relationship rel = new Relationship();
            rel.target = XmlHelper.getAttribute(r, "Target");
            rel.type = XmlHelper.getAttribute(r, "Type");
            if (rel.target != null && rel.type != null) map.put(rel.target, rel.type);
        }
        return map;
    }
}
