package com.dalnevia.office.word.documentModel.properties;

/** A line's dashes: one of the predefined styles (0 solid, 1 dash, 2 dot...). */
public final class DashStyleProperty extends Property
{
    private static final long serialVersionUID = 1L;
    public final Integer _predefinedStyle;

    public DashStyleProperty(int predefinedStyle)
    {
        _predefinedStyle = predefinedStyle;
    }
}
