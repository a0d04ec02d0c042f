/*
 * Reads a FEAT record's common header, its list of cell ranges and then the feature data, and
 * writes the same layout back. For protection features the data is split into the Protection
 * fields. For any other feature type the rest of the record is kept as raw bytes and copied out
 * unchanged. featSize() is shared by dataSize() and writeData(), so the declared length always
 * matches the bytes written.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.util.LittleEndianOutput;

/**
 * FEAT: a sheet feature on ranges of cells; for protection (isf 2) a range that a password unlocks.
 */
public final class FeatRecord extends Record {
    public static final short sid = 0x868;

    /** A protected range's data: flags (a), password hash (b), title (c). */
    public static final class Protection {
        public int a;
        public int b;
        public final XLUnicodeString c = new XLUnicodeString("");
        byte[] securityDescriptor;
    }

    public int _isf = FeatHdrRecord.PROTECTION;
    public short _cref;
    public CellRangeAddress[] _refs = new CellRangeAddress[0];
    public final Protection _featProtection = new Protection();
    private byte[] otherData;

    public FeatRecord() {
    }

    public FeatRecord(RecordInputStream in) {
        // Drops the first 12 bytes. writeData() fills them with the sid and 10 zero bytes.
        in.skip(12);
        _isf = in.readUShort();
        in.readByte();
        in.readInt();
        _cref = in.readShort();
        in.readInt();
        in.readShort();
        _refs = new CellRangeAddress[_cref];
        for (int k = 0; k < _cref; k++) {
            int firstRow = in.readUShort();
            int lastRow = in.readUShort();
            int firstCol = in.readUShort();
            int lastCol = in.readUShort();
            _refs[k] = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        }
        if (_isf == FeatHdrRecord.PROTECTION) {
            _featProtection.a = in.readInt();
            _featProtection.b = in.readInt();
            _featProtection.c.a(in.readString());
            // Bit 0 of the flags marks a security descriptor, read only when at least 4 bytes are
            // left for its size. The size is clamped to what remains, so a stated size of 100 with
            // 40 bytes left reads 40 bytes.
            if ((_featProtection.a & 1) != 0 && in.remaining() >= 4) {
                int size = in.readInt();
                _featProtection.securityDescriptor = in.readBytes(Math.min(size, in.remaining()));
            }
        } else {
            // Non-protection data is kept whole so writeData() can copy it back byte for byte.
            otherData = in.readRemainder();
        }
    }

    /**
     * For raw data this is its length. For protection it is 8 bytes of flags and hash, plus the
     * title, plus 4 bytes and the descriptor length when a descriptor is set.
     */
    private int featSize() {
        if (otherData != null)
            return otherData.length;
        int size = 8 + _featProtection.c.size();
        if (_featProtection.securityDescriptor != null)
            size += 4 + _featProtection.securityDescriptor.length;
        return size;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // There are 27 fixed header bytes and 8 per range. For example, 2 ranges with 10 raw bytes
        // give 27 + 16 + 10 = 53.
        return 12 + 2 + 1 + 4 + 2 + 4 + 2 + 8 * _refs.length + featSize();
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(sid);
        out.write(new byte[10]);
        out.writeShort(_isf);
        out.writeByte(0);
        out.writeInt(0);
        out.writeShort(_refs.length);
        // The feature data size field is written as 0 for protection and as featSize() for other
        // types.
        out.writeInt(_isf == FeatHdrRecord.PROTECTION ? 0 : featSize());
        out.writeShort(0);
        for (CellRangeAddress ref : _refs) {
            out.writeShort(ref.a);
            out.writeShort(ref.c);
            out.writeShort(ref.b);
            out.writeShort(ref.d);
        }
        if (otherData != null) {
            out.write(otherData);
            return;
        }
        // Bit 0 is forced to match whether a descriptor is present, because the reader uses that
        // bit to decide whether to read one. With a = 4 and a descriptor set, 5 is written.
        out.writeInt(_featProtection.securityDescriptor != null ? _featProtection.a | 1 : _featProtection.a & ~1);
        out.writeInt(_featProtection.b);
        _featProtection.c.write(out);
        if (_featProtection.securityDescriptor != null) {
            out.writeInt(_featProtection.securityDescriptor.length);
            out.write(_featProtection.securityDescriptor);
        }
    }
}
