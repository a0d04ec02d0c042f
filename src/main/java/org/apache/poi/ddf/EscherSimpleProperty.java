package org.apache.poi.ddf;

/**
 * A property with a 32-bit value.
 */
public class EscherSimpleProperty extends EscherProperty {
    protected int value;

    public EscherSimpleProperty(short id, int value) {
        super(id);
        this.value = value;
    }

    /** The value. */
    public final int b() {
        return value;
    }

    @Override
    int g() {
        return value;
    }
}
