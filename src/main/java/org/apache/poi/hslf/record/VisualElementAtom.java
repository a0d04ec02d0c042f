package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * What an animation acts on: a shape, a text range, a page, a sound... by its type at offset 0.
 */
public abstract class VisualElementAtom extends RecordAtom {
    protected VisualElementAtom(int type, int length) {
        super(0, type, length);
    }

    protected VisualElementAtom(byte[] source, int start, int len) {
        super(source, start, len);
    }

    /** The element type: 0 shape, 1 page, 2 text range, 3 audio, 4 video, 6 shape only, 8 all text. */
    public final int j() {
        return _data.length >= 4 ? LittleEndian.c(_data, 0) : 0;
    }
}
