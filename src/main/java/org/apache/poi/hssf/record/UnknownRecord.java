package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * A record that is kept as it was read and written back unchanged.
 */
public class UnknownRecord extends Record {
    private final short sid;
    public byte[] _rawData;

    public UnknownRecord(int sid, byte[] data) {
        this.sid = (short) sid;
        this._rawData = data;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return _rawData.length;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.write(_rawData);
    }
}
