package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The atom of a colour behavior: flags (0 by, 1 from, 2 to, 3 colour space, 4 direction used) and the by, from and to colours.
 */
public class TimeColorBehaviorAtom extends AbstractBehaviorAtom {
    public TimeAnimateColor _by;
    public TimeAnimateColor _from;
    public TimeAnimateColor _to;

    public TimeColorBehaviorAtom() {
        super((int) RecordTypes.TimeColorBehaviorAtom.typeID, 52);
    }

    protected TimeColorBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
        if (_data.length < 52) _data = java.util.Arrays.copyOf(_data, 52);
        _by = TimeAnimateColor.a(_data, 4);
        _from = TimeAnimateColor.a(_data, 20);
        _to = TimeAnimateColor.a(_data, 36);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeColorBehaviorAtom.typeID;
    }

    /** Marks the colour space used. */
    public final void h() {
        a(_data, 0, 3, true);
    }

    /** Marks the direction used. */
    public final void i() {
        a(_data, 0, 4, true);
    }

    public final void a(TimeAnimateColor by) {
        _by = by;
        by.b(_data, 4);
        a(_data, 0, 0, true);
    }

    public final void b(TimeAnimateColor from) {
        _from = from;
        from.b(_data, 20);
        a(_data, 0, 1, true);
    }

    public final void c(TimeAnimateColor to) {
        _to = to;
        to.b(_data, 36);
        a(_data, 0, 2, true);
    }
}
