/*
 * Holds a FONT record's fields, read from a stream or a whole record array and written back in the
 * same order. The italic and strikeout flags live as bits in field_2_attributes. _color is not
 * part of the record: it is filled from the workbook palette by a(HSSFWorkbook) and is taken into
 * account by copy() and sameAs(). wide() picks one or two bytes per name character, and both
 * dataSize() and writeData() use it so the two agree.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * FONT: a font of the workbook: height (twentieths of a point), italic/strikeout, colour index, weight
 * (400 normal, 700 bold), super/subscript, underline, family, charset and name.
 */
public final class FontRecord extends Record {
    public static final short sid = 0x31;
    public static final int ITALIC = 0x02;
    public static final int STRIKEOUT = 0x08;

    /**
     * 200 twentieths of a point gives a 10-point font.
     */
    public short field_1_font_height = 200;
    public short field_2_attributes;
    public short field_3_color_palette_index = 0x7FFF;
    public short field_4_bold_weight = 400;
    public short field_5_super_sub_script;
    public byte field_6_underline;
    public byte field_7_family;
    public byte field_8_charset;
    public byte field_9_zero;
    public String field_11_font_name = "Arial";
    /** The colour as RGB, as shown (from the palette index, or a file's own colour). */
    public int _color;

    public FontRecord() {
    }

    /** Reads a whole FONT record (header included) as written by a(...). */
    public FontRecord(byte[] record) {
        // Skipping 4 bytes strips that header, so the stream sees only the body.
        this(new RecordInputStream(sid, java.util.Arrays.copyOfRange(record, 4, record.length)));
    }

    public FontRecord(RecordInputStream in) {
        field_1_font_height = in.readShort();
        field_2_attributes = in.readShort();
        field_3_color_palette_index = in.readShort();
        field_4_bold_weight = in.readShort();
        field_5_super_sub_script = in.readShort();
        field_6_underline = in.readByte();
        field_7_family = in.readByte();
        field_8_charset = in.readByte();
        field_9_zero = in.readByte();
        // A record that ends after the fixed fields gets an empty name instead of a failed read.
        field_11_font_name = in.remaining() > 0 ? in.readShortString() : "";
    }

    /** Takes the shown colour from the workbook's palette (after the record was read without it). */
    public void a(org.apache.poi.hssf.usermodel.HSSFWorkbook workbook) {
        // Whatever the palette lookup returns is cut to its low 24 bits.
        _color = workbook.j.a(field_3_color_palette_index, true) & 0xFFFFFF;
    }

    /**
     * field_9_zero is not copied, so the copy holds 0 there.
     */
    public FontRecord copy() {
        FontRecord r = new FontRecord();
        r.field_1_font_height = field_1_font_height;
        r.field_2_attributes = field_2_attributes;
        r.field_3_color_palette_index = field_3_color_palette_index;
        r.field_4_bold_weight = field_4_bold_weight;
        r.field_5_super_sub_script = field_5_super_sub_script;
        r.field_6_underline = field_6_underline;
        r.field_7_family = field_7_family;
        r.field_8_charset = field_8_charset;
        r.field_11_font_name = field_11_font_name;
        r._color = _color;
        return r;
    }

    /** Whether the font is italic. */
    public boolean f() {
        return italic();
    }

    /** Whether the font is struck out. */
    public boolean g() {
        return strikeout();
    }

    public boolean italic() {
        return (field_2_attributes & ITALIC) != 0;
    }

    public boolean strikeout() {
        return (field_2_attributes & STRIKEOUT) != 0;
    }

    public void italic(boolean on) {
        // Sets or clears one bit and casts back to short. For example, attributes 0x08 with
        // italic(true) become 0x0A.
        field_2_attributes = (short) (on ? field_2_attributes | ITALIC : field_2_attributes & ~ITALIC);
    }

    public void strikeout(boolean on) {
        field_2_attributes = (short) (on ? field_2_attributes | STRIKEOUT : field_2_attributes & ~STRIKEOUT);
    }

    /** Whether the two fonts look the same. */
    public boolean sameAs(FontRecord other) {
        // The family and field_9_zero are left out of the comparison, while the derived _color is
        // included.
        return field_1_font_height == other.field_1_font_height && field_2_attributes == other.field_2_attributes
                && field_3_color_palette_index == other.field_3_color_palette_index && field_4_bold_weight == other.field_4_bold_weight
                && field_5_super_sub_script == other.field_5_super_sub_script && field_6_underline == other.field_6_underline
                && field_8_charset == other.field_8_charset && field_11_font_name.equals(other.field_11_font_name)
                && _color == other._color;
    }

    /**
     * True when any name character is above 0xFF. "Arial" gives false.
     */
    private boolean wide() {
        for (int i = 0; i < field_11_font_name.length(); i++) {
            if (field_11_font_name.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // The 16 bytes are 14 fixed field bytes plus the length and width bytes. "Arial" gives 16
        // + 5 = 21.
        return 16 + field_11_font_name.length() * (wide() ? 2 : 1);
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_font_height);
        out.writeShort(field_2_attributes);
        out.writeShort(field_3_color_palette_index);
        out.writeShort(field_4_bold_weight);
        out.writeShort(field_5_super_sub_script);
        out.writeByte(field_6_underline);
        out.writeByte(field_7_family);
        out.writeByte(field_8_charset);
        out.writeByte(field_9_zero);
        boolean wide = wide();
        // The character count takes a single byte, followed by the width flag that
        // readShortString() expects.
        out.writeByte(field_11_font_name.length());
        out.writeByte(wide ? 1 : 0);
        out.writeChars(field_11_font_name, wide);
    }
}
