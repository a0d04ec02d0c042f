package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A shape's animation (old style): dim colour, flags, sound, delay, order, ...
 */
public class AnimationInfoAtom extends RecordAtom {
    public AnimationInfoAtom() {
        super(0, RecordTypes.AnimationInfoAtom.typeID, 28);
        read();
    }

    protected AnimationInfoAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.AnimationInfoAtom.typeID;
    }

    /** The flags (mask) of the animation. */
    public final int aV_() {
        return LittleEndian.c(_data, 4);
    }

    /** The number of slides the sound plays across (999: to the end). */
    public final int h() {
        return LittleEndian.b(_data, 18);
    }
}
