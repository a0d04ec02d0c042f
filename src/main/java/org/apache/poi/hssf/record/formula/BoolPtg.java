/*
 * Holds a boolean constant as a two-byte token, the id and one byte that is 1 for TRUE and 0 for
 * FALSE; Ptg.readBase treats any nonzero byte as TRUE.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndianOutput;

/**
 * TRUE or FALSE.
 */
public final class BoolPtg extends ScalarConstantPtg {
    public static final int sid = 0x1D;
    public final boolean a;

    public BoolPtg(boolean value) {
        this.a = value;
    }

    @Override
    public int size() {
        return 2;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid);
        out.writeByte(a ? 1 : 0);
    }

    @Override
    public String d() {
        return a ? "TRUE" : "FALSE";
    }
}
