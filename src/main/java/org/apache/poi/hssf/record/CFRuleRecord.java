/*
 * Reads one conditional-format rule as a header of type and operator bytes, two formula sizes, a
 * format block and up to two formulas. The constructor parses a private copy of the body and keeps
 * the raw bytes, which writeData emits unchanged. So the parsed fields describe the rule as read,
 * and editing them does not change what is written. RuleFormat reads the format block, which sits
 * between the six-byte header and the formulas.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.util.LittleEndianOutput;

/**
 * CFRULE: one rule of a conditional format: a cell-value comparison (type 1) or a formula (type 2), its
 * formulas and the format it applies.
 */
public class CFRuleRecord extends Record {
    public static final short sid = 0x1B1;

    /** The format a rule applies (DXFN): which parts it has and the parts. */
    public static final class RuleFormat {
        public static final int f = 0x20000000;
        public static final int c_3 = 0x04000000;
        public static final int d = 0x08000000;
        public static final int e = 0x10000000;
        private static final int NUMBER_FORMAT = 0x02000000;
        private static final int PROTECTION = 0x40000000;
        private static final int USER_NUMBER_FORMAT = 0x00000200;
        public int flags;
        public org.apache.poi.hssf.record.a.FontFormatting g;
        public org.apache.poi.hssf.record.a.AlignmentFormatting h;
        public org.apache.poi.hssf.record.a.BorderFormatting i;
        public org.apache.poi.hssf.record.a.PatternFormatting j;

        /** Reads a DXFN of length bytes (all that follows when -1). */
        public RuleFormat(RecordInputStream in, int length) {
            // The start position lets the end of the constructor skip whatever this reader does
            // not consume.
            int start = in.position();
            flags = in.readInt();
            // A two-byte field after the flags is read and ignored.
            in.readShort();
            if ((flags & NUMBER_FORMAT) != 0) {
                // A user-defined number format starts with its own byte size, which counts its two
                // size bytes. So a size of 10 skips 8 more bytes, and Math.max keeps sizes below 2
                // from skipping a negative amount.
                if ((flags & USER_NUMBER_FORMAT) != 0) {
                    int size = in.readUShort();
                    in.skip(Math.max(0, size - 2));
                } else {
                    in.readShort();
                }
            }
            if ((flags & c_3) != 0)
                g = new org.apache.poi.hssf.record.a.FontFormatting(in.readBytes(org.apache.poi.hssf.record.a.FontFormatting.SIZE));
            if ((flags & d) != 0) {
                // The alignment part is 8 bytes long, but only its first byte reaches
                // AlignmentFormatting. The other 7 are read so the next part starts in the right
                // place.
                byte[] b = in.readBytes(8);
                h = new org.apache.poi.hssf.record.a.AlignmentFormatting(b[0] & 0xFF);
            }
            if ((flags & e) != 0)
                i = new org.apache.poi.hssf.record.a.BorderFormatting(in.readInt(), in.readInt());
            if ((flags & f) != 0)
                j = new org.apache.poi.hssf.record.a.PatternFormatting(in.readUShort(), in.readUShort());
            if ((flags & PROTECTION) != 0)
                in.readShort();
            // Any unread bytes of the block are skipped so the formulas start right after it. A
            // length of -1, or one already used up, skips nothing.
            int used = in.position() - start;
            if (length > used)
                in.skip(length - used);
        }

        /** Whether the format has the part. */
        public boolean a(int part) {
            // Pass one of the part masks, such as c_3 for the font or f for the pattern.
            return (flags & part) != 0;
        }
    }

    public byte field_1_condition_type;
    public byte field_2_comparison_operator;
    public Ptg[] field_17_formula1;
    public Ptg[] field_18_formula2;
    public RuleFormat _dxfn;
    public int _priority;
    /**
     * These are the body bytes exactly as read. Only these bytes are written back, and the parsed
     * fields are not.
     */
    private byte[] rawData;

    /**
     * A record made here has no raw bytes, so it reports size 0 and writes no data.
     */
    protected CFRuleRecord() {
    }

    public CFRuleRecord(RecordInputStream in) {
        byte[] data = in.readRemainder();
        rawData = data;
        // A second stream over the kept bytes lets the body be parsed while rawData stays whole
        // for writing.
        RecordInputStream body = new RecordInputStream(sid, data);
        field_1_condition_type = body.readByte();
        field_2_comparison_operator = body.readByte();
        int size1 = body.readUShort();
        int size2 = body.readUShort();
        // The format block is what remains after the 6 header bytes and both formulas. For
        // example, a 100-byte body with size1 10 and size2 0 gives it 84 bytes.
        _dxfn = new RuleFormat(body, data.length - 6 - size1 - size2);
        // A size of 0 means the rule has no such formula, so the field stays null.
        field_17_formula1 = size1 > 0 ? Ptg.read(size1, body) : null;
        field_18_formula2 = size2 > 0 ? Ptg.read(size2, body) : null;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return rawData == null ? 0 : rawData.length;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        if (rawData != null)
            out.write(rawData);
    }
}
