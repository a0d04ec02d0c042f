package com.dalnevia.office.odf.styles;

import java.util.HashMap;
import java.util.Map;

/**
 * A style of an OpenDocument file: its name, family, parent, number style, and its properties by
 * attribute name (font-size, background-color, border-left, column-width, ...). Properties that the
 * style does not set come from its parent.
 */
public class Style {
    public final String name;
    public final String family;
    public Style parent;
    /** The name of the number style (data style), or null. */
    public String dataStyleName;
    /** For a number style: the format it shows numbers with (spreadsheet format code). */
    public String format;
    private final Map<String, String> properties = new HashMap<>();

    public Style(String name, String family) {
        this.name = name;
        this.family = family;
    }

    /** Sets a property. */
    public void set(String attribute, String value) {
        properties.put(attribute, value);
    }

    /** The property, from this style or its parents; null when none sets it. */
    public String get(String attribute) {
        for (Style s = this; s != null; s = s.parent) {
            String v = s.properties.get(attribute);
            if (v != null)
                return v;
        }
        return null;
    }

    /** The number style's name, from this style or its parents. */
    public String dataStyle() {
        for (Style s = this; s != null; s = s.parent)
            if (s.dataStyleName != null)
                return s.dataStyleName;
        return null;
    }
}
