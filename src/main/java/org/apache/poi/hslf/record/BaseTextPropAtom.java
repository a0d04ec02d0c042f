package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The indent levels of a master text's paragraphs: runs of characters and their level.
 */
public class BaseTextPropAtom extends RecordAtom {
    /** The record type, for lookups among a text box's records. */
    public static final short a = (short) RecordTypes.BaseTextPropAtom.typeID;
    public int[] _spanLengths = new int[0];
    public short[] _spanLevels = new short[0];

    public BaseTextPropAtom() {
        super(0, RecordTypes.BaseTextPropAtom.typeID, 0);
        read();
    }

    protected BaseTextPropAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        int n = _data.length / 6;
        _spanLengths = new int[n];
        _spanLevels = new short[n];
        for (int i = 0; i < n; i++) {
            _spanLengths[i] = LittleEndian.c(_data, 6 * i);
            _spanLevels[i] = LittleEndian.a(_data, 6 * i + 4);
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.BaseTextPropAtom.typeID;
    }
}
