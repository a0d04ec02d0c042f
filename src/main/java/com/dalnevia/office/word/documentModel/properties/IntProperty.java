package com.dalnevia.office.word.documentModel.properties;

/** A whole-number property value. */
public final class IntProperty extends Property {
    private static final long serialVersionUID = 1L;
    private static final IntProperty[] SMALL = new IntProperty[256];

    public final int _value;

    private IntProperty(int value) {
        _value = value;
    }

    /** The property of the value (small values are shared). */
    public static IntProperty valueOf(int value) {
        if (value >= 0 && value < SMALL.length) {
            if (SMALL[value] == null)
                SMALL[value] = new IntProperty(value);
            return SMALL[value];
        }
        return new IntProperty(value);
    }
}
