package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;

/**
 * A cell style: a cell format (XF record) of the workbook and its index, or a style being put together
 * (index -1) that the workbook registers when it is applied. Which parts of the style an edit changes is
 * told by its flags: number format, font, alignment, borders, fill and protection.
 */
public class HSSFCellStyle {
    /** The change flags. */
    public static final int FORMAT = 1, FONT = 2, ALIGNMENT = 4, BORDER = 8, FILL = 16, PROTECTION = 32;
    /** The horizontal alignments. */
    public static final short ALIGN_GENERAL = 0, ALIGN_LEFT = 1, ALIGN_CENTER = 2, ALIGN_RIGHT = 3, ALIGN_FILL = 4,
            ALIGN_JUSTIFY = 5, ALIGN_CENTER_SELECTION = 6;

    protected HSSFWorkbook workbook;
    protected short index;
    protected ExtendedFormatRecord record;
    /** The font set on a style being put together, until the workbook registers it. */
    protected HSSFFont font;
    protected int flags = FORMAT | FONT | ALIGNMENT | BORDER | FILL | PROTECTION;

    public HSSFCellStyle(HSSFWorkbook workbook, short index, ExtendedFormatRecord record) {
        this.workbook = workbook;
        this.index = index;
        this.record = record;
    }

    /** A new style of the workbook's default look, not registered yet. */
    public HSSFCellStyle(HSSFWorkbook workbook) {
        this(workbook, (short) -1, defaultRecord(workbook));
    }

    /** A copy of the style, not registered. */
    public HSSFCellStyle(HSSFCellStyle other) {
        this(other.workbook, (short) -1, other.record.copy());
        this.font = other.font;
        this.flags = other.flags;
    }

    private static ExtendedFormatRecord defaultRecord(HSSFWorkbook workbook) {
        if (workbook != null && workbook.j.formats.size() > org.apache.poi.hssf.a.InternalWorkbook.g())
            return workbook.j.formats.get(org.apache.poi.hssf.a.InternalWorkbook.g()).copy();
        return new ExtendedFormatRecord();
    }

    /** The style's index (negative while it is not registered). */
    public short a() {
        return index;
    }

    /** The style's format record. */
    public ExtendedFormatRecord G() {
        return record;
    }

    /** The kind of style: 1 a plain style; subclasses that change themselves in place answer 2. */
    public int M() {
        return 1;
    }

    /** Makes the style a copy of its own, so that changes no longer touch the workbook's format. */
    public void V() {
        if (index >= 0) {
            record = record.copy();
            index = -1;
        }
    }

    /** Takes over the look and the flags of the other style. */
    public void a(HSSFCellStyle other) {
        if (other == null)
            return;
        if (index >= 0)
            V();
        record.copyFrom(other.record);
        font = other.font;
        flags = other.flags;
        if (workbook == null)
            workbook = other.workbook;
    }

    private void flag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public boolean used(int flag) {
        return (flags & flag) != 0;
    }

    /** Sets whether the number format is changed. */
    public void a(boolean on) {
        flag(FORMAT, on);
    }

    /** Sets whether the font is changed. */
    public void b(boolean on) {
        flag(FONT, on);
    }

    /** Sets whether the protection is changed. */
    public void e(boolean on) {
        flag(PROTECTION, on);
    }

    /** Sets whether the alignment is changed. */
    public void g(boolean on) {
        flag(ALIGNMENT, on);
    }

    /** Sets whether the borders are changed. */
    public void h(boolean on) {
        flag(BORDER, on);
    }

    /** Sets whether the fill is changed. */
    public void i(boolean on) {
        flag(FILL, on);
    }

    /** Whether the font is changed. */
    public boolean g() {
        return used(FONT);
    }

    /** Whether the number format is changed. */
    public boolean e() {
        return used(FORMAT);
    }

    /** Whether the borders are changed. */
    public boolean B() {
        return used(BORDER);
    }

    /** The number format's index. */
    public short c() {
        return record.field_2_format_index;
    }

    /** Sets the number format's index. */
    public void a(short format) {
        record.field_2_format_index = format;
    }

    /** The font index. */
    public short d() {
        return record.field_1_font_index;
    }

    /** The style's font. */
    public HSSFFont a(HSSFWorkbook book) {
        if (font != null)
            return font;
        HSSFWorkbook owner = book != null ? book : workbook;
        if (owner == null)
            return new HSSFFont(new FontRecord(), (short) 0);
        return owner.a(record.field_1_font_index);
    }

    /** Sets the font. */
    public void a(HSSFFont newFont) {
        if (newFont == null)
            return;
        if (newFont.b >= 0) {
            record.field_1_font_index = newFont.b;
            font = null;
        } else {
            font = newFont;
        }
    }

    /** The horizontal alignment (0 general, 1 left, 2 centre, 3 right, 4 fill, 5 justify, 6 centre across, 7 distributed). */
    public short k() {
        return (short) (record.field_4_alignment_options & 7);
    }

    /** Sets the horizontal alignment. */
    public void b(short align) {
        record.field_4_alignment_options = (short) ((record.field_4_alignment_options & ~7) | (align & 7));
    }

