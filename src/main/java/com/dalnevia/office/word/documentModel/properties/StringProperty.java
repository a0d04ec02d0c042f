package com.dalnevia.office.word.documentModel.properties;

/** A text property (a font's name, a bullet's text). */
public final class StringProperty extends Property {
    private static final long serialVersionUID = 1L;

    public final String _value;

    public StringProperty(String value) {
        _value = value;
    }
}
