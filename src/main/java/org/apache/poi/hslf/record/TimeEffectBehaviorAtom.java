package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The atom of an effect behavior: flags (0 transition used, 1 type used) and the transition (0 in, 1 out, 2 none).
 */
public class TimeEffectBehaviorAtom extends AbstractBehaviorAtom {
    public int _transition;

    public TimeEffectBehaviorAtom() {
        super((int) RecordTypes.TimeEffectBehaviorAtom.typeID, 8);
    }

    protected TimeEffectBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
        if (_data.length < 8) _data = java.util.Arrays.copyOf(_data, 8);
        _transition = LittleEndian.c(_data, 4);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeEffectBehaviorAtom.typeID;
    }

    /** Sets the transition. */
    public final void d(int transition) {
        _transition = transition;
        LittleEndian.c(_data, 4, transition);
        a(_data, 0, 0, true);
    }
}
