package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * FEATHDR: the header of a sheet feature; for sheet protection (isf 2) the flags of what a protected
 * sheet still allows (a set bit allows it).
 */
public final class FeatHdrRecord extends Record {
    public static final short sid = 0x867;
    public static final int PROTECTION = 2;
    public int _isf = PROTECTION;
    public int _enhancedProtection;
    private byte[] otherData;

    public FeatHdrRecord() {
    }

    public FeatHdrRecord(RecordInputStream in) {
        in.skip(12);
        _isf = in.readUShort();
        in.readByte();
        int size = in.readInt();
        if (_isf == PROTECTION && in.remaining() >= 4)
            _enhancedProtection = in.readInt();
        else
            otherData = in.readRemainder();
    }

    /** Whether the feature of the bit is locked (its bit clear in the flags). */
    public static boolean a(int bit, int flags) {
        // the record's bits tell what is allowed; the model keeps what is locked
        return (flags & (1 << bit)) == 0;
    }

    /** The flags with the feature of the bit locked (bit cleared) or allowed (set). */
    public static int a(int bit, int flags, boolean locked) {
        return locked ? flags & ~(1 << bit) : flags | (1 << bit);
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 12 + 2 + 1 + 4 + (otherData == null ? 4 : otherData.length);
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(sid);
        out.write(new byte[10]);
        out.writeShort(_isf);
        out.writeByte(1);
        if (otherData == null) {
            out.writeInt(-1);
            out.writeInt(_enhancedProtection);
        } else {
            out.writeInt(otherData.length);
            out.write(otherData);
        }
    }
}
