package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndianOutput;

/**
 * An argument left out of a function call, as in IF(A1,,2).
 */
public final class MissingArgPtg extends Ptg {
    public static final int sid = 0x16;
    public static final MissingArgPtg a = new MissingArgPtg();

    private MissingArgPtg() {
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid);
    }

    @Override
    public String d() {
        return "";
    }
}
