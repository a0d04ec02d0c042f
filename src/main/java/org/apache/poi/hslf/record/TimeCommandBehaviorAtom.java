package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The atom of a command behavior: flags (0 type used, 1 command used) and the type (0 event, 1 call, 2 verb).
 */
public class TimeCommandBehaviorAtom extends AbstractBehaviorAtom {
    public int _commandType;

    public TimeCommandBehaviorAtom() {
        super((int) RecordTypes.TimeCommandBehaviorAtom.typeID, 8);
    }

    protected TimeCommandBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
        if (_data.length < 8) _data = java.util.Arrays.copyOf(_data, 8);
        _commandType = LittleEndian.c(_data, 4);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeCommandBehaviorAtom.typeID;
    }

    /** Sets the command type. */
    public final void d(int type) {
        _commandType = type;
        LittleEndian.c(_data, 4, type);
        a(_data, 0, 0, true);
    }
}
