package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * tMemArea, tMemErr, tMemNoMem, tMemFunc: precomputed areas of the subexpression that follows; they show
 * nothing and are passed over when the formula is evaluated.
 */
public final class MemPtg extends Ptg {
    public static final int sidArea = 0x26;
    public static final int sidErr = 0x27;
    public static final int sidNoMem = 0x28;
    public static final int sidFunc = 0x29;
    private final int sid;
    private final byte[] data;

    MemPtg(int sid, RecordInputStream in, int length) {
        this.sid = sid;
        this.data = in.readBytes(length);
    }

    @Override
    public boolean isOperand() {
        return false;
    }

    @Override
    public int size() {
        return 1 + data.length;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid | ptgClass);
        out.write(data);
    }

    @Override
    public String d() {
        return "";
    }
}
