/*
 * An immutable colour made of four ints, a model and three components. a reads them from a
 * record's data and b writes them back at offsets +0, +4, +8 and +12, a 16-byte span.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A colour of a colour behavior: its model (0 RGB, 1 HSL, 2 index) and three components.
 */
public class TimeAnimateColor {
    public final int _model;
    public final int _component0;
    public final int _component1;
    public final int _component2;

    public TimeAnimateColor(int model, int component0, int component1, int component2) {
        _model = model;
        _component0 = component0;
        _component1 = component1;
        _component2 = component2;
    }

    /**
     * Reads offset through offset+15, so the array must reach that far. The colour behavior atom
     * pads its data to 52 bytes so that offset 36 fits.
     */
    static TimeAnimateColor a(byte[] data, int offset) {
        return new TimeAnimateColor(LittleEndian.c(data, offset), LittleEndian.c(data, offset + 4),
                LittleEndian.c(data, offset + 8), LittleEndian.c(data, offset + 12));
    }

    /**
     * Writes the same layout back in place, so a followed by b at the same offset rewrites the
     * same bytes.
     */
    final void b(byte[] data, int offset) {
        LittleEndian.c(data, offset, _model);
        LittleEndian.c(data, offset + 4, _component0);
        LittleEndian.c(data, offset + 8, _component1);
        LittleEndian.c(data, offset + 12, _component2);
    }
}
