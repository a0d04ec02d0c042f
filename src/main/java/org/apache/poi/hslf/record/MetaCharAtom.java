package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A field of a text at a position: slide number, date, footer or header (by record type).
 */
public class MetaCharAtom extends RecordAtom {
    private long type = RecordTypes.SlideNumberMCAtom.typeID;

    public MetaCharAtom() {
        super(0, RecordTypes.SlideNumberMCAtom.typeID, 4);
        read();
    }

    protected MetaCharAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        if (_header != null) type = LittleEndian.b(_header, 2);
        if (_data.length < 4) _data = java.util.Arrays.copyOf(_data, 4);
    }

    @Override
    public long getRecordType() {
        return type;
    }

    /** The character position of the field. */
    public final int h() {
        return LittleEndian.c(_data, 0);
    }
}
