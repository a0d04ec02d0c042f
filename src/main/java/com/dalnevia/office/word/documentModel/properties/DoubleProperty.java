package com.dalnevia.office.word.documentModel.properties;

/** A property value with a fraction (an angle, an opacity). */
public final class DoubleProperty extends Property {
    private static final long serialVersionUID = 1L;

    public static final DoubleProperty ZERO = new DoubleProperty(0);

    public final double _value;

    private DoubleProperty(double value) {
        _value = value;
    }

    public static DoubleProperty valueOf(double value) {
        return value == 0 ? ZERO : new DoubleProperty(value);
    }
}
