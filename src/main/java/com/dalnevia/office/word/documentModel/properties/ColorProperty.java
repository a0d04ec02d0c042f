package com.dalnevia.office.word.documentModel.properties;

/** A colour property: an ARGB colour, or the automatic colour (_autocolor). */
public final class ColorProperty extends Property {
    private static final long serialVersionUID = 1L;

    public final int _color;
    public final boolean _autocolor;

    public ColorProperty(int color) {
        this(color, false);
    }

    public ColorProperty(int color, boolean automatic) {
        _color = color;
        _autocolor = automatic;
    }
}
