/*
 * Holds a whole-number constant as three bytes, the id and a two-byte value; Ptg.readBase reads
 * that value unsigned, giving 0 to 65535.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndianOutput;

/**
 * A whole number constant from 0 to 65535.
 */
public final class IntPtg extends ScalarConstantPtg {
    public static final int sid = 0x1E;
    public final int a;

    public IntPtg(int value) {
        this.a = value;
    }

    @Override
    public int size() {
        return 3;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid);
        out.writeShort(a);
    }

    @Override
    public String d() {
        return Integer.toString(a);
    }
}
