package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The atom of an animate behavior: calculation mode (0 discrete, 1 linear, 2 formula), flags (0 by, 1 from, 2 to, 3 calc mode, 4 values, 5 value type used) and value type (0 string, 1 number, 2 colour).
 */
public class TimeAnimateBehaviorAtom extends AbstractBehaviorAtom {
    public int _calcMode;
    public int _valueType;

    public TimeAnimateBehaviorAtom() {
        super((int) RecordTypes.TimeAnimateBehaviorAtom.typeID, 12);
    }

    protected TimeAnimateBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
        if (_data.length < 12) _data = java.util.Arrays.copyOf(_data, 12);
        _calcMode = LittleEndian.c(_data, 0);
        _valueType = LittleEndian.c(_data, 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeAnimateBehaviorAtom.typeID;
    }

    /** Sets the calculation mode. */
    public final void d(int mode) {
        _calcMode = mode;
        LittleEndian.c(_data, 0, mode);
        a(_data, 4, 3, true);
    }

    /** Sets the value type. */
    public final void e(int type) {
        _valueType = type;
        LittleEndian.c(_data, 8, type);
        a(_data, 4, 5, true);
    }
}
