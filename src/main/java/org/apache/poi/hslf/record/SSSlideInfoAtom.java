package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * How a slide comes in during the slide show: time to advance, sound, effect and direction, flags (advance on click bit 4 of byte 10, automatically bit 10...), speed.
 */
public class SSSlideInfoAtom extends RecordAtom {
    public int _slideTime;
    public int _soundIdRef;
    public byte _effectDirection;
    public byte _effectType;
    public byte _speed;

    public SSSlideInfoAtom() {
        super(0, RecordTypes.SSSlideInfoAtom.typeID, 16);
        read();
    }

    protected SSSlideInfoAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        if (_data.length < 16) _data = java.util.Arrays.copyOf(_data, 16);
        _slideTime = LittleEndian.c(_data, 0);
        _soundIdRef = LittleEndian.c(_data, 4);
        _effectDirection = _data[8];
        _effectType = _data[9];
        _speed = _data[12];
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SSSlideInfoAtom.typeID;
    }

    /** Sets the effect type. */
    public final void d(int type) {
        _effectType = (byte) type;
        _data[9] = _effectType;
    }

    /** Sets the effect direction. */
    public final void c(int direction) {
        _effectDirection = (byte) direction;
        _data[8] = _effectDirection;
    }

    /** Whether bit of the 16-bit flags at offset is set. */
    public static boolean a(byte[] data, int offset, int bit) {
        return (LittleEndian.b(data, offset) & 1 << bit) != 0;
    }

    /** Sets or clears bit of the 16-bit flags at offset. */
    public static void a(byte[] data, int offset, int bit, boolean value) {
        int flags = LittleEndian.b(data, offset);
        LittleEndian.b(data, offset, value ? flags | 1 << bit : flags & ~(1 << bit));
    }
}
