package com.fenlerel.drawml.theme;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Reads a DrawingML colour map (p:clrMap): which theme colour each of bg1, tx1, bg2, tx2,
 * accent1..6, hlink and folHlink is.
 */
public final class ColorMapParser {
    private ColorMapParser() {
    }

    public static Map<String, String> parse(Element clrMap) {
        Map<String, String> map = new HashMap<String, String>();
        if (clrMap == null) return map;
        NamedNodeMap attributes = clrMap.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (!a.getName().startsWith("xmlns")) map.put(a.getName(), a.getValue());
        }
        return map;
    }
}
