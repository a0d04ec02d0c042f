package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A modifier of a node's timing: its type (0 repeat count, 1 repeat duration, 2 speed,
 * 3 acceleration, 4 deceleration, 5 auto-reverse) and value.
 */
public class TimeModifierAtom extends RecordAtom {
    public int _type;
    public float _value;

    public TimeModifierAtom(int type, float value) {
        super(0, RecordTypes.TimeModifierAtom.typeID, 8);
        _type = type;
        _value = value;
        LittleEndian.c(_data, 0, type);
        LittleEndian.a(_data, 4, value);
    }

    protected TimeModifierAtom(byte[] source, int start, int len) {
        super(source, start, len);
        if (_data.length < 8) _data = java.util.Arrays.copyOf(_data, 8);
        _type = LittleEndian.c(_data, 0);
        _value = LittleEndian.e(_data, 4);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeModifierAtom.typeID;
    }
}
