/*
 * Defines the token base type and reads and writes whole formulas as token lists. Ptg.read
 * consumes a stated number of token bytes, then the array constant values stored after them;
 * Ptg.write emits the tokens and then the array values in the same token order, and size and
 * extraSize give the byte counts of the two parts. Operand tokens carry their class in bits 5 and
 * 6 of the id byte, which readToken splits off into ptgClass.
 */
package org.apache.poi.hssf.record.formula;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.RecordFormatException;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * One token of a formula in reverse Polish order, as BIFF8 stores formulas: operands (values,
 * references, names), operators and function calls.
 */
public abstract class Ptg implements Cloneable {
    public static final byte CLASS_REF = 0x00;
    public static final byte CLASS_VALUE = 0x20;
    public static final byte CLASS_ARRAY = 0x40;

    /** The operand class bits (reference, value or array) of an operand token. */
    public byte ptgClass = CLASS_REF;

    /** The token's length in bytes. */
    public abstract int size();

    /** Writes the token. */
    public abstract void write(LittleEndianOutput out);

    /** The token's text when it stands alone (operands); operators get theirs from the formula renderer. */
    public abstract String d();

    /** Whether the token is an operand (pushes a value). */
    public boolean isOperand() {
        return true;
    }

    /** A copy of the token. */
    public Ptg copy() {
        try {
            // Ptg implements Cloneable, so the exception cannot arise; Object.clone copies fields
            // shallowly, so an array held by a token, such as ArrayPtg values, is shared by the
            // copy.
            return (Ptg) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies of the tokens. */
    public static Ptg[] c(Ptg[] tokens) {
        if (tokens == null)
            return null;
        Ptg[] result = new Ptg[tokens.length];
        for (int i = 0; i < tokens.length; i++)
            result[i] = tokens[i] == null ? null : tokens[i].copy();
        return result;
    }

    public static int size(Ptg[] tokens) {
        int size = 0;
        for (Ptg t : tokens)
            size += t.size();
        return size;
    }

    /** The bytes of the array constants' data that follow the tokens. */
    public static int extraSize(Ptg[] tokens) {
        int size = 0;
        for (Ptg t : tokens) {
            // Only array constants add bytes after the tokens, and these bytes are not part of
            // size(Ptg[]).
            if (t instanceof ArrayPtg)
                size += ((ArrayPtg) t).dataSize();
        }
        return size;
    }

    public static void write(Ptg[] tokens, LittleEndianOutput out) {
        for (Ptg t : tokens)
            t.write(out);
        // Array values must follow all tokens and keep the order of their tokens, since read()
        // hands them back to the tokens in that order.
        for (Ptg t : tokens) {
            if (t instanceof ArrayPtg)
                ((ArrayPtg) t).writeData(out);
        }
    }

    /** Reads size bytes of tokens, then the data of any array constants. */
    public static Ptg[] read(int size, RecordInputStream in) {
        List<Ptg> tokens = new ArrayList<>();
        int end = in.position() + size;
        // Reads until the position reaches end; a token that runs past end leaves the position
        // beyond it, and the next check rejects that.
        while (in.position() < end)
            tokens.add(readToken(in));
        if (in.position() != end)
            throw new RecordFormatException("Formula tokens overrun their length");
        for (Ptg t : tokens) {
            if (t instanceof ArrayPtg)
                ((ArrayPtg) t).readData(in);
        }
        return tokens.toArray(new Ptg[0]);
    }

    private static Ptg readToken(RecordInputStream in) {
        int id = in.readUByte();
        // Ids below 0x20 carry no operand class.
        if (id < 0x20)
            return readBase(id, in);
        // Bits 5 and 6 give the class: 0x20 maps to CLASS_REF, 0x40 to CLASS_VALUE and 0x60 to
        // CLASS_ARRAY.
        byte cls = (byte) ((id & 0x60) - 0x20);
        Ptg t;
        // Parsed as (id & 0x1F) | 0x20, which maps each class variant onto its reference-class id;
        // 0x41 and 0x61 both become 0x21, the fixed-count function.
        switch (id & 0x1F | 0x20) {
            case ArrayPtg.sid:
                t = new ArrayPtg(in);
                break;
            case FuncPtg.sid:
                t = new FuncPtg(in, false);
                break;
            case FuncPtg.sidVar:
                t = new FuncPtg(in, true);
                break;
            case NamePtg.sid:
                t = new NamePtg(in);
                break;
            case RefPtg.sid:
                t = new RefPtg(in);
                break;
            case AreaPtg.sid:
                t = new AreaPtg(in);
                break;
            case MemPtg.sidArea:
            case MemPtg.sidErr:
                // tMemArea and tMemErr carry six bytes after the id, tMemNoMem and tMemFunc two.
                t = new MemPtg(id & 0x1F | 0x20, in, 6);
                break;
            case MemPtg.sidNoMem:
            case MemPtg.sidFunc:
                t = new MemPtg(id & 0x1F | 0x20, in, 2);
                break;
            case RefPtg.sidErr:
                t = new RefErrorPtg(false, in);
                break;
            case AreaPtg.sidErr:
                t = new RefErrorPtg(true, in);
                break;
            case RefPtg.sidN:
                t = new RefPtg(in, true);
                break;
            case AreaPtg.sidN:
                t = new AreaPtg(in, true);
                break;
            case NamePtg.sidX:
                t = new NamePtg(in, true);
                break;
            case Ref3DPtg.sid:
                t = new Ref3DPtg(in);
                break;
            case Area3DPtg.sid:
                t = new Area3DPtg(in);
                break;
            case Ref3DPtg.sidDeleted:
                t = new RefErrorPtg(false, in, true);
                break;
            case Area3DPtg.sidDeleted:
                t = new RefErrorPtg(true, in, true);
                break;
            default:
                throw new RecordFormatException("Unknown formula token 0x" + Integer.toHexString(id));
        }
        // Replaces the default CLASS_REF of every token read with class bits.
        t.ptgClass = cls;
        return t;
    }

    private static Ptg readBase(int id, RecordInputStream in) {
        switch (id) {
            case ExpPtg.sid:
                return new ExpPtg(in, false);
            case ExpPtg.sidTbl:
                return new ExpPtg(in, true);
            case ParenthesisPtg.sid:
                // Parentheses and missing arguments come back as shared instances, so every
                // formula holding one shares its fields, ptgClass included.
                return ParenthesisPtg.a;
            case MissingArgPtg.sid:
                return MissingArgPtg.a;
            case StringPtg.sid:
                return new StringPtg(in);
            case AttrPtg.sid:
                return new AttrPtg(in);
            case ErrPtg.sid:
                return ErrPtg.a(in.readUByte());
            case BoolPtg.sid:
                return new BoolPtg(in.readUByte() != 0);
            case IntPtg.sid:
                return new IntPtg(in.readUShort());
            case NumberPtg.sid:
                return new NumberPtg(in.readDouble());
            default:
                // Operator ids 0x03 to 0x14 fill the remaining range; any other id below 0x20 is
                // rejected.
                if (id >= OperatorPtg.ADD && id <= OperatorPtg.PERCENT)
                    return OperatorPtg.a(id);
                throw new RecordFormatException("Unknown formula token 0x" + Integer.toHexString(id));
        }
    }
}
