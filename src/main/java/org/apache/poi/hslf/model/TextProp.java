package org.apache.poi.hslf.model;

/**
 * One text property: its id (paragraph ids and character ids are listed in y) and its value, an
 * Integer, Boolean, Character, String (font name) or PPColor.
 */
public class TextProp {
    public int _propID;
    public Object _value;

    public TextProp(int propID, Object value) {
        _propID = propID;
        _value = value;
    }

    public TextProp(TextProp other) {
        this(other._propID, other._value);
    }

    @Override
    public String toString() {
        return _propID + "=" + _value;
    }
}
