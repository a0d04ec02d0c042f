package org.apache.poi.ddf;

import org.apache.poi.util.LittleEndian;

/**
 * An array property: a count of elements, their size, then the elements (vertices, segment
 * info, gradient stops).
 */
public class EscherArrayProperty extends EscherComplexProperty {
    public EscherArrayProperty(short id, byte[] data) {
        super(id, data);
    }

    /** The number of elements. */
    public final int a() {
        return c.length >= 2 ? LittleEndian.b(c, 0) : 0;
    }

    /** The stored element size (negative: a quarter of its absolute value, in bytes). */
    public final short b() {
        return c.length >= 6 ? LittleEndian.a(c, 4) : 0;
    }

    /** The element size in bytes of a stored element size. */
    public static int getActualSizeOfElements(int storedSize) {
        return storedSize < 0 ? (-storedSize) >> 2 : storedSize;
    }

    /** The bytes of an element. */
    public final byte[] d(int index) {
        int size = getActualSizeOfElements(b());
        byte[] e = new byte[size];
        int from = 6 + index * size;
        if (from >= 0 && from + size <= c.length) System.arraycopy(c, from, e, 0, size);
        return e;
    }

    /** An array property of elements of one size. */
    public static EscherArrayProperty a(short id, byte[][] elements, int size) {
        byte[] data = new byte[6 + elements.length * size];
        LittleEndian.b(data, 0, elements.length);
        LittleEndian.b(data, 2, elements.length);
        LittleEndian.a(data, 4, (short) size);
        for (int i = 0; i < elements.length; i++) System.arraycopy(elements[i], 0, data, 6 + i * size, size);
        return new EscherArrayProperty(id, data);
    }
}
