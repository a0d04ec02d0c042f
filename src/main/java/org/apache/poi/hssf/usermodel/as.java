package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.ExtendedFormatRecord;

/**
 * Reads the parts of a cell style: number format, font, alignment, wrapping, borders and fill.
 */
public final class as {

    private as() {
    }

    /** The number format's index. */
    public static short a(n style) {
        return style.c();
    }

    /** The style's font. */
    public static HSSFFont a(n style, HSSFWorkbook workbook) {
        return style.a(workbook);
    }

    /** The number format's text (General when the style has none). */
    public static String b(n style) {
        String format = HSSFDataFormat.a(style.c(), style.workbook);
        return format != null ? format : "General";
    }

    /** The font index. */
    public static short c(n style) {
        return style.d();
    }

    /** The horizontal alignment. */
    public static short f(n style) {
        return style.k();
    }

    /** The horizontal alignment of a format record. */
    public static short f(ExtendedFormatRecord record) {
        return (short) (record.field_4_alignment_options & 7);
    }

    /** Whether the text wraps. */
    public static boolean g(n style) {
        return style.l();
    }

    /** Whether the text of a format record wraps. */
    public static boolean g(ExtendedFormatRecord record) {
        return (record.field_4_alignment_options & 8) != 0;
    }

    /** The border styles: left, right, top, bottom. */
    public static short k(n style) {
        return style.v();
    }

    public static short l(n style) {
        return style.w();
    }

    public static short m(n style) {
        return style.x();
    }

    public static short n(n style) {
        return style.y();
    }

    /** The border colour indexes: left, right, top, bottom. */
    public static short o(n style) {
        return style.z();
    }

    public static short p(n style) {
        return style.A();
    }

    public static short q(n style) {
        return style.C();
    }

    public static short r(n style) {
        return style.D();
    }

    /** The diagonal border style. */
    public static short s(n style) {
        return style.F();
    }

    /** The diagonal border colour index. */
    public static short t(n style) {
        return style.H();
    }

    /** Which diagonals show: bit 1 down, bit 2 up. */
    public static short u(n style) {
        return style.E();
    }

    /** The fill pattern (0 none). */
    public static short v(n style) {
        return style.s();
    }

    /** The fill's background colour index. */
    public static short w(n style) {
        return style.u();
    }

    /** The fill colour as ARGB (the pattern colour of a solid fill). */
    public static int x(n style) {
        return style.color(style.t(), false);
    }
}
