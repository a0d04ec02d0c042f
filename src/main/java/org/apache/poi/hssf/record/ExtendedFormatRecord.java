package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * XF: a cell or style format: font and number format indexes, protection, alignment, wrap, rotation,
 * indent, borders (line styles and colour indexes) and fill (pattern and colour indexes).
 */
public final class ExtendedFormatRecord extends Record {
    public static final short sid = 0xE0;
    public static final int LOCKED = 0x01;
    public static final int HIDDEN = 0x02;
    public static final int STYLE = 0x04;
    /** "Used attribute" flags (in field_5_indention_options >> 8). */
    public static final int USE_NUMBER = 0x04;
    public static final int USE_FONT = 0x08;
    public static final int USE_ALIGNMENT = 0x10;
    public static final int USE_BORDER = 0x20;
    public static final int USE_FILL = 0x40;
    public static final int USE_PROTECTION = 0x80;

    public short field_1_font_index;
    public short field_2_format_index;
    /** Locked, hidden, style flag and parent style index (bits 4-15). */
    public short field_3_cell_options = 1;
    /** Horizontal (0-2), wrap (3), vertical (4-6), rotation (8-15). */
    public short field_4_alignment_options = 0x20;
    /** Indent (0-3), shrink (4), used attributes (10-15). */
    public short field_5_indention_options;
    /** Left, right, top, bottom line styles (4 bits each). */
    public short field_6_border_options;
    /** Left and right line colour indexes (7 bits each), diagonal flags (14-15). */
    public short field_7_palette_options;
    /** Top, bottom, diagonal colour indexes, diagonal style (21-24), fill pattern (26-31). */
    public int field_8_adtl_palette_options;
    /** Fill foreground and background colour indexes. */
    public short field_9_fill_palette_options = 0x20C0;

    public ExtendedFormatRecord() {
    }

    /** Reads a whole XF record (header included) as written by a(...). */
    public ExtendedFormatRecord(byte[] record) {
        this(new RecordInputStream(sid, java.util.Arrays.copyOfRange(record, 4, record.length)));
    }

    public ExtendedFormatRecord(RecordInputStream in) {
        field_1_font_index = in.readShort();
        field_2_format_index = in.readShort();
        field_3_cell_options = in.readShort();
        field_4_alignment_options = in.readShort();
        field_5_indention_options = in.readShort();
        field_6_border_options = in.readShort();
        field_7_palette_options = in.readShort();
        field_8_adtl_palette_options = in.readInt();
        field_9_fill_palette_options = in.readShort();
    }

    public ExtendedFormatRecord copy() {
        ExtendedFormatRecord r = new ExtendedFormatRecord();
        r.copyFrom(this);
        return r;
    }

    public void copyFrom(ExtendedFormatRecord o) {
        field_1_font_index = o.field_1_font_index;
        field_2_format_index = o.field_2_format_index;
        field_3_cell_options = o.field_3_cell_options;
        field_4_alignment_options = o.field_4_alignment_options;
        field_5_indention_options = o.field_5_indention_options;
        field_6_border_options = o.field_6_border_options;
        field_7_palette_options = o.field_7_palette_options;
        field_8_adtl_palette_options = o.field_8_adtl_palette_options;
        field_9_fill_palette_options = o.field_9_fill_palette_options;
    }

    public boolean sameAs(ExtendedFormatRecord o) {
        return field_1_font_index == o.field_1_font_index && field_2_format_index == o.field_2_format_index
                && field_3_cell_options == o.field_3_cell_options && field_4_alignment_options == o.field_4_alignment_options
                && field_5_indention_options == o.field_5_indention_options && field_6_border_options == o.field_6_border_options
                && field_7_palette_options == o.field_7_palette_options && field_8_adtl_palette_options == o.field_8_adtl_palette_options
                && field_9_fill_palette_options == o.field_9_fill_palette_options;
    }

    /** Sets whether the number format is this format's own (rather than the style's). */
    public void b(boolean used) {
        used(USE_NUMBER, used);
    }

    /** Sets whether the font is this format's own. */
    public void c(boolean used) {
        used(USE_FONT, used);
    }

    public boolean used(int attribute) {
        return ((field_5_indention_options >> 8) & attribute) != 0;
    }

    public void used(int attribute, boolean on) {
        int bits = attribute << 8;
        field_5_indention_options = (short) (on ? field_5_indention_options | bits : field_5_indention_options & ~bits);
    }

    public boolean isStyle() {
        return (field_3_cell_options & STYLE) != 0;
    }

    public int parent() {
        return (field_3_cell_options >> 4) & 0xFFF;
    }

    public boolean option(int mask) {
        return (field_3_cell_options & mask) != 0;
    }

    public void option(int mask, boolean on) {
        field_3_cell_options = (short) (on ? field_3_cell_options | mask : field_3_cell_options & ~mask);
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 20;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_font_index);
        out.writeShort(field_2_format_index);
        out.writeShort(field_3_cell_options);
        out.writeShort(field_4_alignment_options);
        out.writeShort(field_5_indention_options);
        out.writeShort(field_6_border_options);
        out.writeShort(field_7_palette_options);
        out.writeInt(field_8_adtl_palette_options);
        out.writeShort(field_9_fill_palette_options);
    }
}
