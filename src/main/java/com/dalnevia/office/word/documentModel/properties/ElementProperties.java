package com.dalnevia.office.word.documentModel.properties;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/** The properties of an element of a document by their numbers. */
public class ElementProperties implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final Map<Integer, Property> properties = new TreeMap<Integer, Property>();

    public void setProperty(int id, Property value)
    {
        if (value == null)
            properties.remove(id);
        else
            properties.put(id, value);
    }

    public Property getProperty(int id)
    {
        return properties.get(id);
    }

    public int getIntProperty(int id, int def)
    {
        Property p = properties.get(id);
        return p instanceof IntProperty ? ((IntProperty) p)._value : def;
    }

    public String getStringProperty(int id, String def)
    {
        Property p = properties.get(id);
        return p instanceof StringProperty ? ((StringProperty) p)._value : def;
    }

    public boolean getBooleanProperty(int id)
    {
        Property p = properties.get(id);
        return p instanceof BooleanProperty && ((BooleanProperty) p)._value;
    }

    /** Puts every property of this set into another. */
    public void copyTo(ElementProperties other)
    {
        if (other != null)
            other.properties.putAll(properties);
    }
}
