package org.apache.poi.ddf;

/**
 * A property of flags: a group of booleans, each with a bit saying it is set (upper 16 bits) and
 * its value (lower 16 bits).
 */
public class EscherBoolProperty extends EscherSimpleProperty {
    public EscherBoolProperty(short id, int value) {
        super(id, value);
    }

    /** Whether any flag is on. */
    public final boolean a() {
        return (value & 0xFFFF) != 0;
    }
}
