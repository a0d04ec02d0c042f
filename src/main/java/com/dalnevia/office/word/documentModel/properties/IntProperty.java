package com.dalnevia.office.word.documentModel.properties;

/** A whole-number property. */
public final class IntProperty extends Property
{
    private static final long serialVersionUID = 1L;
    public final int _value;

    public IntProperty(int value)
    {
        _value = value;
    }

    public static IntProperty valueOf(int value)
    {
        return new IntProperty(value);
    }
}
