/*
 * Holds a cell comment's row, column, option flags, drawing-object id and author, reading them in
 * order and writing them back in the same order. dataSize and writeData both choose the author's
 * encoding through wide() and pad to an even length, so they must change together.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * NOTE: a cell comment's cell, its author and the id of the drawing object that holds its text.
 */
public final class NoteRecord extends Record {
    public static final short sid = 0x1C;
    public short field_1_row;
    public short field_2_col;
    public short field_3_flags;
    public short field_4_shapeid;
    public String field_5_author = "";

    public NoteRecord() {
    }

    public NoteRecord(RecordInputStream in) {
        field_1_row = in.readShort();
        field_2_col = in.readShort();
        field_3_flags = in.readShort();
        field_4_shapeid = in.readShort();
        // At least the 2-byte count and the option byte must remain; with fewer bytes the author
        // stays empty instead of the read failing.
        field_5_author = in.remaining() >= 3 ? in.readString() : "";
    }

    /** Whether the comment is always shown. */
    public boolean shown() {
        return (field_3_flags & 0x02) != 0;
    }

    /**
     * A single character above 0xFF makes the whole author two bytes per character.
     */
    private boolean wide() {
        for (int i = 0; i < field_5_author.length(); i++) {
            if (field_5_author.charAt(i) > 0xFF)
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
        // 8 bytes of four shorts plus 3 for count and option byte, then the characters; "Bo" gives
        // 13, padded to 14.
        int size = 8 + 3 + field_5_author.length() * (wide() ? 2 : 1);
        return size + ((size & 1) == 0 ? 0 : 1);
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_row);
        out.writeShort(field_2_col);
        out.writeShort(field_3_flags);
        out.writeShort(field_4_shapeid);
        boolean wide = wide();
        out.writeShort(field_5_author.length());
        out.writeByte(wide ? 1 : 0);
        out.writeChars(field_5_author, wide);
        // Same odd-length test as dataSize (11 = 8 + 3), so the byte count written matches the
        // size reported.
        if (((11 + field_5_author.length() * (wide ? 2 : 1)) & 1) != 0)
            out.writeByte(0);
    }
}
