/*
 * Visual page atom. A new one has 4 bytes whose only int, at offset 0, holds the element type
 * given, which VisualElementAtom.j() reads back.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * An animation's target page (the slide).
 */
public class VisualPageAtom extends VisualElementAtom {
    public VisualPageAtom(int type) {
        super(RecordTypes.VisualPageAtom.typeID, 4);
        LittleEndian.c(_data, 0, type);
    }

    protected VisualPageAtom(byte[] source, int start, int len) {
        super(source, start, len);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.VisualPageAtom.typeID;
    }
}
