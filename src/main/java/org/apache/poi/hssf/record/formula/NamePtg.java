package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * A defined name of the workbook (index is 1-based into the NAME records) or, as tNameX, a name of another
 * workbook or of an add-in (such as a newer function) through EXTERNSHEET entry externSheet.
 */
public final class NamePtg extends Ptg {
    public static final int sid = 0x23;
    public static final int sidX = 0x39;
    public final boolean external;
    public int externSheet;
    public int index;

    public NamePtg(int index) {
        this.external = false;
        this.index = index;
    }

    public NamePtg(int externSheet, int index) {
        this.external = true;
        this.externSheet = externSheet;
        this.index = index;
    }

    NamePtg(RecordInputStream in) {
        this.external = false;
        this.index = in.readUShort();
        in.readUShort();
    }

    NamePtg(RecordInputStream in, boolean external) {
        this.external = true;
        this.externSheet = in.readUShort();
        this.index = in.readUShort();
        in.readUShort();
    }

    @Override
    public int size() {
        return external ? 7 : 5;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte((external ? sidX : sid) | ptgClass);
        if (external)
            out.writeShort(externSheet);
        out.writeShort(index);
        out.writeShort(0);
    }

    @Override
    public String d() {
        return "";
    }
}
