/*
 * An area token whose encoding puts a 16-bit EXTERNSHEET index between the token byte and the four
 * area words. Neither constructor sets the inherited offsets flag.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * A reference to an area of another sheet, through the workbook's EXTERNSHEET entry externSheet.
 */
public final class Area3DPtg extends AreaPtg {
    public static final int sid = 0x3B;
    public static final int sidDeleted = 0x3D;
    public int externSheet;

    public Area3DPtg(int externSheet, int firstRow, int lastRow, int firstColumn, int lastColumn, boolean firstRowRelative,
                     boolean lastRowRelative, boolean firstColumnRelative, boolean lastColumnRelative) {
        super(firstRow, lastRow, firstColumn, lastColumn, firstRowRelative, lastRowRelative, firstColumnRelative, lastColumnRelative);
        this.externSheet = externSheet;
    }

    Area3DPtg(RecordInputStream in) {
        // The index is read before the area because that is its order in the token.
        externSheet = in.readUShort();
        readArea(in);
    }

    @Override
    public int size() {
        // One token byte, two bytes for externSheet and eight for the area.
        return 11;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid | ptgClass);
        out.writeShort(externSheet);
        writeArea(out);
    }
}