    /** The vertical alignment (0 top, 1 centre, 2 bottom, 3 justify). */
    public short m() {
        return (short) ((record.field_4_alignment_options >> 4) & 7);
    }

    /** Sets the vertical alignment. */
    public void c(short align) {
        record.field_4_alignment_options = (short) ((record.field_4_alignment_options & ~0x70) | ((align & 7) << 4));
    }

    /** Whether the text wraps. */
    public boolean l() {
        return (record.field_4_alignment_options & 8) != 0;
    }

    /** Sets whether the text wraps. */
    public void f(boolean wrap) {
        record.field_4_alignment_options = (short) (wrap ? record.field_4_alignment_options | 8 : record.field_4_alignment_options & ~8);
    }

    /** The text rotation in degrees as stored (0-90 up, 91-180 down, 255 vertical). */
    public short n() {
        return (short) ((record.field_4_alignment_options >> 8) & 0xFF);
    }

    /** Sets the text rotation. */
    public void d(short rotation) {
        record.field_4_alignment_options = (short) ((record.field_4_alignment_options & 0xFF) | ((rotation & 0xFF) << 8));
    }

    /** The indent level. */
    public short o() {
        return (short) (record.field_5_indention_options & 0xF);
    }

    /** Sets the indent level. */
    public void e(short indent) {
        record.field_5_indention_options = (short) ((record.field_5_indention_options & ~0xF) | (indent & 0xF));
    }

    /** Whether the text is indented: left or right aligned with an indent. */
    public boolean p() {
        short align = k();
        return o() > 0 && (align == ALIGN_LEFT || align == ALIGN_RIGHT || align == ALIGN_GENERAL);
    }

    /** Whether the cells are locked. */
    public boolean q() {
        return record.option(ExtendedFormatRecord.LOCKED);
    }

    /** Sets whether the cells are locked. */
    public void j(boolean locked) {
        record.option(ExtendedFormatRecord.LOCKED, locked);
    }

    /** Whether formulas are hidden. */
    public boolean r() {
        return record.option(ExtendedFormatRecord.HIDDEN);
    }

    /** Sets whether formulas are hidden. */
    public void k(boolean hidden) {
        record.option(ExtendedFormatRecord.HIDDEN, hidden);
    }

    /** The fill pattern (0 none, 1 solid, ...). */
    public short s() {
        return (short) ((record.field_8_adtl_palette_options >> 26) & 0x3F);
    }

    /** Sets the fill pattern. */
    public void o(short pattern) {
        record.field_8_adtl_palette_options = (record.field_8_adtl_palette_options & 0x03FFFFFF) | ((pattern & 0x3F) << 26);
    }

    /** The fill's pattern colour index. */
    public short t() {
        return (short) (record.field_9_fill_palette_options & 0x7F);
    }

    /** Sets the fill's pattern colour index. */
    public void fillForeground(short color) {
        record.field_9_fill_palette_options = (short) ((record.field_9_fill_palette_options & ~0x7F) | (color & 0x7F));
    }

    /** The fill's background colour index. */
    public short u() {
        return (short) ((record.field_9_fill_palette_options >> 7) & 0x7F);
    }

    /** Sets the fill's background colour index. */
    public void fillBackground(short color) {
        record.field_9_fill_palette_options = (short) ((record.field_9_fill_palette_options & ~(0x7F << 7)) | ((color & 0x7F) << 7));
    }

    /** Sets the fill's pattern colour (ARGB). */
    public void b(int argb) {
        fillForeground(colorIndex(argb));
    }

    /** Sets the fill's background colour (ARGB). */
    public void a(int argb) {
        fillBackground(colorIndex(argb));
    }

    /** The palette index of a colour. */
    protected short colorIndex(int argb) {
        byte[] rgb = org.apache.poi.hssf.b.PaletteColor.a(argb);
        HSSFPalette palette = workbook != null ? workbook.j.s() : new HSSFPalette(null);
        return palette.c(rgb[0], rgb[1], rgb[2]).a();
    }

    /** The colour of a palette index as ARGB. */
    protected int color(int colorIndex, boolean foreground) {
        if (workbook != null)
            return workbook.j.a((short) colorIndex, foreground);
        return foreground ? 0xFF000000 : 0xFFFFFFFF;
    }

    /** The border styles: left, right, top, bottom. */
    public short v() {
        return (short) (record.field_6_border_options & 0xF);
    }

    public short w() {
        return (short) ((record.field_6_border_options >> 4) & 0xF);
    }

    public short x() {
        return (short) ((record.field_6_border_options >> 8) & 0xF);
    }

    public short y() {
        return (short) ((record.field_6_border_options >> 12) & 0xF);
    }

    /** Sets the left border style. */
    public void f(short style) {
        record.field_6_border_options = (short) ((record.field_6_border_options & ~0xF) | (style & 0xF));
    }

    /** Sets the right border style. */
    public void g(short style) {
        record.field_6_border_options = (short) ((record.field_6_border_options & ~0xF0) | ((style & 0xF) << 4));
    }

