/*
 * Scale behavior atom of 32 bytes: a flags word at offset 0, the by, from and to scale pairs as
 * little-endian floats at 4, 12 and 20, and a zoom byte at 28. Parsing pads short data to 32 bytes
 * before reading. Each setter stores its field, writes the field's bytes and sets the field's flag
 * bit.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;
import com.fenlerel.util.Pair;

/**
 * The atom of a scale behavior: flags (0 by, 1 from, 2 to, 3 zoom contents used), by, from and to scales (percent) and whether the contents zoom.
 */
public class TimeScaleBehaviorAtom extends AbstractBehaviorAtom {
    public Pair<Float, Float> _by;
    public Pair<Float, Float> _from;
    public Pair<Float, Float> _to;
    public boolean _zoomContents;

    public TimeScaleBehaviorAtom() {
        super((int) RecordTypes.TimeScaleBehaviorAtom.typeID, 32);
    }

    protected TimeScaleBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
        // Padding keeps every read below in range, and missing bytes read as zero: a 4-byte body
        // gives three pairs of 0.0 and zoom false.
        if (_data.length < 32) _data = java.util.Arrays.copyOf(_data, 32);
        _by = new Pair<Float, Float>(LittleEndian.e(_data, 4), LittleEndian.e(_data, 8));
        _from = new Pair<Float, Float>(LittleEndian.e(_data, 12), LittleEndian.e(_data, 16));
        _to = new Pair<Float, Float>(LittleEndian.e(_data, 20), LittleEndian.e(_data, 24));
        _zoomContents = _data[28] != 0;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeScaleBehaviorAtom.typeID;
    }

    /**
     * Writes the pair's first float at offset and its second at offset + 4, then sets the given
     * bit in the flags word at 0. For example, b() writes at 12 and 16 and sets bit 1.
     */
    private void pair(int offset, int bit, Pair<Float, Float> value) {
        LittleEndian.a(_data, offset, value.first);
        LittleEndian.a(_data, offset + 4, value.second);
        a(_data, 0, bit, true);
    }

    public final void a(Pair<Float, Float> by) {
        _by = by;
        pair(4, 0, by);
    }

    public final void b(Pair<Float, Float> from) {
        _from = from;
        pair(12, 1, from);
    }

    public final void c(Pair<Float, Float> to) {
        _to = to;
        pair(20, 2, to);
    }

    public final void a(boolean zoomContents) {
        _zoomContents = zoomContents;
        // Stored as a single byte, 1 or 0, while parsing treats any non-zero byte as true.
        _data[28] = (byte) (zoomContents ? 1 : 0);
        a(_data, 0, 3, true);
    }
}
