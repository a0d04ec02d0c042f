package org.apache.poi.hssf.record.a;

/**
 * The fill part of a conditional format: pattern and its two colour indexes.
 */
public final class PatternFormatting {
    private final int pattern;
    private final int colors;

    public PatternFormatting(int pattern, int colors) {
        this.pattern = pattern;
        this.colors = colors;
    }

    /** The pattern (1 solid). */
    public int a() {
        return (pattern >> 10) & 0x3F;
    }

    /** The background colour index. */
    public short b() {
        return (short) ((colors >> 7) & 0x7F);
    }

    /** The foreground colour index. */
    public short c() {
        return (short) (colors & 0x7F);
    }
}
