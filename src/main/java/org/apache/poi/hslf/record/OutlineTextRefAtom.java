/*
 * Mirrors the index at the start of the body as _index: read takes it from the body, and
 * updateData writes it back before each write.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A shape's reference to the text of its slide's list, by index.
 */
public class OutlineTextRefAtom extends RecordAtom {
    public int _index;

    public OutlineTextRefAtom() {
        super(0, RecordTypes.OutlineTextRefAtom.typeID, 4);
        read();
    }

    protected OutlineTextRefAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        // A body shorter than 4 bytes is padded with zeros, so an empty body reads as index 0.
        if (_data.length < 4) _data = java.util.Arrays.copyOf(_data, 4);
        _index = LittleEndian.c(_data, 0);
    }

    @Override
    protected void updateData() {
        LittleEndian.c(_data, 0, _index);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.OutlineTextRefAtom.typeID;
    }
}
