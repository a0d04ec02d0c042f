package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A shape's placeholder: its position on the master (placementId), its type (placeholderId) and size.
 */
public class OEPlaceholderAtom extends RecordAtom {
    public int placementId;
    public int placeholderId;
    public int placeholderSize;

    public OEPlaceholderAtom() {
        super(0, RecordTypes.OEPlaceholderAtom.typeID, 8);
        read();
    }

    protected OEPlaceholderAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        if (_data.length < 8) _data = java.util.Arrays.copyOf(_data, 8);
        placementId = LittleEndian.c(_data, 0);
        placeholderId = _data[4] & 0xFF;
        placeholderSize = _data[5] & 0xFF;
    }

    @Override
    protected void updateData() {
        LittleEndian.c(_data, 0, placementId);
        _data[4] = (byte) placeholderId;
        _data[5] = (byte) placeholderSize;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.OEPlaceholderAtom.typeID;
    }

    /**
     * The master placeholder type that a slide's placeholder type follows: title 13 and
     * vertical title 17 follow title 1, body 14, vertical body 18 and object kinds 19..24 follow
     * body 2, centred title 15 follows 3, subtitle 16 follows 4, notes body 12 follows 6;
     * master types answer themselves, -1 answers -1.
     */
    public static int c(int placeholderType) {
        switch (placeholderType) {
            case 13: case 17: return 1;
            case 14: case 18: case 19: case 20: case 21: case 22: case 23: case 24: return 2;
            case 15: return 3;
            case 16: return 4;
            case 12: return 6;
            case 11: return 5;
            default: return placeholderType;
        }
    }
}
