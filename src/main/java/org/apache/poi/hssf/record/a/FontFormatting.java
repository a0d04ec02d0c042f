package org.apache.poi.hssf.record.a;

import org.apache.poi.util.BitField;
import org.apache.poi.util.LittleEndian;

/**
 * The font part of a conditional format (118 bytes): height at 64, options at 68, weight at 72,
 * underline at 76, colour index at 80, "not modified" flags at 88 and 96, weight "not modified" at 100.
 */
public final class FontFormatting {
    public static final int SIZE = 118;
    /** Italic (in the options). */
    public static final BitField b = new BitField(0x02);
    /** Strikeout (in the options). */
    public static final BitField c_3 = new BitField(0x80);
    /** Italic is set (the "not modified" flag is clear). */
    public static final BitField d = new BitField(0x02);
    /** Strikeout is set (the "not modified" flag is clear). */
    public static final BitField e = new BitField(0x80);
    private final byte[] data;

    public FontFormatting(byte[] data) {
        this.data = data;
    }

    /** The 16-bit value at offset. */
    public short a(int offset) {
        return LittleEndian.a(data, offset);
    }

    /** The 32-bit value at offset. */
    public int b(int offset) {
        return LittleEndian.c(data, offset);
    }

    /** Whether the option is on. */
    public boolean a(BitField option) {
        return option.isSet(b(68));
    }

    /** Whether the option is set by the format. */
    public boolean b(BitField option) {
        return !option.isSet(b(88));
    }

    /** Whether the underline is set by the format. */
    public boolean a() {
        return b(96) == 0;
    }
}
