package com.fenlerel.g;

/**
 * Fixed-point numbers of font tables.
 */
public final class FixedPointUtil {
    private FixedPointUtil() {
    }

    /** The value of a 16.16 fixed-point number. */
    public static float toFloat(int fixed) {
        return fixed / 65536f;
    }
}
