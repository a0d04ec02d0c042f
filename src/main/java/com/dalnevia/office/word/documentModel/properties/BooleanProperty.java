/*
 * Truth-value properties exist only as the two shared constants, and they stay unique even after
 * deserialization.
 */
package com.dalnevia.office.word.documentModel.properties;

/** A truth-value property: TRUE or FALSE. */
public final class BooleanProperty extends Property {
    private static final long serialVersionUID = 1L;

    public static final BooleanProperty TRUE = new BooleanProperty(true);
    public static final BooleanProperty FALSE = new BooleanProperty(false);

    public final boolean _value;

    private BooleanProperty(boolean value) {
        _value = value;
    }

    /**
     * Deserialization builds a new instance, and swapping it for the matching constant keeps TRUE
     * and FALSE the only two.
     */
    private Object readResolve() {
        return _value ? TRUE : FALSE;
    }
}
