package com.dalnevia.office.word.documentModel.properties;

/** A number property. */
public final class DoubleProperty extends Property
{
    private static final long serialVersionUID = 1L;
    public static final DoubleProperty ZERO = new DoubleProperty(0);
    public final double _value;

    public DoubleProperty(double value)
    {
        _value = value;
    }

    public static DoubleProperty valueOf(double value)
    {
        return new DoubleProperty(value);
    }
}