    /** Sets the top border style. */
    public void h(short style) {
        record.field_6_border_options = (short) ((record.field_6_border_options & ~0xF00) | ((style & 0xF) << 8));
    }

    /** Sets the bottom border style. */
    public void i(short style) {
        record.field_6_border_options = (short) ((record.field_6_border_options & 0x0FFF) | ((style & 0xF) << 12));
    }

    /** The border colour indexes: left, right, top, bottom. */
    public short z() {
        return (short) (record.field_7_palette_options & 0x7F);
    }

    public short A() {
        return (short) ((record.field_7_palette_options >> 7) & 0x7F);
    }

    public short C() {
        return (short) (record.field_8_adtl_palette_options & 0x7F);
    }

    public short D() {
        return (short) ((record.field_8_adtl_palette_options >> 7) & 0x7F);
    }

    /** Sets the left border colour index. */
    public void j(short color) {
        record.field_7_palette_options = (short) ((record.field_7_palette_options & ~0x7F) | (color & 0x7F));
    }

    /** Sets the right border colour index. */
    public void k(short color) {
        record.field_7_palette_options = (short) ((record.field_7_palette_options & ~(0x7F << 7)) | ((color & 0x7F) << 7));
    }

    /** Sets the top border colour index. */
    public void l(short color) {
        record.field_8_adtl_palette_options = (record.field_8_adtl_palette_options & ~0x7F) | (color & 0x7F);
    }

    /** Sets the bottom border colour index. */
    public void m(short color) {
        record.field_8_adtl_palette_options = (record.field_8_adtl_palette_options & ~(0x7F << 7)) | ((color & 0x7F) << 7);
    }

    /** The diagonal borders: bit 1 down (top left to bottom right), bit 2 up. */
    public short E() {
        return (short) ((record.field_7_palette_options >> 14) & 3);
    }

    /** The diagonal border style. */
    public short F() {
        return (short) ((record.field_8_adtl_palette_options >> 21) & 0xF);
    }

    /** The diagonal border colour index. */
    public short H() {
        return (short) ((record.field_8_adtl_palette_options >> 14) & 0x7F);
    }

    /** Sets the diagonal border style and which diagonals show (bit 1 down, bit 2 up). */
    public void a(short style, short diagonals) {
        record.field_8_adtl_palette_options = (record.field_8_adtl_palette_options & ~(0xF << 21)) | ((style & 0xF) << 21);
        record.field_7_palette_options = (short) ((record.field_7_palette_options & 0x3FFF) | ((diagonals & 3) << 14));
    }

    /** Sets the diagonal border colour index. */
    public void n(short color) {
        record.field_8_adtl_palette_options = (record.field_8_adtl_palette_options & ~(0x7F << 14)) | ((color & 0x7F) << 14);
    }

    /** Copies the parts of the other style that its flags mark onto this one (the font part only by description when given). */
    void merge(HSSFCellStyle other, FontEdit description) {
        ExtendedFormatRecord from = other.record;
        if (other.used(FORMAT))
            record.field_2_format_index = from.field_2_format_index;
        if (other.used(ALIGNMENT)) {
            record.field_4_alignment_options = from.field_4_alignment_options;
            record.field_5_indention_options = (short) ((record.field_5_indention_options & ~0xFF) | (from.field_5_indention_options & 0xFF));
        }
        if (other.used(BORDER)) {
            record.field_6_border_options = from.field_6_border_options;
            record.field_7_palette_options = from.field_7_palette_options;
            record.field_8_adtl_palette_options = (record.field_8_adtl_palette_options & 0xFC000000) | (from.field_8_adtl_palette_options & 0x03FFFFFF);
        }
        if (other.used(FILL)) {
            record.field_8_adtl_palette_options = (record.field_8_adtl_palette_options & 0x03FFFFFF) | (from.field_8_adtl_palette_options & 0xFC000000);
            record.field_9_fill_palette_options = from.field_9_fill_palette_options;
        }
        if (other.used(PROTECTION)) {
            record.option(ExtendedFormatRecord.LOCKED, from.option(ExtendedFormatRecord.LOCKED));
            record.option(ExtendedFormatRecord.HIDDEN, from.option(ExtendedFormatRecord.HIDDEN));
        }
        if (other.used(FONT)) {
            HSSFFont newFont = other.a((HSSFWorkbook) null);
            if (other.font == null && other.workbook != null)
                newFont = other.workbook.a(from.field_1_font_index);
            if (description == null) {
                font = newFont;
            } else {
                FontRecord merged = a(workbook).a.copy();
                description.applyTo(merged, newFont.a);
                font = new HSSFFont(merged, (short) -1);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HSSFCellStyle))
            return false;
        HSSFCellStyle other = (HSSFCellStyle) o;
        if (index >= 0 && other.index >= 0)
            return index == other.index && workbook == other.workbook;
        return record.sameAs(other.record) && font == other.font;
    }

    @Override
    public int hashCode() {
        return record.field_1_font_index * 31 + record.field_6_border_options;
    }
}
