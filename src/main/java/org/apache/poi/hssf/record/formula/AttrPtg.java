/*
 * Reads and writes the tAttr token: an options byte of flag bits, a two-byte data word and, when
 * the CHOOSE bit is set, a jump table of data + 1 two-byte entries. The token never counts as an
 * operand, and its text is SUM for the SUM flag and empty otherwise.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * tAttr: a marker inside a formula: the jump tables of IF and CHOOSE, skips, spaces, volatile marks, or
 * SUM of one argument.
 */
public final class AttrPtg extends Ptg {
    public static final int sid = 0x19;
    public static final int SEMI_VOLATILE = 0x01;
    public static final int IF = 0x02;
    public static final int CHOOSE = 0x04;
    public static final int SKIP = 0x08;
    public static final int SUM = 0x10;
    public static final int SPACE = 0x40;

    public final int options;
    public final int data;
    private final int[] jumpTable;

    public AttrPtg(int options, int data) {
        this.options = options;
        this.data = data;
        // Tokens built with this constructor carry no jump table, so size() gives 4 and write()
        // emits four bytes.
        this.jumpTable = null;
    }

    AttrPtg(RecordInputStream in) {
        options = in.readUByte();
        data = in.readUShort();
        if ((options & CHOOSE) != 0) {
            // The table has one entry more than data, so a CHOOSE token with data 3 holds four
            // entries and size() gives 4 + 8 = 12 bytes.
            jumpTable = new int[data + 1];
            for (int i = 0; i < jumpTable.length; i++)
                jumpTable[i] = in.readUShort();
        } else {
            jumpTable = null;
        }
    }

    public boolean is(int flag) {
        return (options & flag) != 0;
    }

    /** Whether the token only guides evaluation and shows nothing (all but SUM). */
    @Override
    public boolean isOperand() {
        return false;
    }

    @Override
    public int size() {
        return 4 + (jumpTable == null ? 0 : 2 * jumpTable.length);
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid);
        out.writeByte(options);
        out.writeShort(data);
        if (jumpTable != null) {
            for (int jump : jumpTable)
                out.writeShort(jump);
        }
    }

    @Override
    public String d() {
        return is(SUM) ? "SUM" : "";
    }
}
