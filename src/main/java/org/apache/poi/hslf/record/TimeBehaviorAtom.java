/*
 * Decodes the behavior atom's 16 data bytes: three booleans taken through a from the word at
 * offset 0 with indices 0, 2 and 3, then three ints at offsets 4, 8 and 12.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The common atom of a behavior: flags (bit 0 additive used, bit 2 attribute names used, bit 3
 * transform used), additive, accumulate and transform.
 */
public class TimeBehaviorAtom extends RecordAtom {
    public boolean _fAdditivePropertyUsed;
    public boolean _fAttributeNamesPropertyUsed;
    public boolean _fTransformTypePropertyUsed;
    public int _behaviorAdditive;
    public int _behaviorAccumulate;
    public int _behaviorTransform;

    /**
     * A new atom gets length 16, with its booleans false and its ints 0.
     */
    public TimeBehaviorAtom() {
        super(0, RecordTypes.TimeBehaviorAtom.typeID, 16);
    }

    protected TimeBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
        // Short data is zero-padded to 16 bytes first, so every read below, up to offset 12, stays
        // in range and missing values come out as 0 or false.
        if (_data.length < 16) _data = java.util.Arrays.copyOf(_data, 16);
        _fAdditivePropertyUsed = a(_data, 0, 0);
        _fAttributeNamesPropertyUsed = a(_data, 0, 2);
        _fTransformTypePropertyUsed = a(_data, 0, 3);
        _behaviorAdditive = LittleEndian.c(_data, 4);
        _behaviorAccumulate = LittleEndian.c(_data, 8);
        _behaviorTransform = LittleEndian.c(_data, 12);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeBehaviorAtom.typeID;
    }
}
