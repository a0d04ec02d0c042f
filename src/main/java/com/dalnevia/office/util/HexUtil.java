package com.dalnevia.office.util;

/**
 * Hexadecimal numbers as files write them.
 */
public final class HexUtil {
    private HexUtil() {
    }

    /** The value of a hexadecimal string ("FF8000"); 0 for null or a malformed one. */
    public static int parseHex(String hex) {
        if (hex == null) return 0;
        try {
            return (int) Long.parseLong(hex.trim(), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
