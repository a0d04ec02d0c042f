/*
 * Keeps one shared token for each operator id from 0x03 to 0x14 and writes each as its single id
 * byte. SYMBOLS is indexed by id minus ADD, so its order must follow the id constants. The last
 * three ids, unary plus, unary minus and percent, take one operand; all others take two.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndianOutput;

/**
 * An operator: + - * / ^ &amp; &lt; &lt;= = &gt;= &gt; &lt;&gt;, intersection (space), union (,), range (:), unary + and -, %.
 */
public final class OperatorPtg extends Ptg {
    public static final int ADD = 0x03;
    public static final int SUBTRACT = 0x04;
    public static final int MULTIPLY = 0x05;
    public static final int DIVIDE = 0x06;
    public static final int POWER = 0x07;
    public static final int CONCAT = 0x08;
    public static final int LESS = 0x09;
    public static final int LESS_EQUAL = 0x0A;
    public static final int EQUAL = 0x0B;
    public static final int GREATER_EQUAL = 0x0C;
    public static final int GREATER = 0x0D;
    public static final int NOT_EQUAL = 0x0E;
    public static final int INTERSECTION = 0x0F;
    public static final int UNION = 0x10;
    public static final int RANGE = 0x11;
    public static final int UNARY_PLUS = 0x12;
    public static final int UNARY_MINUS = 0x13;
    public static final int PERCENT = 0x14;
    private static final String[] SYMBOLS = {"+", "-", "*", "/", "^", "&", "<", "<=", "=", ">=", ">", "<>", " ", ",", ":", "+", "-", "%"};
    /**
     * Indexed by id directly, so entries 0 to 2 stay null and a(int) returns null for them; ids
     * above 20 fall outside the array.
     */
    private static final OperatorPtg[] ALL = new OperatorPtg[PERCENT + 1];

    static {
        for (int id = ADD; id <= PERCENT; id++)
            ALL[id] = new OperatorPtg(id);
    }

    public final int sid;

    private OperatorPtg(int sid) {
        this.sid = sid;
    }

    /** The operator of the id. */
    public static OperatorPtg a(int id) {
        return ALL[id];
    }

    public String symbol() {
        // SUBTRACT (0x04) maps to SYMBOLS[1], "-", and UNARY_MINUS (0x13) to SYMBOLS[16], also
        // "-".
        return SYMBOLS[sid - ADD];
    }

    public int operandCount() {
        return sid >= UNARY_PLUS ? 1 : 2;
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
        return symbol();
    }
}
