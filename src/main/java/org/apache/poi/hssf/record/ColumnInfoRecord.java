/*
 * Holds the settings of an inclusive run of columns as six unsigned 16-bit fields. The hidden
 * flag, the outline level and the collapsed flag are packed into the options word, and accessors
 * mask them in and out. Static accessors expose the run's bounds, width and format index. The
 * cached style is carried along by copy() but is never written.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.util.LittleEndianOutput;

/**
 * COLINFO: the width (in 1/256 of a character), format, hidden flag and outline level of a run of columns.
 */
public final class ColumnInfoRecord extends Record {
    public static final short sid = 0x7D;
    private static final int HIDDEN = 0x01;
    private static final int OUTLINE = 0x700;
    private static final int COLLAPSED = 0x1000;

    public int field_1_first_col;
    public int field_2_last_col;
    /**
     * These are the values a new run starts with before anything is set.
     */
    public int field_3_col_width = 2275;
    public int field_4_xf_index = 0x0F;
    public int field_5_options = 2;
    public int field_6_reserved = 2;
    /** The columns' style, once looked up. */
    public HSSFCellStyle _style;

    public ColumnInfoRecord() {
    }

    public ColumnInfoRecord(RecordInputStream in) {
        field_1_first_col = in.readUShort();
        field_2_last_col = in.readUShort();
        field_3_col_width = in.readUShort();
        field_4_xf_index = in.readUShort();
        field_5_options = in.readUShort();
        // The last field may be two bytes, one byte or absent. The stream is read only as far as
        // it goes, and a missing field becomes 0.
        field_6_reserved = in.remaining() >= 2 ? in.readUShort() : in.remaining() == 1 ? in.readUByte() : 0;
    }

    /** A copy. */
    public ColumnInfoRecord copy() {
        ColumnInfoRecord r = new ColumnInfoRecord();
        r.field_1_first_col = field_1_first_col;
        r.field_2_last_col = field_2_last_col;
        r.field_3_col_width = field_3_col_width;
        r.field_4_xf_index = field_4_xf_index;
        r.field_5_options = field_5_options;
        r.field_6_reserved = field_6_reserved;
        // The copy points to the same style object as the original.
        r._style = _style;
        return r;
    }

    /** Sets the format index. */
    public void a(int xfIndex) {
        field_4_xf_index = xfIndex;
    }

    /** Whether the column is one of the run. */
    public boolean b(int column) {
        // Both ends are inclusive, so first 3 and last 5 match columns 3, 4 and 5.
        return column >= field_1_first_col && column <= field_2_last_col;
    }

    public boolean e() {
        return (field_5_options & HIDDEN) != 0;
    }

    public void hidden(boolean hidden) {
        field_5_options = hidden ? field_5_options | HIDDEN : field_5_options & ~HIDDEN;
    }

    /** The outline level. */
    public int f() {
        // The level sits in bits 8-10, so options 0x0302 give level 3.
        return (field_5_options & OUTLINE) >> 8;
    }

    public void outlineLevel(int level) {
        // Levels outside 0-7 lose their high bits. For example, level 9 shifts to 0x900, which
        // masks to 0x100, so level 1 is stored.
        field_5_options = (field_5_options & ~OUTLINE) | ((level << 8) & OUTLINE);
    }

    /** Whether the outline group is collapsed. */
    public boolean g() {
        return (field_5_options & COLLAPSED) != 0;
    }

    public void collapsed(boolean collapsed) {
        field_5_options = collapsed ? field_5_options | COLLAPSED : field_5_options & ~COLLAPSED;
    }

    /** Whether the run says anything else than the defaults: a width, format, hidden flag or outline. */
    public boolean i() {
        // True whenever the first column is not past the last.
        return field_1_first_col <= field_2_last_col;
    }

    /**
     * These static accessors take the record as an argument, so callers can use them as method
     * references.
     */
    public static int a(ColumnInfoRecord r) {
        return r.field_1_first_col;
    }

    public static int b(ColumnInfoRecord r) {
        return r.field_2_last_col;
    }

    public static int c(ColumnInfoRecord r) {
        return r.field_3_col_width;
    }

    public static int d(ColumnInfoRecord r) {
        return r.field_4_xf_index;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Six 16-bit fields make 12 bytes, whatever the reserved field held when read.
        return 12;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_first_col);
        out.writeShort(field_2_last_col);
        out.writeShort(field_3_col_width);
        out.writeShort(field_4_xf_index);
        out.writeShort(field_5_options);
        out.writeShort(field_6_reserved);
    }
}
