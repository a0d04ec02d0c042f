package org.apache.poi.hssf.record;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.util.LittleEndianOutput;

/**
 * One BIFF8 record: a 16-bit id (sid), a 16-bit length and the data. Data longer than 8224 bytes is
 * written on in CONTINUE records.
 */
public abstract class Record extends RecordBase {
    public static final int MAX_DATA = 8224;

    /** The record's id. */
    public abstract short a();

    /** The length of the record's data. */
    protected abstract int dataSize();

    /** Writes the record's data. */
    protected abstract void writeData(LittleEndianOutput out);

    @Override
    public int a(int offset, byte[] data, InternalWorkbook context) {
        int size = dataSize();
        if (size <= MAX_DATA) {
            LittleEndianOutput out = new LittleEndianOutput(data, offset);
            out.writeShort(a());
            out.writeShort(size);
            writeData(out);
            return 4 + size;
        }
        byte[] body = new byte[size];
        writeData(new LittleEndianOutput(body, 0));
        LittleEndianOutput out = new LittleEndianOutput(data, offset);
        int done = 0;
        boolean first = true;
        while (done < size) {
            int n = Math.min(MAX_DATA, size - done);
            out.writeShort(first ? a() : ContinueRecord.sid);
            out.writeShort(n);
            out.write(body, done, n);
            done += n;
            first = false;
        }
        return out.position() - offset;
    }

    @Override
    public int b() {
        int size = dataSize();
        int chunks = Math.max(1, (size + MAX_DATA - 1) / MAX_DATA);
        return size + 4 * chunks;
    }

    /** The record as written, header included. */
    public final byte[] toByteArray() {
        byte[] data = new byte[b()];
        a(0, data, null);
        return data;
    }
}
