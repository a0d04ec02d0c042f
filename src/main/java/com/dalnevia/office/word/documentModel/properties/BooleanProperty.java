package com.dalnevia.office.word.documentModel.properties;

/** A property that is on or off. */
public final class BooleanProperty extends Property
{
    private static final long serialVersionUID = 1L;
    public static final BooleanProperty TRUE = new BooleanProperty(true);
    public static final BooleanProperty FALSE = new BooleanProperty(false);

    public final boolean _value;

    private BooleanProperty(boolean value)
    {
        _value = value;
    }

    public static BooleanProperty valueOf(boolean value)
    {
        return value ? TRUE : FALSE;
    }
}
