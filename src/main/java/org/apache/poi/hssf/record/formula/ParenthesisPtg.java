package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndianOutput;

/**
 * Parentheses around the expression before it (kept so that the formula is shown as it was typed).
 */
public final class ParenthesisPtg extends Ptg {
    public static final int sid = 0x15;
    public static final ParenthesisPtg a = new ParenthesisPtg();

    private ParenthesisPtg() {
    }

    @Override
    public boolean isOperand() {
        return false;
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
        return "()";
    }
}
