/*
 * Reads and writes a slide atom's 24-byte body. read copies the fields out of the bytes at
 * construction, and updateData puts the public fields back at the same offsets, so a change to a
 * field reaches the bytes only when updateData runs.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The slide atom: layout (geometry and placeholders), master and notes ids, and whether the slide follows its master's objects, scheme and background.
 */
public class SlideAtom extends RecordAtom {
    /** The layout: a the geometry type, then eight placeholder types. */
    public static final class LayoutAtom {
        /**
         * Read from offset 0.
         */
        public int a;
        /**
         * The eight placeholder bytes at offsets 4 to 11.
         */
        public byte[] b = new byte[8];
    }

    public final LayoutAtom layoutAtom = new LayoutAtom();
    public int masterID;
    public int notesID;
    public boolean followMasterObjects = true;
    public boolean followMasterScheme = true;
    public boolean followMasterBackground = true;

    public SlideAtom() {
        super(2, RecordTypes.SlideAtom.typeID, 24);
        // A new atom stores 7 at offset 20, so read sets all three follow-master flags to true.
        LittleEndian.b(_data, 20, 7);
        read();
    }

    protected SlideAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        // A shorter body is zero-padded to 24 bytes so every offset below exists, and the padding
        // is kept for writing.
        if (_data.length < 24) _data = java.util.Arrays.copyOf(_data, 24);
        layoutAtom.a = LittleEndian.c(_data, 0);
        System.arraycopy(_data, 4, layoutAtom.b, 0, 8);
        masterID = LittleEndian.c(_data, 12);
        notesID = LittleEndian.c(_data, 16);
        // Bits 1, 2 and 4 of the value at offset 20 give objects, scheme and background; other
        // bits are ignored here.
        int flags = LittleEndian.b(_data, 20);
        followMasterObjects = (flags & 1) != 0;
        followMasterScheme = (flags & 2) != 0;
        followMasterBackground = (flags & 4) != 0;
    }

    @Override
    protected void updateData() {
        LittleEndian.c(_data, 0, layoutAtom.a);
        System.arraycopy(layoutAtom.b, 0, _data, 4, 8);
        LittleEndian.c(_data, 12, masterID);
        LittleEndian.c(_data, 16, notesID);
        // Only the low three bits are replaced and the others are kept: a stored 0x0F with only
        // followMasterScheme true gives 0x08 | 2 = 0x0A.
        int flags = LittleEndian.b(_data, 20) & ~7;
        flags |= (followMasterObjects ? 1 : 0) | (followMasterScheme ? 2 : 0) | (followMasterBackground ? 4 : 0);
        LittleEndian.b(_data, 20, flags);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SlideAtom.typeID;
    }
}
