/*
 * Holds one time value, kept both in _time and in the first four data bytes.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The time of an animation value, in thousandths of the behavior's duration.
 */
public class TimeAnimationValueAtom extends RecordAtom {
    public int _time;

    public TimeAnimationValueAtom(int time) {
        super(0, RecordTypes.TimeAnimationValueAtom.typeID, 4);
        _time = time;
        // Written at once so the data matches _time from construction.
        LittleEndian.c(_data, 0, time);
    }

    protected TimeAnimationValueAtom(byte[] source, int start, int len) {
        super(source, start, len);
        // Short data is zero-padded to four bytes before the read, so the read stays in range and
        // missing bytes count as zero.
        if (_data.length < 4) _data = java.util.Arrays.copyOf(_data, 4);
        _time = LittleEndian.c(_data, 0);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeAnimationValueAtom.typeID;
    }
}
