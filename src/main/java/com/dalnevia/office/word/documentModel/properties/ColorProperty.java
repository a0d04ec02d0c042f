package com.dalnevia.office.word.documentModel.properties;

/** A colour (ARGB), or the automatic colour. */
public final class ColorProperty extends Property
{
    private static final long serialVersionUID = 1L;
    public final int _color;
    public final boolean _autocolor;

    public ColorProperty(int color)
    {
        this(color, false);
    }

    public ColorProperty(int color, boolean autocolor)
    {
        _color = color;
        _autocolor = autocolor;
    }
}
