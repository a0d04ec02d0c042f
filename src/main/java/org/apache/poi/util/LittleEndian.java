package org.apache.poi.util;

/**
 * Reads and writes little-endian numbers in byte arrays, as the binary office formats store them.
 */
public final class LittleEndian {

    private LittleEndian() {
    }

    /** The signed 16-bit value at offset. */
    public static short a(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }

    /** The unsigned 16-bit value at offset. */
    public static int b(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /** The signed 32-bit value at offset. */
    public static int c(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /** The unsigned 32-bit value at offset. */
    public static long d(byte[] data, int offset) {
        return c(data, offset) & 0xFFFFFFFFL;
    }

    /** The unsigned value of size bytes (at most 8) at offset. */
    public static long d(byte[] data, int offset, int size) {
        long result = 0;
        for (int i = size - 1; i >= 0; i--) {
            result = (result << 8) | (data[offset + i] & 0xFF);
        }
        return result;
    }

    /** The 32-bit float at offset. */
    public static float e(byte[] data, int offset) {
        return Float.intBitsToFloat(c(data, offset));
    }

    /** The 64-bit double at offset. */
    public static double f(byte[] data, int offset) {
        return Double.longBitsToDouble(g(data, offset));
    }

    /** The signed 64-bit value at offset. */
    public static long g(byte[] data, int offset) {
        return d(data, offset, 8);
    }

    /** Puts a 16-bit value at offset. */
    public static void a(byte[] data, int offset, short value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    /** Puts one byte at offset. */
    public static void a(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    /** Puts an unsigned 16-bit value at offset. */
    public static void b(byte[] data, int offset, int value) {
        a(data, offset, (short) value);
    }

    /** Puts a 32-bit value at offset. */
    public static void c(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }

    /** Puts a 32-bit float at offset. */
    public static void a(byte[] data, int offset, float value) {
        c(data, offset, Float.floatToIntBits(value));
    }

    /** Puts a 64-bit value at offset. */
    public static void a(byte[] data, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            data[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    /** Puts a 64-bit double at offset. */
    public static void a(byte[] data, int offset, double value) {
        a(data, offset, Double.doubleToRawLongBits(value));
    }
}
