package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.ExtendedFormatRecord;

/**
 * Reads the parts of a cell style: number format, font, alignment, wrapping, borders and fill.
 */
public final class StyleReader {

    private StyleReader() {
    }

    /** The number format's index. */
    public static short a(HSSFCellStyle style) {
        return style.c();
    }

    /** The style's font. */
    public static HSSFFont a(HSSFCellStyle style, HSSFWorkbook workbook) {
        return style.a(workbook);
    }

    /** The number format's text (General when the style has none). */
    public static String b(HSSFCellStyle style) {
        String format = HSSFDataFormat.a(style.c(), style.workbook);
        return format != null ? format : "General";
    }

    /** The font index. */
    public static short c(HSSFCellStyle style) {
        return style.d();
    }

    /** The horizontal alignment. */
    public static short f(HSSFCellStyle style) {
        return style.k();
    }

    /** The horizontal alignment of a format record. */
    public static short f(ExtendedFormatRecord record) {
        return (short) (record.field_4_alignment_options & 7);
    }

    /** Whether the text wraps. */
    public static boolean g(HSSFCellStyle style) {
        return style.l();
    }

    /** Whether the text of a format record wraps. */
    public static boolean g(ExtendedFormatRecord record) {
        return (record.field_4_alignment_options & 8) != 0;
    }

    /** The border styles: left, right, top, bottom. */
    public static short k(HSSFCellStyle style) {
        return style.v();
    }

    public static short l(HSSFCellStyle style) {
        return style.w();
    }

    public static short m(HSSFCellStyle style) {
        return style.x();
    }

    public static short n(HSSFCellStyle style) {
        return style.y();
    }

    /** The border colour indexes: left, right, top, bottom. */
    public static short o(HSSFCellStyle style) {
        return style.z();
    }

    public static short p(HSSFCellStyle style) {
        return style.A();
    }

    public static short q(HSSFCellStyle style) {
        return style.C();
    }

    public static short r(HSSFCellStyle style) {
        return style.D();
    }

    /** The diagonal border style. */
    public static short s(HSSFCellStyle style) {
        return style.F();
    }

    /** The diagonal border colour index. */
    public static short t(HSSFCellStyle style) {
        return style.H();
    }

    /** Which diagonals show: bit 1 down, bit 2 up. */
    public static short u(HSSFCellStyle style) {
        return style.E();
    }

    /** The fill pattern (0 none). */
    public static short v(HSSFCellStyle style) {
        return style.s();
    }

    /** The fill's background colour index. */
    public static short w(HSSFCellStyle style) {
        return style.u();
    }

    /** The fill colour as ARGB (the pattern colour of a solid fill). */
    public static int x(HSSFCellStyle style) {
        return style.color(style.t(), false);
    }
}
