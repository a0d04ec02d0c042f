package org.apache.poi.ddf;

/**
 * A property of a shape's options: its number (e()) and the id flags (0x4000 picture reference,
 * 0x8000 complex).
 */
public abstract class EscherProperty {
    protected final short id;

    protected EscherProperty(short id) {
        this.id = id;
    }

    /** The property number. */
    public final short e() {
        return (short) (id & 0x3FFF);
    }

    /** The id with its flags. */
    public final short f() {
        return id;
    }

    /** The 32-bit value of the property's header (for complex ones, the data length). */
    abstract int g();

    /** The complex data written after all headers, or none. */
    byte[] h() {
        return new byte[0];
    }
}
