/*
 * Models one ROW record: eight fields are read from the stream in order and written back in that
 * order as 16 bytes. The option flags pack the outline level in the low three bits, plus the
 * collapsed, zero-height (hidden), custom-height and formatted bits; each accessor tests or sets
 * its own bits and leaves the rest unchanged. format() writes the low 12 bits of the format word
 * and sets the formatted bit in the same call, so formatted() and i() stay consistent.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * ROW: a row's height, its cells' column span, its outline level, whether it is hidden and its format.
 */
public final class RowRecord extends Record {
    public static final short sid = 0x208;
    private static final int OUTLINE_LEVEL = 0x07;
    private static final int COLLAPSED = 0x10;
    private static final int ZERO_HEIGHT = 0x20;
    private static final int BAD_FONT_HEIGHT = 0x40;
    private static final int FORMATTED = 0x80;

    public int field_1_row_number;
    public short field_2_first_col;
    public short field_3_last_col;
    /**
     * Defaults for a row built with RowRecord(int); the stream constructor overwrites every field.
     */
    public short field_4_height = 0xFF;
    public short field_5_optimize;
    public short field_6_reserved;
    public int field_7_option_flags = 0x100;
    public short field_8_xf_index = 0x0F;

    /**
     * Both column fields start at -1 to mark a row with no cells yet; writeData() turns that
     * marker into 0.
     */
    public RowRecord(int row) {
        field_1_row_number = row;
        field_2_first_col = -1;
        field_3_last_col = -1;
    }

    public RowRecord(RecordInputStream in) {
        field_1_row_number = in.readUShort();
        field_2_first_col = in.readShort();
        field_3_last_col = in.readShort();
        field_4_height = in.readShort();
        field_5_optimize = in.readShort();
        field_6_reserved = in.readShort();
        field_7_option_flags = in.readUShort();
        field_8_xf_index = in.readShort();
    }

    /** Whether the row is hidden (zero height). */
    public boolean f() {
        return (field_7_option_flags & ZERO_HEIGHT) != 0;
    }

    public void hidden(boolean hidden) {
        field_7_option_flags = hidden ? field_7_option_flags | ZERO_HEIGHT : field_7_option_flags & ~ZERO_HEIGHT;
    }

    /** Whether the height was set by hand rather than from the row's fonts. */
    public boolean customHeight() {
        return (field_7_option_flags & BAD_FONT_HEIGHT) != 0;
    }

    public void customHeight(boolean custom) {
        field_7_option_flags = custom ? field_7_option_flags | BAD_FONT_HEIGHT : field_7_option_flags & ~BAD_FONT_HEIGHT;
    }

    /** Whether the row has its own format (i()). */
    public boolean formatted() {
        return (field_7_option_flags & FORMATTED) != 0;
    }

    /** The row's format index (meaningful when formatted()). */
    public short i() {
        // Only the low 12 bits hold the index; for example, a stored 0x400F gives 0x00F.
        return (short) (field_8_xf_index & 0xFFF);
    }

    public void format(short xfIndex) {
        // Keeps the top 4 bits of the word and replaces the low 12; an index above 0xFFF is cut,
        // so 0x1005 becomes 0x005.
        field_8_xf_index = (short) ((field_8_xf_index & ~0xFFF) | (xfIndex & 0xFFF));
        field_7_option_flags |= FORMATTED;
    }

    public int outlineLevel() {
        // Gives 0 to 7, taken from the low three option bits.
        return field_7_option_flags & OUTLINE_LEVEL;
    }

    public boolean collapsed() {
        return (field_7_option_flags & COLLAPSED) != 0;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 16;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_row_number);
        // The -1 no-cells marker is never written out; it goes out as 0.
        out.writeShort(field_2_first_col == -1 ? 0 : field_2_first_col);
        out.writeShort(field_3_last_col == -1 ? 0 : field_3_last_col);
        out.writeShort(field_4_height);
        out.writeShort(field_5_optimize);
        out.writeShort(field_6_reserved);
        out.writeShort(field_7_option_flags);
        out.writeShort(field_8_xf_index);
    }
}
