package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The atom of a set behavior: flags (0 to used, 1 value type used) and the value type.
 */
public class TimeSetBehaviorAtom extends AbstractBehaviorAtom {
    public int _valueType;

    public TimeSetBehaviorAtom() {
        super((int) RecordTypes.TimeSetBehaviorAtom.typeID, 8);
    }

    protected TimeSetBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
        if (_data.length < 8) _data = java.util.Arrays.copyOf(_data, 8);
        _valueType = LittleEndian.c(_data, 4);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeSetBehaviorAtom.typeID;
    }

}
