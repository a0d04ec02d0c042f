/*
 * Maps an 8-byte payload to a sheet id at offset 0 and a text type at offset 4; shorter payloads
 * are padded to 8 before reading, and updateData writes both back. Equality and hashing use only
 * these two fields, so Document can use these atoms as map keys: two headers for the same sheet
 * and text type find the same styles.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The sheet and text type the next extended paragraph styles belong to; equal for equal sheet and type.
 */
public class ExtendedParagraphHeaderAtom extends RecordAtom {
    public int _slideId;
    public int _textType;

    public ExtendedParagraphHeaderAtom() {
        super(0, RecordTypes.ExtendedParagraphHeaderAtom.typeID, 8);
        read();
    }

    protected ExtendedParagraphHeaderAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        if (_data.length < 8) _data = java.util.Arrays.copyOf(_data, 8);
        _slideId = LittleEndian.c(_data, 0);
        _textType = LittleEndian.c(_data, 4);
    }

    @Override
    protected void updateData() {
        LittleEndian.c(_data, 0, _slideId);
        LittleEndian.c(_data, 4, _textType);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExtendedParagraphHeaderAtom.typeID;
    }

    public ExtendedParagraphHeaderAtom(int slideId, int textType) {
        this();
        _slideId = slideId;
        _textType = textType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExtendedParagraphHeaderAtom && ((ExtendedParagraphHeaderAtom) o)._slideId == _slideId
                && ((ExtendedParagraphHeaderAtom) o)._textType == _textType;
    }

    @Override
    public int hashCode() {
        // Example: sheet 2 with type 1 hashes to 2*31+1 = 63.
        return _slideId * 31 + _textType;
    }
}
