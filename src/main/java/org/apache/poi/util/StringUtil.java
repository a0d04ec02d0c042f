package org.apache.poi.util;

import java.nio.charset.StandardCharsets;

/**
 * Text as the binary office formats store it: UTF-16LE, or "compressed" with one byte a character.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** The text of UTF-16LE bytes, up to the first zero character. */
    public static String getFromUnicodeLE(byte[] data) {
        if (data == null)
            return null;
        String text = new String(data, 0, data.length & ~1, StandardCharsets.UTF_16LE);
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }
}
