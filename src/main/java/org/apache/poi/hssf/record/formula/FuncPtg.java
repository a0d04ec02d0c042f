/*
 * Holds a function call token, either with a fixed argument count taken from function metadata or
 * with the count stored in the token. The fixed form takes three bytes (id, two-byte index), the
 * variable form four (id, count byte, index), and the operand class bits go into the id byte. The
 * token is never an operand, and its text falls back to #NAME? when the index has no metadata.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.formula.b.FunctionMetadata;
import org.apache.poi.hssf.record.formula.b.FunctionMetadataRegistry;
import org.apache.poi.util.LittleEndianOutput;

/**
 * A function call: tFunc (fixed argument count) or tFuncVar (count stored). Index 255 calls the add-in
 * function named by the first argument (a tNameX).
 */
public final class FuncPtg extends Ptg {
    public static final int sid = 0x21;
    public static final int sidVar = 0x22;
    public static final int EXTERNAL = 255;
    public final int index;
    public final int argCount;
    public final boolean variable;

    public FuncPtg(int index, int argCount, boolean variable) {
        this.index = index;
        this.argCount = argCount;
        this.variable = variable;
        this.ptgClass = CLASS_VALUE;
    }

    FuncPtg(RecordInputStream in, boolean variable) {
        this.variable = variable;
        if (variable) {
            // Only the low seven bits of the count and fifteen bits of the index are kept, so
            // write() emits the cleared top bits as zero.
            argCount = in.readUByte() & 0x7F;
            index = in.readUShort() & 0x7FFF;
        } else {
            index = in.readUShort();
            FunctionMetadata info = FunctionMetadataRegistry.a().a(index);
            // When the index has no metadata, the fixed form gets an argument count of 0.
            argCount = info == null ? 0 : info.minArgs;
        }
    }

    /** The function's name, or null when the index is unknown. */
    public String name() {
        FunctionMetadata info = FunctionMetadataRegistry.a().a(index);
        return info == null ? null : info.b;
    }

    @Override
    public boolean isOperand() {
        return false;
    }

    @Override
    public int size() {
        return variable ? 4 : 3;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte((variable ? sidVar : sid) | ptgClass);
        if (variable)
            out.writeByte(argCount);
        out.writeShort(index);
    }

    @Override
    public String d() {
        String name = name();
        return name == null ? "#NAME?" : name;
    }
}
