/*
 * Holds two packed ints and slices them into fields: a to d take successive 4-bit groups of
 * styles, e and f the two 7-bit groups above them, and g and h the two low 7-bit groups of colors.
 */
package org.apache.poi.hssf.record.a;

/**
 * The border part of a conditional format: line styles and colour indexes of the four sides.
 */
public final class BorderFormatting {
    private final int styles;
    private final int colors;

    public BorderFormatting(int styles, int colors) {
        this.styles = styles;
        this.colors = colors;
    }

    public int a() {
        return styles & 0xF;
    }

    public int b() {
        return (styles >> 4) & 0xF;
    }

    public int c() {
        return (styles >> 8) & 0xF;
    }

    public int d() {
        return (styles >> 12) & 0xF;
    }

    public short e() {
        // Bit 23 belongs to f, so styles 0x00850000 gives e = 5 and f = 1.
        return (short) ((styles >> 16) & 0x7F);
    }

    public short f() {
        return (short) ((styles >> 23) & 0x7F);
    }

    public short g() {
        return (short) (colors & 0x7F);
    }

    public short h() {
        return (short) ((colors >> 7) & 0x7F);
    }
}
