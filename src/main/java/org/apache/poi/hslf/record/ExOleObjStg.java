package org.apache.poi.hslf.record;

import java.util.Map;

/**
 * The storage of an embedded object: its data, compressed (the first four bytes give the size
 * uncompressed); _persistId is the persist id it is known by.
 */
public class ExOleObjStg extends RecordAtom implements PositionDependentRecord {
    public int _persistId;
    private int lastOnDiskOffset;

    protected ExOleObjStg(byte[] source, int start, int len) {
        super(source, start, len);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExOleObjStg.typeID;
    }

    @Override
    public int getLastOnDiskOffset() {
        return lastOnDiskOffset;
    }

    @Override
    public void setLastOnDiskOffset(int offset) {
        lastOnDiskOffset = offset;
    }

    @Override
    public void updateOtherRecordReferences(Map<Integer, Integer> oldToNewOffsets) {
    }
}
