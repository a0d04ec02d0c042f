package org.apache.poi.hssf.record;

import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.util.LittleEndianOutput;

/**
 * FORMULA: a cell's formula tokens and its last result (a number, or a marker for text, a truth value,
 * an error or empty text kept in the result bytes).
 */
public final class FormulaRecord extends Record implements CellValueRecordInterface {
    public static final short sid = 0x06;
    private static final int ALWAYS_CALC = 0x01;
    private static final int SHARED = 0x08;

    /** The always-calculate flag of the options. */
    public static final class AlwaysCalcFlag {
        private AlwaysCalcFlag() {
        }

        public static boolean b(short options) {
            return (options & ALWAYS_CALC) != 0;
        }
    }

    /** Result kinds kept in the result bytes instead of a number. */
    public static final int RESULT_STRING = 0;
    public static final int RESULT_BOOLEAN = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_EMPTY = 3;

    public int field_1_row;
    public short field_2_column;
    public short field_3_xf;
    public double field_4_value;
    public short field_5_options;
    public int field_6_zero;
    public Ptg[] field_8_parsed_expr = new Ptg[0];
    /** The formula as the user typed it, when it is not (yet) in tokens. */
    public String _userInput;
    /** The result bytes when the result is not a number; null for a number. */
    private byte[] specialResult;

    public FormulaRecord() {
    }

    public FormulaRecord(RecordInputStream in) {
        field_1_row = in.readUShort();
        field_2_column = in.readShort();
        field_3_xf = in.readShort();
        byte[] result = in.readBytes(8);
        if ((result[6] & 0xFF) == 0xFF && (result[7] & 0xFF) == 0xFF)
            specialResult = result;
        else
            field_4_value = org.apache.poi.util.LittleEndian.f(result, 0);
        field_5_options = in.readShort();
        field_6_zero = in.readInt();
        int size = in.readUShort();
        field_8_parsed_expr = Ptg.read(size, in);
    }

    /** The kind of the last result as a cell type: 0 number, 1 text, 3 blank, 4 truth value, 5 error. */
    public int j() {
        if (specialResult == null)
            return 0;
        switch (specialResult[0]) {
            case RESULT_STRING:
                return 1;
            case RESULT_BOOLEAN:
                return 4;
            case RESULT_ERROR:
                return 5;
            default:
                return 1;
        }
    }

    /** The truth value result. */
    public boolean k() {
        return specialResult != null && specialResult[0] == RESULT_BOOLEAN && specialResult[2] != 0;
    }

    /** The error code result. */
    public int l() {
        return specialResult != null && specialResult[0] == RESULT_ERROR ? specialResult[2] & 0xFF : 0;
    }

    /** Whether the result is empty text. */
    public boolean emptyText() {
        return specialResult != null && specialResult[0] == RESULT_EMPTY;
    }

    /** A copy of the tokens. */
    public Ptg[] o() {
        return Ptg.c(field_8_parsed_expr);
    }

    public boolean shared() {
        return (field_5_options & SHARED) != 0;
    }

    public void unshare(Ptg[] tokens) {
        field_8_parsed_expr = tokens;
        field_5_options &= ~SHARED;
    }

    public void resultNumber(double value) {
        specialResult = null;
        field_4_value = value;
    }

    /** Sets a result that is not a number: RESULT_STRING (the text follows in a STRING record), ... */
    public void resultSpecial(int kind, int value) {
        specialResult = new byte[]{(byte) kind, 0, (byte) value, 0, 0, 0, (byte) 0xFF, (byte) 0xFF};
        field_4_value = 0;
    }

    @Override
    public int e() {
        return field_1_row;
    }

    @Override
    public short f() {
        return field_2_column;
    }

    @Override
    public short g() {
        return field_3_xf;
    }

    @Override
    public void a(int row) {
        field_1_row = row;
    }

    @Override
    public void b(short column) {
        field_2_column = column;
    }

    @Override
    public void a(short xfIndex) {
        field_3_xf = xfIndex;
    }

    @Override
    public FormulaRecord h() {
        FormulaRecord r = new FormulaRecord();
        r.field_1_row = field_1_row;
        r.field_2_column = field_2_column;
        r.field_3_xf = field_3_xf;
        r.field_4_value = field_4_value;
        r.field_5_options = field_5_options;
        r.field_6_zero = field_6_zero;
        r.field_8_parsed_expr = Ptg.c(field_8_parsed_expr);
        r._userInput = _userInput;
        r.specialResult = specialResult == null ? null : specialResult.clone();
        return r;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 22 + Ptg.size(field_8_parsed_expr) + Ptg.extraSize(field_8_parsed_expr);
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_row);
        out.writeShort(field_2_column);
        out.writeShort(field_3_xf);
        if (specialResult != null)
            out.write(specialResult);
        else
            out.writeDouble(field_4_value);
        out.writeShort(field_5_options);
        out.writeInt(field_6_zero);
        out.writeShort(Ptg.size(field_8_parsed_expr));
        Ptg.write(field_8_parsed_expr, out);
    }
}
