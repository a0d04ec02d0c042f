package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * tExp/tTbl: the cell's formula is the shared formula, array formula or data table whose first cell is
 * at row, column.
 */
public final class ExpPtg extends Ptg {
    public static final int sid = 0x01;
    public static final int sidTbl = 0x02;
    public final boolean table;
    public final int row;
    public final int column;

    ExpPtg(RecordInputStream in, boolean table) {
        this.table = table;
        this.row = in.readUShort();
        this.column = in.readUShort();
    }

    public ExpPtg(int row, int column) {
        this.table = false;
        this.row = row;
        this.column = column;
    }

    @Override
    public int size() {
        return 5;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(table ? sidTbl : sid);
        out.writeShort(row);
        out.writeShort(column);
    }

    @Override
    public String d() {
        return "";
    }
}
