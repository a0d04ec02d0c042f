/*
 * Holds a number constant as nine bytes, the id and an eight-byte double, and shows it through
 * NumberText.format, so 2.50 shows as 2.5.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndianOutput;

/**
 * A number constant.
 */
public final class NumberPtg extends ScalarConstantPtg {
    public static final int sid = 0x1F;
    public final double a;

    public NumberPtg(double value) {
        this.a = value;
    }

    @Override
    public int size() {
        return 9;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid);
        out.writeDouble(a);
    }

    @Override
    public String d() {
        return NumberText.format(a);
    }
}
