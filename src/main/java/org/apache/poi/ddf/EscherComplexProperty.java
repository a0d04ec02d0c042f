package org.apache.poi.ddf;

/**
 * A property whose value is data after the headers (names, vertices, gradient stops).
 */
public class EscherComplexProperty extends EscherProperty {
    /** The complex data. */
    public byte[] c;

    public EscherComplexProperty(short id, byte[] data) {
        super((short) (id | 0x8000));
        c = data;
    }

    @Override
    int g() {
        return c.length;
    }

    @Override
    byte[] h() {
        return c;
    }
}
