/*
 * Holds an array constant as two parts: an 8-byte token among the formula's tokens, and a grid of
 * values that Ptg.read and Ptg.write handle after all tokens, through readData and writeData, in
 * token order. Values are kept row by row in one flat array, so row r and column c sit at r *
 * columns + c. Each value is stored as a type byte and eight bytes or, for text, a counted string.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.formula.eval.ErrorConstants;
import org.apache.poi.util.LittleEndianOutput;

/**
 * An array constant such as {1,2;3,4}; its values follow the formula's tokens. Values are Double, String,
 * Boolean, an error code as ErrorCode, or null.
 */
public final class ArrayPtg extends Ptg {
    public static final int sid = 0x20;
    public int columns;
    public int rows;
    public Object[] values;

    /** An error code among an array's values. */
    public static final class ErrorCode {
        public final int code;

        public ErrorCode(int code) {
            this.code = code;
        }
    }

    public ArrayPtg(int rows, int columns, Object[] values) {
        this.rows = rows;
        this.columns = columns;
        this.values = values;
        this.ptgClass = CLASS_ARRAY;
    }

    ArrayPtg(RecordInputStream in) {
        // Only the seven reserved bytes of the token follow its id here; the values come after
        // every token of the formula, so readData reads them later.
        in.skip(7);
    }

    void readData(RecordInputStream in) {
        // Both counts are stored one less than their value, so columns run 1 to 256 and rows 1 to
        // 65536; for {1,2;3,4} both bytes hold 1 and four values follow.
        columns = in.readUByte() + 1;
        rows = in.readUShort() + 1;
        values = new Object[rows * columns];
        for (int k = 0; k < values.length; k++) {
            int type = in.readUByte();
            switch (type) {
                case 1:
                    values[k] = in.readDouble();
                    break;
                case 2:
                    values[k] = in.readString();
                    break;
                case 4:
                    // A boolean, like an error code, fills the same nine bytes as a number: the
                    // type byte, one value byte and seven padding bytes that are skipped.
                    values[k] = in.readByte() != 0;
                    in.skip(7);
                    break;
                case 16:
                    values[k] = new ErrorCode(in.readUByte());
                    in.skip(7);
                    break;
                default:
                    // Any other type leaves its eight data bytes unread and the value null, which
                    // writeData writes back as type 0 with eight zero bytes.
                    in.skip(8);
                    values[k] = null;
            }
        }
    }

    int dataSize() {
        // Three bytes hold the two counts; each non-text value adds nine, and text adds a type
        // byte, a two-byte length, a flag byte and two bytes per char, so "ab" adds 8.
        int size = 3;
        for (Object v : values) {
            if (v instanceof String)
                size += 4 + ((String) v).length() * 2;
            else
                size += 9;
        }
        return size;
    }

    void writeData(LittleEndianOutput out) {
        out.writeByte(columns - 1);
        out.writeShort(rows - 1);
        for (Object v : values) {
            if (v instanceof Double) {
                out.writeByte(1);
                out.writeDouble((Double) v);
            } else if (v instanceof String) {
                out.writeByte(2);
                out.writeShort(((String) v).length());
                out.writeByte(1);
                out.writeChars((String) v, true);
            } else if (v instanceof Boolean) {
                out.writeByte(4);
                out.writeByte((Boolean) v ? 1 : 0);
                out.write(new byte[7]);
            } else if (v instanceof ErrorCode) {
                out.writeByte(16);
                out.writeByte(((ErrorCode) v).code);
                out.write(new byte[7]);
            } else {
                out.writeByte(0);
                out.write(new byte[8]);
            }
        }
    }

    @Override
    public int size() {
        // Counts only the id and its seven reserved bytes; Ptg.extraSize counts the values through
        // dataSize.
        return 8;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid | ptgClass);
        out.write(new byte[7]);
    }

    @Override
    public String d() {
        StringBuilder text = new StringBuilder("{");
        for (int r = 0; r < rows; r++) {
            if (r > 0)
                text.append(';');
            for (int c = 0; c < columns; c++) {
                if (c > 0)
                    text.append(',');
                // For {1,2;3,4} the value at r = 1, c = 0 is values[2], which is 3; a null value
                // adds nothing between its separators.
                Object v = values[r * columns + c];
                if (v instanceof Double)
                    text.append(NumberText.format((Double) v));
                else if (v instanceof String)
                    text.append('"').append(((String) v).replace("\"", "\"\"")).append('"');
                else if (v instanceof Boolean)
                    text.append((Boolean) v ? "TRUE" : "FALSE");
                else if (v instanceof ErrorCode)
                    text.append(ErrorConstants.b(((ErrorCode) v).code));
            }
        }
        return text.append('}').toString();
    }
}
