/*
 * Adds a sheet index in front of the inherited cell fields: reading takes the 16-bit externSheet
 * first and then the row and column through readRef, and writing keeps that order. The token is 7
 * bytes: the token byte, the sheet index, the row word and the column word.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * A reference to one cell of another sheet, through the workbook's EXTERNSHEET entry externSheet.
 */
public final class Ref3DPtg extends RefPtg {
    public static final int sid = 0x3A;
    public static final int sidDeleted = 0x3C;
    public int externSheet;

    public Ref3DPtg(int externSheet, int row, int column, boolean rowRelative, boolean columnRelative) {
        super(row, column, rowRelative, columnRelative);
        this.externSheet = externSheet;
    }

    Ref3DPtg(RecordInputStream in) {
        // The sheet index has to be read before readRef, because it comes first in the stream.
        externSheet = in.readUShort();
        readRef(in);
    }

    @Override
    public int size() {
        return 7;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid | ptgClass);
        out.writeShort(externSheet);
        writeRef(out);
    }
}
