package com.dalnevia.office.word.documentModel.properties;

import java.io.Serializable;
import java.util.TreeMap;

/** The properties of a document element (a span, a paragraph, a graphic), by number. */
public class ElementProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TreeMap<Integer, Property> properties = new TreeMap<>();

    public void setProperty(int key, Property value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    /** The property of the number, or null. */
    public Property getProperty(int key) {
        return properties.get(key);
    }

    /** A truth value (false when it is not set). */
    public boolean getBoolean(int key) {
        Property p = properties.get(key);
        return p instanceof BooleanProperty && ((BooleanProperty) p)._value;
    }

    /** A whole number, or the default when it is not set. */
    public int getInt(int key, int defaultValue) {
        Property p = properties.get(key);
        return p instanceof IntProperty ? ((IntProperty) p)._value : defaultValue;
    }

    /** A text, or the default when it is not set. */
    public String getString(int key, String defaultValue) {
        Property p = properties.get(key);
        return p instanceof StringProperty ? ((StringProperty) p)._value : defaultValue;
    }
}
