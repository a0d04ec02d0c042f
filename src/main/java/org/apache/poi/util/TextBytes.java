package org.apache.poi.util;

/**
 * Text conversions of the binary formats: UTF-16LE bytes to text, and text to compressed (one byte a
 * character, ISO-8859-1) or UTF-16LE bytes.
 */
public final class TextBytes {

    private TextBytes() {
    }

    /** The text of UTF-16LE bytes. */
    public static String getFromUnicodeLE(byte[] data) {
        return StringUtil.getFromUnicodeLE(data);
    }

    /** Puts the text at offset, one byte a character. */
    public static void putCompressedUnicode(String text, byte[] out, int offset) {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, out, offset, bytes.length);
    }

    /** Puts the text at offset as UTF-16LE. */
    public static void putUnicodeLE(String text, byte[] out, int offset) {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        System.arraycopy(bytes, 0, out, offset, bytes.length);
    }
}
