package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * DBCELL: where a block of up to 32 rows and their cells starts, for readers that jump to a row.
 */
public final class DBCellRecord extends Record {
    public static final short sid = 0xD7;
    /** From this record back to the block's first ROW record. */
    public int field_1_row_offset;
    /** From each row's first cell to the next row's first cell; the first from the block's second ROW. */
    public short[] field_2_cell_offsets;

    public DBCellRecord(int rowOffset, short[] cellOffsets) {
        field_1_row_offset = rowOffset;
        field_2_cell_offsets = cellOffsets;
    }

    public DBCellRecord(RecordInputStream in) {
        field_1_row_offset = in.readInt();
        field_2_cell_offsets = new short[in.remaining() / 2];
        for (int i = 0; i < field_2_cell_offsets.length; i++)
            field_2_cell_offsets[i] = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 4 + 2 * field_2_cell_offsets.length;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeInt(field_1_row_offset);
        for (short offset : field_2_cell_offsets)
            out.writeShort(offset);
    }
}
