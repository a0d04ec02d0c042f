package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * How a node iterates over its target's text: interval (seconds or percent), type (0 all at
 * once, 1 by word, 2 by letter), direction, interval type (0 seconds, 1 percent), and flags (bit 0
 * direction used, bit 1 type used, bit 2 interval used, bit 3 interval type used).
 */
public class TimeIterateDataAtom extends RecordAtom {
    public int _interval;
    public float _intervalPercentage;
    public int _iterateType;
    public int _iterateDirection;
    public int _intervalType;
    public boolean _fIterateIntervalPropertyUsed;

    public TimeIterateDataAtom(int type, int direction) {
        super(0, RecordTypes.TimeIterateDataAtom.typeID, 20);
        _iterateType = type;
        _iterateDirection = direction;
        LittleEndian.c(_data, 4, type);
        LittleEndian.c(_data, 8, direction);
        a(_data, 16, 0, true);
        a(_data, 16, 1, true);
    }

    protected TimeIterateDataAtom(byte[] source, int start, int len) {
        super(source, start, len);
        if (_data.length < 20) _data = java.util.Arrays.copyOf(_data, 20);
        _iterateType = LittleEndian.c(_data, 4);
        _iterateDirection = LittleEndian.c(_data, 8);
        _intervalType = LittleEndian.c(_data, 12);
        _fIterateIntervalPropertyUsed = a(_data, 16, 2);
        float interval = LittleEndian.e(_data, 0);
        if (_intervalType == 1) _intervalPercentage = interval / 100f;
        else _interval = Math.round(interval * 1000);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeIterateDataAtom.typeID;
    }

    /** Sets the interval type: 0 seconds, 1 percent. */
    public final void c(int intervalType) {
        _intervalType = intervalType;
        LittleEndian.c(_data, 12, intervalType);
        a(_data, 16, 3, true);
    }
}
