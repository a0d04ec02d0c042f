/*
 * Holds a sheet's pane layout as five shorts: split position, first row and column shown, and the
 * active pane. They are read and written in the same order with no checks.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * PANE: the split or frozen panes of a sheet.
 */
public final class PaneRecord extends Record {
    public static final short sid = 0x41;
    public short field_1_x;
    public short field_2_y;
    public short field_3_topRow;
    public short field_4_leftColumn;
    public short field_5_activePane;

    public PaneRecord() {
    }

    public PaneRecord(RecordInputStream in) {
        field_1_x = in.readShort();
        field_2_y = in.readShort();
        field_3_topRow = in.readShort();
        field_4_leftColumn = in.readShort();
        field_5_activePane = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Five shorts.
        return 10;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_x);
        out.writeShort(field_2_y);
        out.writeShort(field_3_topRow);
        out.writeShort(field_4_leftColumn);
        out.writeShort(field_5_activePane);
    }
}
