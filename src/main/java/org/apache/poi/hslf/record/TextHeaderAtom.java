package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The type of the text that follows: 0 title, 1 body, 2 notes, 4 other, 5 centre body, 6 centre title, 7 half body, 8 quarter body.
 */
public class TextHeaderAtom extends RecordAtom {
    public int textType;

    public TextHeaderAtom() {
        super(0, RecordTypes.TextHeaderAtom.typeID, 4);
        read();
    }

    protected TextHeaderAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        if (_data.length < 4) _data = java.util.Arrays.copyOf(_data, 4);
        textType = LittleEndian.c(_data, 0);
    }

    @Override
    protected void updateData() {
        LittleEndian.c(_data, 0, textType);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TextHeaderAtom.typeID;
    }

    public TextHeaderAtom(int textType) {
        this();
        this.textType = textType;
    }
}
