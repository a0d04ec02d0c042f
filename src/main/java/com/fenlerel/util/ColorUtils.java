package com.fenlerel.util;

/**
 * Colour conversions.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** An opaque colour from a BIFF colour, whose bytes are red, green, blue (low to high). */
    public static int fromBiffColor(int biff) {
        return 0xFF000000 | (biff & 0xFF) << 16 | (biff & 0xFF00) | (biff >> 16 & 0xFF);
    }
}
